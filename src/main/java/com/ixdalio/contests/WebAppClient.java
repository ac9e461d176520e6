/*
 * Shows one content page in a JavaScript-enabled WebView and turns the page's custom "mogo:" links
 * into app actions. The constructor starts a background thread that builds the HTML from the raw
 * page data, waits while image downloads are flagged as running, then posts back to the handler's
 * thread to install the link-handling client and load the HTML. The image cache reports downloads
 * through notifyDownloadInProgress and notifyFinished, which share the mWaitDownload flag with
 * that thread and with onPageFinished. After each load, callJS runs the page's ready and rotate
 * hooks if the raw data mentions them.
 */
package com.ixdalio.contests;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixdalio.android.social.Sharer;
import com.ixdalio.android.util.PrivacyActivity;
import com.ixdalio.common.utils.AppUtils;
import com.ixdalio.common.webapp.ImagesCache;
import com.ixdalio.common.webapp.WebAppLoader;

public class WebAppClient extends WebView implements ImagesCache.IImagesCacheNotify {

    private final static boolean LOG = SwissContests.LOG;

    /**
     * Used for the package manager lookup and for starting the SMS compose activity.
     */
    private SwissContests activity;

    /**
     * Raw page data as given to the constructor. callJS searches it for the names of JavaScript
     * hooks, and destroy clears it so that later callJS calls do nothing.
     */
    private String mDataPage;

    private final String title;

    /**
     * A Handler built without arguments uses the Looper of the constructing thread, so runnables
     * posted to it run on that thread.
     */
    private Handler handler;

    /**
     * True while image downloads are in progress. The loader thread reads it in a polling loop and
     * onPageFinished reads it on the UI thread, so volatile is needed for both to see updates.
     */
    private volatile boolean mWaitDownload;

