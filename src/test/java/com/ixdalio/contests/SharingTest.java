package com.ixdalio.contests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.ixdalio.android.social.Sharer;
import com.ixdalio.android.social.SocialNetwork;
import com.ixdalio.android.util.AppUtil;
import com.ixdalio.stubs.device.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    private static final String URL = "https://www.sample-site.example/Concours/Selection/cnc=102";

    /**
     * JUnit builds the class anew for each test method, so each test gets a fresh Device, and
     * making one resets the app's static fields and caches.
     */
    private final Device device = new Device();

    @After
    public void tearDown() {
        // Finishes every activity still open, so the next test does not find leftover screens.
        device.close();
    }

    private void openContest102() {
        device.launch();
        device.tap("accept");
        device.tap("1");
    }

    private Intent opened() {
        // Fails unless exactly one intent left the app since the last tap, because Device clears
        // opened on every tap.
        assertEquals(1, device.opened.size());
        return device.opened.get(0);
    }

    @Test
    public void shareLinkShowsTheChooserAndSendsThroughTheTappedApp() {
        // Registering the activity class that SocialNetwork names for Facebook lets the chooser
        // list it beside the phone's Messages and Mail.
        Device.install("com.facebook.katana", SocialNetwork.FACEBOOK.getComponentName().getClassName(), "Facebook", Device.sendText());
        Device.installPhoneApps();
        openContest102();

        device.tap("mogo:sharecontest:102");
        assertTrue(device.screen().contains("Share with"));
        for (String app : new String[] { "Facebook", "Messages", "Mail" }) {
            assertTrue(device.screen().contains("  item: " + app + "\n"));
        }
        device.tap("Mail");
        assertEquals(new ComponentName("com.example.mail", "com.example.mail.ComposeActivity"), opened().getComponent());
        assertEquals("Win an e-bike " + URL, opened().getStringExtra(Intent.EXTRA_TEXT));
        // Picking an app closes the chooser.
        assertTrue(device.dialogs().isEmpty());

        device.tap("mogo:sharecontest:102");
        device.tap("Facebook");
        assertEquals(SocialNetwork.FACEBOOK.getComponentName(), opened().getComponent());
        // Facebook is given the bare link, while Mail and Messages get the contest text before it.
        assertEquals(URL, opened().getStringExtra(Intent.EXTRA_TEXT));

        device.tap("mogo:sharecontest:102");
        device.tap("Messages");
        assertEquals(SocialNetwork.SMS.getComponentName(), opened().getComponent());
        assertEquals("Win an e-bike " + URL, opened().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void longSmsIsTrimmedTo159CharactersOrToItsUrl() {
        Device.installPhoneApps();
        Activity activity = device.launch();
        // 25 characters repeated 8 times gives 200, too long for one SMS.
        String text = "Win a year of chocolate! ".repeat(8);

        new Sharer().share(activity, null, URL, text, null, "42");
        device.tap("Messages");
        String sms = opened().getStringExtra(Intent.EXTRA_TEXT);
        // URL is 58 characters, so 159 - 4 - 58 = 97 characters of the text are kept, then "... "
        // and the URL: 97 + 4 + 58 = 159.
        assertEquals(159, sms.length());
        assertEquals(text.substring(0, 159 - 4 - URL.length()) + "... " + URL, sms);

        // 58 + 6 + 160 = 224 characters, already past 159 alone, so the text is dropped and the
        // SMS exceeds the limit.
        String longUrl = URL + "?from=" + "home".repeat(40);
        new Sharer().share(activity, null, longUrl, "Win", null, "42");
        device.tap("Messages");
        assertEquals("... " + longUrl, opened().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareWithANetworkOpensItsAppOrItsSharePage() {
        Activity activity = device.launch();
        // Indexed by ordinal, so the entries must follow the declaration order of SocialNetwork;
        // only the start of each data string is compared.
        String[] pages = { "https://www.facebook.com/dialog/share?app_id=42&display=page&href=" + android.net.Uri.encode(URL),
                "sms:", "https://www.pinterest.com/pin/create/button/?url=", "https://www.linkedin.com/sharing/share-offsite/?url=",
                "https://www.xing.com/spi/shares/new?url=", "https://sns.qzone.qq.com/cgi-bin/qzshare/cgi_qzshare_onekey?url=" };
        // No network app is installed here, so each share falls back to a VIEW intent on the
        // network's web page, and only SMS carries the text, in sms_body.
        for (SocialNetwork network : SocialNetwork.values()) {
            new Sharer().share(activity, network, URL, "Win", "Contest", "42");
            // Sharer is called directly rather than through a tap, so the intent is read from the
            // activity's shadow instead of opened.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertTrue(network + ": " + intent.getDataString(), intent.getDataString().startsWith(pages[network.ordinal()]));
            assertEquals(network == SocialNetwork.SMS ? "Win" : null, intent.getStringExtra("sms_body"));
        }

        // Once an app is installed for LinkedIn, the share goes to that component with text and
        // subject as extras instead of to the web page.
        Device.install("com.linkedin.android", SocialNetwork.LINKEDIN.getComponentName().getClassName(), "LinkedIn", Device.sendText());
        new Sharer().share(activity, SocialNetwork.LINKEDIN, URL, "Win", "Contest", "42");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SocialNetwork.LINKEDIN.getComponentName(), intent.getComponent());
        assertEquals("Win", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Contest", intent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void smsParticipationOpensTheComposerAndIsRecorded() {
        Device.installPhoneApps();
        openContest102();

        // The link's fields are separated by '|': the contest id, the number to text, a
        // URL-encoded body and a fourth field.
        device.tap("mogo:realsmsconc:102|939|EBIKE%20GO|0.50");
        assertEquals(Intent.ACTION_SENDTO, opened().getAction());
        assertEquals("smsto:939", opened().getDataString());
        assertEquals("EBIKE GO", opened().getStringExtra("sms_body"));
        String id = AppUtil.getAndroidId(RuntimeEnvironment.getApplication());
        // The participation is reported to the server once, tagged with this device's ANDROID_ID.
        assertEquals(1, device.serverLog().stream().filter(l -> l.startsWith("participation contest=102 device=" + id)).count());
    }

    @Test
    public void smsParticipationWithoutMessagingAppOrWithABadLinkShowsTheError() {
        openContest102();
        // No phone apps are installed, so nothing takes the SENDTO intent.
        device.tap("mogo:realsmsconc:102|939|EBIKE%20GO|0.50");
        assertTrue(device.screen().contains("[message] The SMS could not be prepared: no messaging app available"));
        device.tap("OK");
        assertTrue(device.top() instanceof SwissContestsHome);

        device.tap("1");
        // A link with only two fields; the app shows the exception's message after its own text.
        device.tap("mogo:realsmsconc:102|939");
        assertTrue(device.screen().contains("[message] The SMS could not be prepared:Index 2 out of bounds"));
        // Neither failure reports a participation.
        assertTrue(device.serverLog().stream().noneMatch(l -> l.startsWith("participation")));
    }

    @Test
    public void infoButtonOpensTheMakersPageAndClosesTheApp() {
        device.launch();
        device.tap("accept");
        device.tap("ImageViewinfo");
        assertEquals(AppUtil.getDeveloperPageUrl(AppUtil.GOOGLE_STORE), opened().getDataString());
        // Opening the page outside the app finishes its last activity.
        assertNull(device.top());
    }
}
