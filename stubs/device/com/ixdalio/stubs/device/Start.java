/*
 * The app's start on the stand-in device (see Device), a phone with its messaging and mail apps:
 * launches the app, prints the screen, then does each tap of the system property "taps" (separated
 * by spaces) and prints the screen after it. The tap "launch" opens the app again from its icon in a
 * new process on the same device and install, after closing it if it is still open. Run by the
 * README's start command.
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
        Device.installPhoneApps();
        device.launch();
        System.out.println(device.screen());
        for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
            if (tap.isEmpty()) continue;
            System.out.println("> " + tap);
            if (tap.equals("launch")) {
                device.close();
                device = new Device();
                device.launch();
            } else {
                device.tap(tap);
            }
            System.out.println(device.screen());
        }
        device.close();
    }
}
