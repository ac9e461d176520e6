/*
 * Posts the device id, push token and a has-token flag to cmd-pushtoken.php on a new thread and
 * returns at once. The caller gets no result; a failure is logged only when SwissContests.LOG is
 * set.
 */
package com.ixdalio.contests;

import android.util.Log;

import com.ixdalio.common.utils.HttpManager;
import com.ixdalio.common.webapp.WebAppLoader;

import java.net.URLEncoder;

/**
 * Sends the device's push token to the web-app server, which then stops asking for it at login.
 */
public class PushTokenSender {

    public static void send(final String simNumber, final String pushToken, final boolean hasToken) {
        new Thread("PushTokenSender") {
            @Override
            public void run() {
                try {
                    // A null token is sent as an empty value, and hasToken becomes "1" or "0".
                    String params = "deviceid=" + URLEncoder.encode(simNumber, "UTF-8") + "&token="
                            + URLEncoder.encode(pushToken == null ? "" : pushToken, "UTF-8") + "&hastoken="
                            + (hasToken ? "1" : "0");
                    // The body is never read: only the status matters, and a non-200 answer throws
                    // into the catch. The stream is closed at once.
                    HttpManager.request(WebAppLoader.MAIN_URL + "cmd-pushtoken.php", params,
                            System.getProperty("http.agent")).close();
                } catch (Exception e) {
                    if (SwissContests.LOG) Log.e(SwissContests.TAG, "PushTokenSender.send: failed", e);
                }
            }
        }.start();
    }
}
