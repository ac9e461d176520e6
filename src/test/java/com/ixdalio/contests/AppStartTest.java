/*
 * Robolectric tests of app start, driven through a Device stub. The first launch shows the privacy
 * screen; declining closes the app without a login; accepting opens the home screen and logs in;
 * later launches skip the question. Logins are counted from the stub's server log.
 */
package com.ixdalio.contests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixdalio.android.util.AppUtil;
import com.ixdalio.android.util.PrivacyActivity;
import com.ixdalio.android.util.PrivacyDao;
import com.ixdalio.stubs.device.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private Device device;

    @Before
    public void setUp() {
        device = new Device();
    }

    @After
    public void tearDown() {
        device.close();
    }

    /**
     * The trailing space stops an id that merely starts with this ANDROID_ID from being counted as
     * a login.
     */
    private long logins() {
        String line = "login device=" + AppUtil.getAndroidId(RuntimeEnvironment.getApplication()) + " ";
        return device.serverLog().stream().filter(l -> l.startsWith(line)).count();
    }

    @Test
    public void launcherStartsTheAppWithLogsOffOnAnUnlistedDevice() {
        Activity first = device.launch();

        assertTrue(RuntimeEnvironment.getApplication() instanceof SwissContestsApplication);
        assertFalse(AppUtil.isIdmobileDevice(first));
        assertFalse(SwissContests.LOG);
        assertTrue(first instanceof PrivacyActivity);
    }

    @Test
    public void declineClosesTheAppAndAcceptIsRemembered() {
        device.launch();
        device.tap("decline");
        assertNull(device.top());
        assertEquals(0, logins());

        assertTrue(device.launch() instanceof PrivacyActivity);
        device.tap("accept");
        assertTrue(device.top() instanceof SwissContestsHome);
        assertEquals(1, logins());

        // Back from home closes the app. The next launch goes straight to home because the answer
        // was stored, and it logs in again, so the count is 2.
        device.tap("back");
        assertNull(device.top());
        assertTrue(device.launch() instanceof SwissContestsHome);
        assertEquals(2, logins());
    }

    @Test
    public void policyLinkOnAPageAsksAgain() {
        device.launch();
        device.tap("accept");
        // Tapping the policy link on the settings page shows PrivacyActivity again; accepting
        // there returns home and causes a second login.
        device.tap("ImageViewsettings");
        device.tap("mogo:privacypolicy");
        assertTrue(device.top() instanceof PrivacyActivity);
        device.tap("accept");
        assertTrue(device.top() instanceof SwissContestsHome);
        assertEquals(2, logins());

        device.tap("ImageViewsettings");
        device.tap("mogo:privacypolicy");
        // Declining from the link closes the app and overwrites the stored answer with false.
        device.tap("decline");
        assertNull(device.top());
        assertFalse(new PrivacyDao(RuntimeEnvironment.getApplication()).getAcceptPrivacy());
    }
}
