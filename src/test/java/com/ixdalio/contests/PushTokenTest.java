/*
 * Checks that the first login after accepting the policy is answered with a request for the push
 * token, which is sent once, and that the login on the next launch does not ask for it again.
 */
package com.ixdalio.contests;

import static org.junit.Assert.assertEquals;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ixdalio.android.util.AppUtil;
import com.ixdalio.stubs.device.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    private final Device device = new Device();

    @After
    public void tearDown() {
        device.close();
    }

    private long said(String start) {
        return device.serverLog().stream().filter(l -> l.startsWith(start)).count();
    }

    @Test
    public void firstLoginSendsTheTokenAndTheNextDoesNotAskAgain() {
        device.launch();
        device.tap("accept");
        String id = AppUtil.getAndroidId(RuntimeEnvironment.getApplication());
        // The token comes from the Firebase instance in the test environment; the server line
        // below must carry this exact value.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(1, said("login device=" + id));
        // The first login is logged with flag=rt, and exactly one push-token line follows with
        // hastoken=1.
        assertEquals(1, device.serverLog().stream().filter(l -> l.matches("login device=" + id + " .* flag=rt")).count());
        assertEquals(1, said("push token device=" + id + " token=" + token + " hastoken=1"));

        device.tap("back");
        device.launch();
        // After Back and a relaunch, the login is logged with flag=ok. The total number of
        // push-token lines stays at 1, so no second token was sent.
        assertEquals(1, device.serverLog().stream().filter(l -> l.matches("login device=" + id + " .* flag=ok")).count());
        assertEquals(1, said("push token"));
    }
}
