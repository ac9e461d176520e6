/*
 * Stand-in for the device, with Robolectric as the host: it starts the app from the manifest's
 * launcher intent, starts each activity of the app that the app asks for and hands its result
 * back, runs the main looper while the app's own threads work, calls a loaded page's
 * WebViewClient as a WebView would, and prints what a user would see. Taps: a view's id name, a
 * dialog button's or a list item's text, a gallery position (swiped to first when it is not on the
 * screen), a page link, or "back".
 *
 * It also routes the app's https:// addresses to the stand-in web-app server (stubs/server),
 * started in this JVM at the one setting webapp.server (host:port).
 */
package com.ixdalio.stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixdalio.android.social.SocialNetwork;
import com.ixdalio.common.utils.AppUtils;
import com.ixdalio.common.webapp.WebAppLoader;
import com.ixdalio.contests.SwissContests;
import com.ixdalio.contests.SwissContestsHome;
import com.ixdalio.stubs.server.WebAppServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Device {

    private static WebAppServer server;

    private final Context app;
    private final int logStart;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private final Map<WebView, Object> finishedLoads = new IdentityHashMap<>();
    /** Intents for other apps (browser, SMS, chooser...) since the last tap. */
    public final List<Intent> opened = new ArrayList<>();

    /**
     * The app in a new process: on a new device with its own ANDROID_ID and the app freshly
     * installed, or, later in the same test, on the same device and install.
     */
    public Device() {
        // Marks where this Device's part of the server log begins, for serverLog().
        logStart = server().log().size();
        if (Settings.Secure.getString(null, Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, String.format("%016x", new Random().nextLong()));
        }
        app = RuntimeEnvironment.getApplication();
        try {
            Class<SwissContestsHome> home = SwissContestsHome.class;
            set(home, "mSettings", null);
            set(home, "mListCnc", null);
            set(home, "mNewCnc", -1);
            set(home, "mPosItem", -1);
            set(home, "mCurTitle", -1);
            set(home, "mCoverFlowInit", false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        SwissContestsHome.cleanAll();
        WebAppLoader.clean();
        AppUtils.clean();
    }

    private static void set(Class<?> c, String name, Object value) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static String setting() {
        return System.getProperty("webapp.server", "127.0.0.1:18089");
    }

    /** The stand-in server, started on first use; https://host/path goes to http://setting/host/path. */
    public static synchronized WebAppServer server() {
        if (server == null) {
            try {
                server = WebAppServer.start(setting(), System.getProperty("webapp.data", "stubs/data"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return new URL("http://" + setting() + "/" + u.getHost() + u.getFile()).openConnection();
                }
            });
        }
        return server;
    }

    /** Installs an app whose activity takes the intents of each filter. */
    public static void install(String pkg, String activity, String label, IntentFilter... filters) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(pm).installPackage(info);
        ComponentName component = new ComponentName(pkg, activity);
        shadowOf(pm).addActivityIfNotPresent(component).nonLocalizedLabel = label;
        for (IntentFilter filter : filters) {
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(pm).addIntentFilterForActivity(component, filter);
        }
    }

    /** Installs the apps that a phone comes with: its messaging app and a mail app. */
    public static void installPhoneApps() {
        IntentFilter smsto = new IntentFilter(Intent.ACTION_SENDTO);
        smsto.addDataScheme("smsto");
        install(SocialNetwork.SMS.getComponentName().getPackageName(), SocialNetwork.SMS.getComponentName().getClassName(),
                "Messages", smsto, sendText());
        install("com.example.mail", "com.example.mail.ComposeActivity", "Mail", sendText());
    }

    public static IntentFilter sendText() {
        try {
            return new IntentFilter(Intent.ACTION_SEND, "text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app as the launcher does and waits until it is idle. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        start(new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name), -1);
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public ActivityController<? extends Activity> topController() {
        return stack.get(stack.size() - 1);
    }

    /** Closes every activity of the app, as when its task is removed. */
    public void close() {
        while (!stack.isEmpty()) {
            top().finish();
            step();
        }
        idle(0);
    }

    private void start(Intent intent, int requestCode) {
        if (!stack.isEmpty()) {
            topController().pause().stop();
        }
        try {
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            requestCodes.add(requestCode);
            stack.add(Robolectric.buildActivity(c, intent));
            topController().setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper and the app's requests until the screen stays the same for 1.5 s. */
    public void settle() {
        // Waits at most 30 s, and never treats the screen as quiet while a progress dialog shows.
        long end = System.currentTimeMillis() + 30000;
        long quietSince = System.currentTimeMillis();
        String last = null;
        while (System.currentTimeMillis() < end) {
            idle(50);
            step();
            String now = screen();
            if (!now.equals(last) || now.contains("progress:")) {
                last = now;
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 1500) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void step() {
        IntentForResult started;
        while (top() != null && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() != null
                    && app.getPackageName().equals(started.intent.getComponent().getPackageName())) {
                // Unlike Android, only the app's own activities, named by an explicit component,
                // are started; any other intent is only recorded in opened and never run.
                start(started.intent, started.requestCode);
            } else {
                opened.add(started.intent);
            }
        }
        while (top() != null && top().isFinishing()) {
            ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
            int requestCode = requestCodes.remove(requestCodes.size() - 1);
            done.pause();
            if (!stack.isEmpty()) {
                topController().restart();
                if (requestCode >= 0) {
                    shadowOf(top()).callOnActivityResult(requestCode, shadowOf(done.get()).getResultCode(),
                            shadowOf(done.get()).getResultIntent());
                }
                topController().resume();
            }
            done.stop().destroy();
        }
        for (WebView page : pages()) {
            ShadowWebView.LoadDataWithBaseURL load = shadowOf(page).getLastLoadDataWithBaseURL();
            if (load != null && finishedLoads.get(page) != load && shadowOf(page).getWebViewClient() != null) {
                finishedLoads.put(page, load);
                // Robolectric's WebView renders nothing, so this stub calls onPageFinished itself,
                // once for each new loadDataWithBaseURL on a page with a client; loads made by
                // loadUrl, such as javascript: calls, never trigger it here.
                shadowOf(page).getWebViewClient().onPageFinished(page, load.baseUrl);
            }
        }
    }

    /** The app's web pages: those in the flipper and those it keeps built. */
    private List<WebView> pages() {
        List<WebView> pages = new ArrayList<>();
        ViewFlipper flipper = flipper();
        for (int i = 0; flipper != null && i < flipper.getChildCount(); i++) {
            pages.add((WebView) flipper.getChildAt(i));
        }
        SwissContests web = SwissContests.getInstance();
        if (web != null) {
            try {
                Field views = SwissContests.class.getDeclaredField("mViews");
                views.setAccessible(true);
                Map<?, ?> kept = (Map<?, ?>) views.get(web);
                if (kept != null) {
                    for (Object page : kept.values()) {
                        if (!pages.contains(page)) pages.add((WebView) page);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return pages;
    }

    private ViewFlipper flipper() {
        SwissContests web = SwissContests.getInstance();
        return web == null ? null : (ViewFlipper) web.findViewById(com.ixdalio.contests.R.id.flipper);
    }

    /** The page shown, or null. */
    public WebView page() {
        ViewFlipper flipper = flipper();
        return flipper == null || top() != SwissContests.getInstance() ? null : (WebView) flipper.getCurrentView();
    }

    public List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) showing.add(0, d);
        }
        return showing;
    }

    public void tap(String what) {
        opened.clear();
        if (what.equals("back")) {
            back();
        } else if (what.startsWith("mogo:")) {
            WebView page = page();
            if (page == null) throw new IllegalArgumentException("no page to tap " + what + " on\n" + screen());
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, what);
        } else if (what.matches("\\d+")) {
            Gallery gallery = find(top().getWindow().getDecorView(), Gallery.class);
            int position = Integer.parseInt(what);
            View item = gallery.getChildAt(position - gallery.getFirstVisiblePosition());
            if (item == null) {
                // not on the screen: swiped to first
                gallery.setSelection(position);
                for (int i = 0; i < 10; i++) idle(50);
                item = gallery.getSelectedView();
            }
            // as a Gallery does, a tap on a shown item clicks it before it is scrolled to the centre
            gallery.performItemClick(item, position, gallery.getItemIdAtPosition(position));
        } else {
            click(what);
        }
        settle();
    }

    private void back() {
        List<Dialog> dialogs = dialogs();
        if (!dialogs.isEmpty()) {
            dialogs.get(0).onBackPressed();
            return;
        }
        KeyEvent.DispatcherState state = new KeyEvent.DispatcherState();
        // Unlike a device, the key goes straight to the top activity; when a dialog shows, the
        // newest one only gets onBackPressed.
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(top(), state, top());
        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(top(), state, top());
    }

    private void click(String what) {
        List<View> roots = new ArrayList<>();
        for (Dialog d : dialogs()) roots.add(d.getWindow().getDecorView());
        roots.add(top().getWindow().getDecorView());
        for (View root : roots) {
            for (View v : views(root)) {
                if (what.equals(idName(v)) || v instanceof TextView && v.isClickable()
                        && what.equalsIgnoreCase(((TextView) v).getText().toString())) {
                    v.performClick();
                    return;
                }
                if (v instanceof ListView) {
                    ListView list = (ListView) v;
                    for (int i = 0; i < list.getCount(); i++) {
                        if (itemText(list.getAdapter(), i, list).equalsIgnoreCase(what)) {
                            list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                            return;
                        }
                    }
                }
            }
        }
        throw new IllegalArgumentException("nothing to tap called " + what + " on\n" + screen());
    }

    /** What a user sees: the activity, its texts, the page with its links, open dialogs. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        if (top() == null) {
            out.append("(the app is closed)\n");
        } else {
            out.append("--- ").append(top().getClass().getSimpleName()).append(" ---\n");
            describe(top().getWindow().getDecorView(), out);
            for (Dialog d : dialogs()) {
                out.append(d instanceof ProgressDialog ? "progress:\n" : "dialog:\n");
                describe(d.getWindow().getDecorView(), out);
            }
        }
        for (Intent intent : opened) out.append("opened outside the app: ").append(describe(intent)).append('\n');
        return out.toString();
    }

    /** The app that takes intent, if one does, then its action, data and extras. */
    private String describe(Intent intent) {
        ResolveInfo taker = app.getPackageManager().resolveActivity(intent, 0);
        StringBuilder out = new StringBuilder(taker == null ? "" : taker.loadLabel(app.getPackageManager()) + ": ");
        out.append(intent.getAction());
        if (intent.getDataString() != null) out.append(' ').append(intent.getDataString());
        for (String key : intent.getExtras() == null ? new ArrayList<String>() : intent.getExtras().keySet()) {
            out.append(' ').append(key).append("=\"").append(intent.getExtras().get(key)).append('"');
        }
        return out.toString();
    }

    private void describe(View root, StringBuilder out) {
        for (View v : views(root)) {
            String id = idName(v);
            if (v instanceof WebView) {
                ShadowWebView.LoadDataWithBaseURL load = shadowOf((WebView) v).getLastLoadDataWithBaseURL();
                out.append("page:\n");
                if (load != null) {
                    out.append("  ").append(load.data.replaceAll("(?s)<head>.*?</head>|<[^>]*>", " ")
                            .replaceAll("\\s+", " ").trim()).append('\n');
                    Matcher link = Pattern.compile("href=\"([^\"]*)\"").matcher(load.data);
                    while (link.find()) out.append("  link: ").append(link.group(1)).append('\n');
                }
            } else if (v instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v;
                out.append(label(id)).append(list.getCount()).append(" items")
                        .append(v instanceof ListView ? "" : ", selected " + list.getSelectedItemPosition()).append('\n');
                for (int i = 0; v instanceof ListView && i < list.getCount(); i++) {
                    out.append("  item: ").append(itemText(list.getAdapter(), i, list)).append('\n');
                }
            } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                out.append(label(id)).append(((TextView) v).getText()).append('\n');
            } else if (v.hasOnClickListeners() && id != null) {
                out.append(label(id)).append('\n');
            }
        }
    }

    private static String label(String id) {
        return id == null ? "" : "[" + id + "] ";
    }

    private static String itemText(Adapter adapter, int position, ViewGroup parent) {
        StringBuilder text = new StringBuilder();
        for (View v : views(adapter.getView(position, null, parent))) {
            if (v instanceof TextView) text.append(((TextView) v).getText());
        }
        return text.toString();
    }

    /** The shown views below root, depth first; an adapter view's children are left out. */
    private static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return all;
        all.add(root);
        if (root instanceof ViewGroup && !(root instanceof AdapterView) && !(root instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                all.addAll(views(((ViewGroup) root).getChildAt(i)));
            }
        }
        return all;
    }

    private static <T> T find(View root, Class<T> type) {
        for (View v : views(root)) {
            if (type.isInstance(v)) return type.cast(v);
        }
        return null;
    }

    private static String idName(View v) {
        try {
            return v.getId() == View.NO_ID || v.getId() == 0 ? null : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** What the server did since this device was made. */
    public List<String> serverLog() {
        List<String> log = server().log();
        return log.subList(logStart, log.size());
    }
}
