/*
 * The app's start on the stand-in device (see Device): launches it, prints the screen, then does
 * each tap of the system property "taps" (separated by spaces) and prints the screen after it.
 * Run by the README's start command.
 */
package com.ixdalio.stubs.device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Device device = new Device();
        device.launch();
        System.out.println(device.screen());
        for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
            if (tap.isEmpty()) continue;
            System.out.println("> " + tap);
            device.tap(tap);
            System.out.println(device.screen());
        }
        device.close();
    }
}
