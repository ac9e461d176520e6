package com.ixdalio.contests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Surface;
import android.view.View;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixdalio.common.webapp.WebAppLoader;
import com.ixdalio.stubs.device.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebAppTest {

    /**
     * Not final: some tests replace it mid-test to simulate the app starting in a new process.
     */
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

    private void openHome() {
        device.launch();
        device.tap("accept");
    }

    private String text(int id) {
        return ((TextView) device.top().findViewById(id)).getText().toString();
    }

    /**
     * The HTML most recently passed to loadDataWithBaseURL on the page currently shown; throws
     * when no page is shown, since page() then returns null.
     */
    private String page() {
        return shadowOf(device.page()).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Each page the app stacks is a child of the flipper, so this is the depth of the page stack.
     */
    private int pages() {
        return ((ViewFlipper) SwissContests.getInstance().findViewById(R.id.flipper)).getChildCount();
    }

    /**
     * Counts the server log lines, since this Device was made, that begin with start; the prefix
     * also matches longer lines, so "page settings" counts "page settings sent" too.
     */
    private long said(String start) {
        return device.serverLog().stream().filter(l -> l.startsWith(start)).count();
    }

    /**
     * The screen text from the first dialog on, or null when no dialog is showing.
     */
    private String dialog() {
        return device.dialogs().isEmpty() ? null : device.screen().substring(device.screen().indexOf("dialog:"));
    }

    /**
     * Recomputes the app's file name for a downloaded cover: the absolute hash code of its URL, in
     * the app's files directory.
     */
    private File cover(String id) {
        String url = "https://service.example/webapps/nova/img/cover" + id + "_240.png";
        return new File(app.getFilesDir(), String.valueOf(Math.abs(url.hashCode())));
    }

    /**
     * The page key for contest 101 in the current year and month, used both as a link and as a
     * cache key.
     */
    private static String contest101() {
        return "cncpage,101," + LocalDate.now().getYear() + "," + LocalDate.now().getMonthValue() + ",-1";
    }

    /**
     * Settles after changing the selection so the labels that depend on it are updated before they
     * are read.
     */
    private void select(int position) {
        ((Gallery) device.top().findViewById(R.id.gallery_home)).setSelection(position);
        device.settle();
    }

    @Test
    public void loginOpensHomeWithEveryContest() {
        openHome();

        assertTrue(device.top() instanceof SwissContestsHome);
        assertEquals(4, ((Gallery) device.top().findViewById(R.id.gallery_home)).getCount());
        assertEquals("4 New contests", text(R.id.title_newcnc));
        assertEquals("Win a weekend in Zermatt", text(R.id.title_cnc));
        assertEquals("New contest", text(R.id.cnc_days));
        assertTrue(text(R.id.text_news).startsWith("New this week"));
        for (String id : new String[] { "101", "102", "103", "104" }) {
            assertEquals(new File("stubs/data/img/cover" + id + "_240.png").length(), cover(id).length());
        }
    }

    @Test
    public void closingHomeWhileTheContestsLoadEndsTheLoadQuietly() throws Exception {
        openHome();
        // Clears the home screen's loaded data, so the next home activity starts a new load
        // thread.
        SwissContestsHome.cleanAll();
        String server = Device.setting();
        // A socket that accepts the request but never answers, so the app's load thread stays
        // blocked on the response.
        ServerSocket hold = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        hold.setSoTimeout(10000);
        // Device reads this property on every https connection, so requests made from now on go to
        // the silent socket.
        System.setProperty("webapp.server", "127.0.0.1:" + hold.getLocalPort());
        try {
            ActivityController<SwissContestsHome> home = Robolectric.buildActivity(SwissContestsHome.class).setup();
            // The load thread is private, so it is read by reflection in order to watch it.
            Field thread = SwissContestsHome.class.getDeclaredField("mThread");
            thread.setAccessible(true);
            Thread load = (Thread) thread.get(home.get());
            List<Throwable> crashes = new ArrayList<>();
            load.setUncaughtExceptionHandler((t, e) -> crashes.add(e));

            // Waits up to 10 s for the home screen's request; after that, accept throws.
            Socket request = hold.accept();
            // Destroys the home screen while its load is still waiting, then closes both sockets
            // so the blocked read fails.
            home.pause().stop().destroy();
            hold.close();
            request.close();
            load.join(10000);
            assertFalse(load.isAlive());
            // The thread must end on its own, without any uncaught exception.
            assertEquals(new ArrayList<Throwable>(), crashes);
        } finally {
            // Closing again is harmless if the try already closed it, and it still frees the port
            // when an assertion failed earlier.
            hold.close();
            System.setProperty("webapp.server", server);
        }
    }

    @Test
    public void newsPanelOpensAndCloses() {
        openHome();
        View panel = device.top().findViewById(R.id.RelativeLayoutNews_full);
        assertEquals(View.GONE, panel.getVisibility());

        device.tap("ImageViewMSG");
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(text(R.id.text_news_full).startsWith("New this week"));

        device.tap("ImageViewMSG_full");
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void newContestsAreCountedOncePerProcessAndDaysLeftLabelled() {
        openHome();
        // The first process has now counted all 4 contests as new.
        device.close();

        device = new Device();
        device.launch();
        // In a second process no contest is new, so the title falls back to the app's name;
        // positions 0, 1 and 2 show 0, 1 and 12 days left.
        assertEquals("Swiss Contests", text(R.id.title_newcnc));
        assertEquals("Last day", text(R.id.cnc_days));
        select(1);
        assertEquals("1 day remaining", text(R.id.cnc_days));
        select(2);
        assertEquals("12 days remaining", text(R.id.cnc_days));
        device.close();

        // Lists three known contest ids separated by '#', so only 104 counts as new in the next
        // process.
        app.getSharedPreferences(SwissContestsHome.PREFS_NAME, 0).edit().putString("newcnclist", "101#102#103#").commit();
        device = new Device();
        device.launch();
        assertEquals("1 New contest", text(R.id.title_newcnc));
        select(3);
        assertEquals("New contest", text(R.id.cnc_days));
    }

    @Test
    public void coversAreReusedOnlyWhenTheirSizeMatches() throws IOException {
        openHome();
        // The first start downloads all 4 covers.
        assertEquals(4, said("image cover"));
        device.close();

        device.launch();
        // A second start in the same process fetches the contest list again but reuses every
        // cover.
        assertEquals(2, said("contest list"));
        assertEquals(4, said("image cover"));
        device.close();

        // Appending one byte changes only cover 102's size, so the next start downloads just that
        // cover: 4 + 1 = 5 cover requests, 2 of them for 102.
        try (FileOutputStream out = new FileOutputStream(cover("102"), true)) {
            out.write(1);
        }
        device.launch();
        assertEquals(5, said("image cover"));
        assertEquals(2, said("image cover102_240.png"));
        assertEquals(new File("stubs/data/img/cover102_240.png").length(), cover("102").length());
    }

    @Test
    public void contestAndSettingsOpenTheirPages() {
        openHome();
        device.tap("2");
        assertTrue(page().contains("<h1>Win a year of chocolate</h1>"));
        assertTrue(page().contains("12 days left"));
        // The contest page refers to a local file: URL.
        assertTrue(page().contains("file:"));

        device.tap("back");
        assertTrue(device.top() instanceof SwissContestsHome);
        Gallery gallery = (Gallery) device.top().findViewById(R.id.gallery_home);
        // After returning, each gallery item must belong to the current home activity and be laid
        // out with a height.
        for (int i = 0; i < gallery.getChildCount(); i++) {
            assertEquals(device.top(), gallery.getChildAt(i).getContext());
            assertTrue(gallery.getChildAt(i).getHeight() > 0);
        }
        device.tap("1");
        assertTrue(page().contains("<h1>Win an e-bike</h1>"));

        device.tap("back");
        device.tap("ImageViewsettings");
        assertTrue(page().contains("<h1>Settings</h1>"));
        assertTrue(page().contains("var session = '" + WebAppLoader.getSessionString() + "'"));
        // Pages are loaded with WebAppLoader.MAIN_URL as their base.
        assertEquals(WebAppLoader.MAIN_URL, shadowOf(device.page()).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void linksStackOrReplacePagesAndBackPopsThem() {
        openHome();
        device.tap("ImageViewsettings");
        // A flat link replaces the current page, while a down link pushes a new one, as the page
        // counts below show.
        device.tap("mogo:flat:concours,nocheck");
        assertEquals(1, pages());
        assertTrue(page().contains("<h1>All contests</h1>"));

        device.tap("mogo:down:" + contest101());
        assertEquals(2, pages());
        assertTrue(page().contains("Ends today"));

        device.tap("mogo:down:settings");
        assertEquals(3, pages());
        // From three stacked pages, a flat link replaces only the top one, leaving two.
        device.tap("mogo:flat:concours,nocheck");
        assertEquals(2, pages());
        assertTrue(page().contains("<h1>All contests</h1>"));

        device.tap("back");
        assertEquals(1, pages());
        assertTrue(page().contains("Ends today"));
        // Back pops the last page to return home, then back from home closes the app.
        device.tap("back");
        assertTrue(device.top() instanceof SwissContestsHome);
        device.tap("back");
        assertNull(device.top());
    }

    @Test
    public void alertPickPhoneAndExternalLinks() {
        openHome();
        device.tap("ImageViewsettings");
        device.tap("mogo:pickphone");
        assertTrue(device.dialogs().isEmpty());
        // In this setup the pickphone link neither shows a dialog nor opens another app.
        assertTrue(device.opened.isEmpty());

        // The title and the URL-encoded message follow the alert link, separated by ':'.
        device.tap("mogo:alert:Rules:One%20SMS%20per%20person%20and%20day.");
        assertTrue(dialog().contains("[alertTitle] Rules\n[message] One SMS per person and day.\n"));
        device.tap("OK");
        assertTrue(device.dialogs().isEmpty());
        assertTrue(page().contains("<h1>Settings</h1>"));

        device.tap("mogo:extlink:https://www.sample-site.example/");
        assertEquals(Intent.ACTION_VIEW, device.opened.get(0).getAction());
        assertEquals("https://www.sample-site.example/", device.opened.get(0).getDataString());
        // Opening an external link also finishes the app.
        assertNull(device.top());
    }

    @Test
    public void pagesAreCachedAndTheServersSameAnswerShowsTheCopy() {
        openHome();
        // No copy of the settings page is held before it is first opened.
        assertFalse(WebAppLoader.checkExists("settings"));
        device.tap("ImageViewsettings");
        assertEquals(1, said("page settings sent"));
        assertTrue(WebAppLoader.checkExists("settings"));
        device.tap("back");
        device.tap("0");
        // A contest page is not kept in this cache, unlike the settings page.
        assertFalse(WebAppLoader.checkExists(contest101()));
        device.tap("back");
        device.tap("ImageViewsettings");
        // Reopening settings in the same run makes no new request.
        assertEquals(1, said("page settings"));
        device.tap("back");
        device.tap("back");
        // Leaving the app clears the pages held in memory.
        assertFalse(WebAppLoader.checkExists("settings"));

        device.launch();
        device.tap("ImageViewsettings");
        // After a restart the app asks the server again, and the server answers that the app's
        // stored copy is current, so that copy is shown.
        assertEquals(1, said("page settings: the app's copy is current"));
        assertTrue(page().contains("var session = '" + WebAppLoader.getSessionString() + "'"));
    }

    @Test
    public void pageHooksRunOnReadyLeaveAndRotation() {
        openHome();
        device.tap("ImageViewsettings");
        WebView settings = device.page();
        // Once a page has finished loading, the app calls its ready hook.
        assertEquals("javascript:_mogoPageReady()", shadowOf(settings).getLastLoadedUrl());

        device.tap("mogo:flat:concours,nocheck");
        // Leaving a page calls the stop hook on the page being left.
        assertEquals("javascript:_mogoPageStop()", shadowOf(settings).getLastLoadedUrl());

        device.tap("mogo:down:" + contest101());
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        device.topController().configurationChange();
        // Rotation is reported to the shown page in degrees: ROTATION_90 becomes 90.
        assertEquals("javascript:_mogoPageRotate(90)", shadowOf(device.page()).getLastLoadedUrl());
    }

    @Test
    public void backgroundReloadSavesThePageAndRebuildsTheHomeView() {
        openHome();
        new WebAppLoader(SwissContests.getInstance()).loadPage(4, "home", null);
        // The reload runs on the app's own threads, so the test settles before reading the cache.
        device.settle();

        assertTrue(WebAppLoader.getCachePage("home").contains("<h1>Contests</h1>"));
        WebView home = (WebView) ((ViewFlipper) SwissContests.getInstance().findViewById(R.id.flipper)).getCurrentView();
        // The reloaded HTML is both stored in the cache and loaded into the flipper's current
        // page.
        assertTrue(shadowOf(home).getLastLoadDataWithBaseURL().data.contains("<h1>Contests</h1>"));
    }

    @Test
    public void ratingDialogOnTheEighthCompleteLoad() {
        openHome();
        // openHome was load 1. Each pass checks that no dialog followed the previous load, then
        // restarts, so the last pass performs load 8.
        for (int load = 2; load <= 8; load++) {
            assertNull(dialog());
            device.tap("back");
            device.launch();
        }
        assertTrue(dialog().contains("Rate this app"));
        assertTrue(dialog().contains("Never"));
        device.tap("Later");
        // Choosing "Later" stores 1 under "rating" in the home screen's preferences.
        assertEquals(1, app.getSharedPreferences(SwissContestsHome.PREFS_NAME, 0).getInt("rating", 0));
    }

    @Test
    public void homeWithoutConnectionShowsTheErrorAndCloses() {
        // No active network, so the home screen fails before any request.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openHome();
        assertTrue(dialog().contains("Connection error"));

        device.tap("OK");
        assertNull(device.top());
    }

    @Test
    public void failedLoginOffersRetryAndExit() {
        String server = Device.setting();
        // Nothing is expected to listen on port 1, so login fails.
        System.setProperty("webapp.server", "127.0.0.1:1");
        try {
            openHome();
        } finally {
            System.setProperty("webapp.server", server);
        }
        Activity web = device.top();
        assertTrue(web instanceof SwissContests);
        assertTrue(dialog().contains("[button1] RETRY"));
        assertTrue(dialog().contains("[button2] EXIT"));

        device.tap("RETRY");
        assertTrue(device.top() instanceof SwissContestsHome);
    }
}
