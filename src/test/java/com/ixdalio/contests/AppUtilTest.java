/*
 * Robolectric tests of AppUtil: store links and intents, manifest and device values, package
 * queries, sharing through a chooser, locale switching and running code on the main thread. A
 * Device stub launches activities and installs fake apps.
 */
package com.ixdalio.contests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.ixdalio.android.util.AppUtil;
import com.ixdalio.android.util.MdUtil;
import com.ixdalio.stubs.device.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {

    private Device device;
    private Context app;

    @Before
    public void setUp() {
        device = new Device();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        device.close();
    }

    @Test
    public void storeLinksIntentsAndNames() {
        // Store 7 is not one of the named stores. For it the rate URL is the Play web page, the
        // name is "undefined" and the string resource is 0. Each rate URL ends with an empty id=
        // value.
        assertEquals("market://details?id=", AppUtil.getRateUrl(AppUtil.GOOGLE_STORE));
        assertEquals("https://play.google.com/store/apps/details?id=", AppUtil.getRateUrl(7));
        assertNull(AppUtil.getDeveloperPageUrl(AppUtil.HUAWEI_STORE));
        assertNull(AppUtil.getDeveloperPageUrl(AppUtil.XIAOMI_STORE));

        // The Samsung intent is a web URL with the app id appended, with no categories and exactly
        // NEW_TASK|CLEAR_TOP as flags. The Amazon intent uses the amzn scheme, sends the key as
        // utm_source and is BROWSABLE.
        Intent samsung = AppUtil.getAppIntent(AppUtil.SAMSUNG_STORE, "app");
        assertEquals("http://www.samsungapps.com/appquery/appDetail.as?appId=app", samsung.getDataString());
        assertNull(samsung.getCategories());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, samsung.getFlags());
        Intent amazon = AppUtil.getAppIntent(AppUtil.AMAZON_STORE, "app", "key");
        assertEquals("amzn://apps/android?p=app&utm_source=key", amazon.getDataString());
        assertTrue(amazon.hasCategory(Intent.CATEGORY_BROWSABLE));

        assertEquals("amazon", AppUtil.getStoreName(AppUtil.XIAOMI_STORE));
        assertEquals("undefined", AppUtil.getStoreName(7));
        assertEquals("Google Play", app.getString(AppUtil.getStoreStringResId(AppUtil.GOOGLE_STORE)));
        assertEquals(0, AppUtil.getStoreStringResId(7));
    }

    @Test
    public void deviceAndAppInfoFromTheManifest() {
        // These values come from the test app's manifest: version code as the string "1", name
        // "1.0", minSdk 21, INTERNET declared and CAMERA not.
        assertEquals("1", AppUtil.getVersionCode(app));
        assertEquals("1.0", AppUtil.getVersionName(app));
        assertEquals(21, AppUtil.getMinSdkVersion(app));
        assertTrue(AppUtil.hasManifestPermission(app, Manifest.permission.INTERNET));
        assertFalse(AppUtil.hasManifestPermission(app, Manifest.permission.CAMERA));
        // The device id is the upper-case MD5 of ANDROID_ID, so 32 hex characters; Locale.US keeps
        // the case mapping independent of the default locale.
        assertEquals(MdUtil.md5(AppUtil.getAndroidId(app)).toUpperCase(Locale.US), AppUtil.getAndroidDeviceIdFromAndroidId(app));
        assertEquals(32, AppUtil.getAndroidDeviceIdFromAndroidId(app).length());
    }

    @Test
    public void packageQueriesAndSharingWithChosenActivities() throws Exception {
        // Two fake apps that take a sent text are installed. queryIntentActivities keeps only
        // matches from the listed packages: one package gives one match, both give two, and an
        // empty list gives none.
        Device.install("com.example.mail", "com.example.mail.Compose", "Mail", Device.sendText());
        Device.install("com.example.chat", "com.example.chat.Share", "Chat", Device.sendText());

        List<ResolveInfo> mail = AppUtil.queryIntentActivities(app, Intent.ACTION_SEND, new String[] { "com.example.mail" });
        assertEquals(1, mail.size());
        assertEquals("com.example.mail", mail.get(0).activityInfo.packageName);
        assertEquals(2, AppUtil.queryIntentActivities(app, Intent.ACTION_SEND, new String[] { "com.example.mail", "com.example.chat" }).size());
        assertTrue(AppUtil.queryIntentActivities(app, Intent.ACTION_SEND, new String[0]).isEmpty());

        Activity activity = device.launch();
        // Sharing to the chat activity starts a chooser for result with request code 5. Its
        // EXTRA_INTENT targets that component and carries the text, and the initial-intents array
        // it gets is empty.
        AppUtil.shareWithActivities(activity, Arrays.asList("com.example.chat.Share"), "Share", "text", 5);
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5, chooser.requestCode);
        Intent chat = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.chat.Share", chat.getComponent().getClassName());
        assertEquals("text", chat.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(0, chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
    }

    @Test
    public void localeAndUiThreadRunner() throws Exception {
        // The default locale is restored in finally, so later tests in the same JVM do not run in
        // French. setLocale must change both the JVM default and the app's resource configuration.
        Locale before = Locale.getDefault();
        try {
            AppUtil.setLocale(device.launch(), "fr");
            assertEquals("fr", Locale.getDefault().getLanguage());
            assertEquals("fr", app.getResources().getConfiguration().locale.getLanguage());
        } finally {
            Locale.setDefault(before);
        }

        // The array lets the lambda record the thread, since a lambda can only capture effectively
        // final locals. The loop idles the main looper up to 100 times, 20 ms apart (about 2
        // seconds), until the posted code has run.
        final Thread[] ranOn = new Thread[1];
        AppUtil.runOnUiThread(() -> ranOn[0] = Thread.currentThread());
        for (int i = 0; i < 100 && ranOn[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Looper.getMainLooper().getThread(), ranOn[0]);
    }
}
