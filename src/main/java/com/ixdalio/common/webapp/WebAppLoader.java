package com.ixdalio.common.webapp;

import com.ixdalio.android.util.MdUtil;
import com.ixdalio.common.utils.AppUtils;
import com.ixdalio.common.utils.HttpManager;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Talks to the web-app server: login, pages and plain URLs. Each request runs on its own thread
 * and its answer, or the exception that ended it, comes back through postProcess with the reqId,
 * id and title it was asked with.
 */
public class WebAppLoader {

    public interface IMogoWebappHttpLoader {
        void postProcess(int reqId, Exception e, String id, String title, String result);

        /**
         * 1 when a request starts, 0 when its answer or its failure is in.
         */
        void notifyLoadingStatus(int status);
    }

    public static String MAIN_URL = "";

    private static String mSessionName;
    private static String mSessionId;
    /**
     * Pages loaded or confirmed by the server in this run.
     */
    private static final Set<String> mLoadedPages = Collections.synchronizedSet(new HashSet<String>());

    private final IMogoWebappHttpLoader mListener;

    public WebAppLoader(IMogoWebappHttpLoader listener) {
        mListener = listener;
    }

    public static void setWebAppURL(String url) {
        MAIN_URL = url;
    }

    public static void setSession(String name, String id) {
        mSessionName = name;
        mSessionId = id;
    }

    public static String getSessionString() {
        return mSessionName + "=" + mSessionId;
    }

    public static boolean checkExists(String id) {
        return mLoadedPages.contains(id) && getCachePage(id) != null;
    }

    public static String getCachePage(String id) {
        return AppUtils.readFile(id);
    }

    public static void clean() {
        mSessionName = null;
        mSessionId = null;
        mLoadedPages.clear();
    }

    public void doLogin(int reqId) {
        AppUtils utils = AppUtils.getInstance();
        request(reqId, null, null, MAIN_URL + "cmd-login.php", "deviceid=" + encode(utils.getSimSerialNumber())
                + "&uid=" + encode(utils.getUID()) + "&vc=" + utils.getVersionCode());
    }

    /**
     * Sends the MD5 of the cached copy of the page, if any, so that the server can answer that it is
     * still current instead of sending the page again.
     */
    public void loadPage(int reqId, String id, String title) {
        String cached = getCachePage(id);
        request(reqId, id, title, MAIN_URL + "cmd-page.php", "page=" + encode(id) + "&md5="
                + (cached == null ? "" : MdUtil.md5(cached)) + "&" + getSessionString());
    }

    public void fetchUrl(int reqId, String url) {
        request(reqId, null, null, url, null);
    }

    private void request(final int reqId, final String id, final String title, final String url, final String params) {
        mListener.notifyLoadingStatus(1);
        new Thread("WebAppLoader-" + reqId) {
            @Override
            public void run() {
                String result;
                try {
                    InputStream in = HttpManager.request(url, params, System.getProperty("http.agent"));
                    try {
                        result = new String(AppUtils.readBytes(in), "UTF-8");
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    mListener.notifyLoadingStatus(0);
                    mListener.postProcess(reqId, e, id, title, null);
                    return;
                }
                mListener.notifyLoadingStatus(0);
                mListener.postProcess(reqId, null, id, title, result);
                if (id != null) {
                    mLoadedPages.add(id);
                }
            }
        }.start();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }
}