    /**
     * Needs a non-null data string that holds a full HTML page. Otherwise showPage returns null
     * and nothing is ever loaded into the view.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public WebAppClient(final SwissContests context, final String page, final String title,
            final String data) {
        super(context);

        activity = context;
        this.title = title;
        mDataPage = data;
        if (LOG) {
            Log.i("IDMOBILE", "WebAppClient.new: title: " + title);
        }

        WebSettings webSetting = getSettings();
        webSetting.setJavaScriptEnabled(true);

        setBackgroundColor(Color.WHITE);

        setVerticalScrollbarOverlay(true);

        // setMixedContentMode only exists from API 21. On older versions the WebView's default
        // mixed-content handling stays in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (LOG) {
                Log.i("IDMOBILE", "WebAppClient.new: setting MIXED_CONTENT_COMPATIBILITY_MODE");
            }
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // this handler will be used to do thread safe work on the ui thread
        handler = new Handler();

        Thread backgroundThread = new Thread() {

            @Override
            public void run() {
                if (LOG) {
                    Log.d("IDMOBILE", "WebAppClient.Thread t.run: title: " + title);
                }
                // Built off the UI thread because checkImages may have to deal with the page's
                // images first.
                final String html = showPage(context, page, title, data);
                if (html != null) {
                    // wait downloading images before showing
                    while (mWaitDownload) {
                        try {
                            Thread.sleep(200);
                        } catch (Exception ex) {
                            // do nothing
                        }
                    }

                    final WebViewClient webViewClient = new WebViewClient() {
                        // Returns true for every URL, so the WebView never navigates by itself.
                        // Only the first matching "mogo:" branch acts, and any other link is
                        // swallowed.
                        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                            if (LOG) {
                                Log.e("IDMOBILE",
                                        "WebAppClient.shouldOverrideUrlLoading: url=" + url);
                            }
                            if (url.contains("mogo:extlink:")) {
                                // Drops the first 13 characters, which is the length of
                                // "mogo:extlink:". The rest is handed to the activity as the URL
                                // to open.
                                String nurl = url.substring(13);

                                if (LOG) {
                                    Log.e("IDMOBILE",
                                            "WebAppClient.shouldOverrideUrlLoading: mogo:extlink detected nurl="
                                                    + nurl);
                                }

                                SwissContests.getInstance().exitAndOpenUrl(nurl);

                            } else if (url.contains("mogo:down")
                                    || url.contains("mogo:flat")) {
                                // Splitting "mogo:down:home" on ":" gives "home" in vals[2], the
                                // page to show. The flat flag is true only for mogo:flat links.
                                String[] vals = url.split(":");

                                if (LOG) {
                                    Log.e("IDMOBILE",
                                            "WebAppClient.shouldOverrideUrlLoading: starting page, "
                                                    + vals[2]);
                                }

                                // check if the page we are coming from has a
                                // _mogoPageStop to be called, otherwise, just ignore

                                if (html.contains("_mogoPageStop()")) {
                                    if (LOG) {
                                        Log.e("IDMOBILE",
                                                "WebAppClient.shouldOverrideUrlLoading: _mogoPageStop");
                                    }
                                    loadUrl("javascript:_mogoPageStop()");
                                }


                                SwissContests.getInstance().showView(vals[2], title,
                                        url.contains("mogo:flat"));

                            } else if (url.contains("mogo:pickphone")) {
                                // nothing to do, the link is only consumed
                            } else if (url.contains("mogo:privacypolicy")) {
                                // Request code 13380 identifies this launch when the activity's
                                // result comes back.
                                Intent intent = new Intent(SwissContests.getInstance(),
                                        PrivacyActivity.class);
                                SwissContests.getInstance().startActivityForResult(intent,
                                        13380);
                            } else if (url.contains("mogo:alert")) {

                                // Expects "mogo:alert:<title>:<message>" with both parts
                                // URL-encoded, so they can contain encoded colons without breaking
                                // the split.
                                String[] vals = url.split(":");
                                AlertDialog alertDialog = new AlertDialog.Builder(
                                        SwissContests.getInstance())
                                        .setTitle(AppUtils.URLDecode(vals[2]))
                                        .setMessage(AppUtils.URLDecode(vals[3]))
                                        .setPositiveButton("OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,
                                                            final int which) {
                                                    }
                                                }).create();
                                alertDialog.show();
                            } else if (url.contains("mogo:realsmsconc")) {
                                try {

                                    String[] vals = url.split(":");

                                    // For "mogo:realsmsconc:42|939|Vote%20A|1.00" this gives id
                                    // "42", number "939", text "Vote A" after decoding, and price
                                    // "1.00". The price is only logged. Missing fields throw
                                    // inside the try and end up in the error dialog.
                                    String[] cncSms = vals[2].split("\\|");

                                    String idCNC = cncSms[0];
                                    String noCNC = cncSms[1];
                                    String txtCNC = AppUtils.URLDecode(cncSms[2]);
                                    String price = cncSms[3];

                                    if (LOG) {
                                        Log.d("IDMOBILE",
                                                "WebAppClient.shouldOverrideUrlLoading: realsmsconc, idCNC="
                                                        + idCNC + " noCNC=" + noCNC + " price="
                                                        + price + " txtCNC=" + txtCNC);
                                    }

                                    // Stored before the compose screen opens, so the activity
                                    // knows which contest the participation belongs to.
                                    SwissContests.getInstance().setParticipationContestId(idCNC);

                                    composeSms(noCNC, txtCNC);
                                } catch (Exception ex) {
                                    if (LOG) {
                                        Log.e("IDMOBILE",
                                                "WebAppClient.shouldOverrideUrlLoading: error sending sms "
                                                        + ex.getMessage());
                                    }
                                    SwissContests.getInstance().showErrorMessage(
                                            getResources().getString(R.string.ERROR),
                                            getResources().getString(R.string.ERROR_SEND_SMS) + ":"
                                                    + ex.getMessage());
                                }
                            } else if (url.contains("mogo:sharecontest")) {
                                String[] vals = url.split(":");

                                String idCnc = vals[2];

                                if (LOG) {
                                    Log.e("IDMOBILE",
                                            "WebAppClient.shouldOverrideUrlLoading: mogo:sharecontest, idCNC="
                                                    + idCnc + " title: " + title);
                                }

                                // The contest id from vals[2] is appended to a fixed selection
                                // URL.
                                String url2Share = "https://www.sample-site.example/Concours/Selection/cnc=" + idCnc;
                                String sharedTitle = title;
                                // Falls back to a generic share text when the view was created
                                // without a title.
                                if (sharedTitle == null || sharedTitle.isEmpty()) {
                                    sharedTitle = getContext().getString(R.string.share_contest);
                                }

                                String facebookAppId = getContext().getString(R.string.facebook_app_id);

                                Sharer sharer = new Sharer();
                                sharer.share(SwissContests.getInstance(),
                                        null,
                                        url2Share,
                                        sharedTitle,
                                        null,
                                        facebookAppId);
                            }

                            return true;
                        }

                        @Override
                        public void onPageFinished(final WebView view, final String url) {
                            // Any finish event while downloads are flagged is dropped, so the
                            // ready notification and the JavaScript hooks only run for loads that
                            // finish after the flag is cleared.
                            if (mWaitDownload) {
                                // ignore a new call if we are still waiting download
                                return;
                            }

                            // Tells the activity first, then runs the page hooks.
                            SwissContests.getInstance().notifyWebPageReady(page);

                            callJS();
                        }
                    };

                    // set the client and load the page on the ui thread
                    handler.post(new Runnable() {
                        public void run() {
                            setWebViewClient(webViewClient);
                            loadDataWithBaseURL(WebAppLoader.MAIN_URL, html,
                                    "text/html", "UTF-8", null);
                        }
                    });
                }
            }

        };

        backgroundThread.start();

        if (LOG) {
            Log.e("IDMOBILE", "WebAppClient.shouldOverrideUrlLoading: isDrawingCacheEnabled="
                    + isDrawingCacheEnabled());
        }
    }

    /**
     * Clears the page data before the WebView is torn down, so a late callJS call finds nothing to
     * run.
     */
    @Override
    public void destroy() {
        mDataPage = null;
        super.destroy();
    }

    public void setPhone(final String str) {
        // The argument is pasted into the script as it is, so callers must pass a valid JavaScript
        // expression, for example a quoted string literal.
        loadUrl("javascript:setPhone(" + str + ")");
    }

    public void setOrientationChanged(final String str) {
        // Same raw insertion as setPhone. A value such as "90" becomes _mogoPageRotate(90).
        loadUrl("javascript:_mogoPageRotate(" + str + ")");
    }

    /**
     * Returns null when data is null, when it contains no "</html>", or when any step throws. One
     * such throw is a trailer with fewer than three fields, which fails on dt[2].
     */
    private String showPage(final Context ctx, final String page, final String title, final String data) {

        if (LOG) {
            Log.d("IDMOBILE", "WebAppClient.showPage: title: " + title);
        }
        try {

            if (data == null) {
                if (LOG) {
                    Log.e("IDMOBILE",
                            "WebAppClient.showPage: data is null, doing nothing");
                }
                return null;
            }
            // Everything before the first "</html>" is the page itself, and the text after it is a
            // trailer.
            int idx = data.indexOf("</html>");
            if (idx == -1) {
                if (LOG) {
                    Log.i("IDMOBILE",
                            "WebAppClient.showPage: get page from cache, doing nothing");
                }
                return null;
            }

            // Skips the 7 characters of "</html>" and splits the trailer on "§". For
            // "<p>x</p></html>a§b§c", dd is "<p>x</p>" and dt[2] is "c". The closing tag itself is
            // not kept in dd.
            String[] dt = data.substring(idx + 7).split("§");
            String dd = data.substring(0, idx);

            // The view is passed as the cache listener so download state can reach mWaitDownload.
            // After the image check, the session placeholder is replaced with the loader's current
            // session string.
            String html = ImagesCache.getInstance().checkImages(dt[2], dd, this).replace(
                    "**sessname=sessid**", WebAppLoader.getSessionString());

            return html;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private void composeSms(final String no, final String sms) {
        if (LOG) {
            Log.i("IDMOBILE", "WebAppClient.composeSms: text=" + sms);
        }

        // ACTION_SENDTO with an smsto: URI opens a compose screen with the number and the sms_body
        // text filled in. It does not send the message itself.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse("smsto:" + no));
        sendIntent.putExtra("sms_body", sms);

        // code to check if there is an activity to resolve our intent
        if (sendIntent.resolveActivity(activity.getPackageManager()) == null) {
            if (LOG) {
                Log.e("IDMOBILE",
                        "WebAppClient.composeSms: no activity resolved");
            }
            SwissContests.getInstance().showErrorMessage(
                    getResources().getString(R.string.ERROR),
                    getResources().getString(R.string.ERROR_SEND_SMS) + ": "
                            + "no messaging app available");

            return;
        }

        if (LOG) {
            Log.d("IDMOBILE",
                    "WebAppClient.composeSms: starting sms compose activity");
        }
        activity.startActivity(sendIntent);
        // Called right after the compose screen is launched, so it marks the participation as
        // started, not confirmed as sent.
        SwissContests.getInstance().participateSuccess();
    }

    private void callJS() {
        // The check looks for the hook names in the raw data, and only hooks the page mentions are
        // called. Rotation passes the activity's current orientation in degrees.
        if (mDataPage != null && mDataPage.contains("_mogoPageReady()")) {
            if (LOG) {
                Log.e("IDMOBILE",
                        "WebAppClient.shouldOverrideUrlLoading: _mogoPageReady called");
            }
            loadUrl("javascript:_mogoPageReady()");
        }
        if (mDataPage != null && mDataPage.contains("_mogoPageRotate")) {
            if (LOG) {
                Log.e("IDMOBILE",
                        "WebAppClient.shouldOverrideUrlLoading: _mogoPageRotatel called");
            }

            loadUrl("javascript:_mogoPageRotate("
                    + SwissContests.getInstance().getCurrentOrientationDeg()
                    + ")");
        }
    }

    /**
     * Calls the page's JS functions only if the web page becomes visible
     * 
     * @param visibility true if the web view becomes visible
     */
    public void showWebPage(final boolean visibility) {
        // A hidden view gets no JavaScript calls. A view that becomes visible reruns the hooks
        // even if they already ran on page load.
        if (visibility) {
            callJS();

            // explicitly set the focus to the current page
            requestFocus();
        }
    }

    /**
     * Flag writes are synchronized, and the background loop above reads the volatile flag without
     * locking.
     */
    @Override
    public synchronized void notifyFinished() {
        mWaitDownload = false;
    }

    /**
     * Set to true so that the loader thread keeps waiting and onPageFinished ignores early finish
     * events until notifyFinished clears it.
     */
    @Override
    public synchronized void notifyDownloadInProgress() {
        mWaitDownload = true;
    }

}
