package com.ixdalio.common.webapp;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.ixdalio.android.util.MdUtil;
import com.ixdalio.common.utils.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the images of the web pages in the app's cache dir, one file per image URL.
 */
public class ImagesCache {

    public interface IImagesCacheNotify {
        void notifyFinished();

        void notifyDownloadInProgress();
    }

    private static ImagesCache mInstance;

    private final File mDir;

    private ImagesCache(Context context) {
        mDir = new File(context.getCacheDir(), "webapp-images");
    }

    public static void initInstance(Context context) {
        mInstance = new ImagesCache(context);
    }

    public static ImagesCache getInstance() {
        return mInstance;
    }

    /**
     * Deletes the cached images, so that the next run fetches them again.
     */
    public void clear() {
        File[] files = mDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * list holds the page's image URLs separated by '|'. Returns html with each of them pointing
     * at its cached file. When some are not cached yet, notify hears notifyDownloadInProgress
     * before this returns and notifyFinished once they are all fetched.
     */
    public String checkImages(String list, String html, final IImagesCacheNotify notify) {
        final List<String> missing = new ArrayList<String>();
        for (String url : list.trim().split("\\|")) {
            if (url.length() == 0) {
                continue;
            }
            File file = getFile(url);
            if (!file.exists()) {
                missing.add(url);
            }
            html = html.replace(url, Uri.fromFile(file).toString());
        }
        if (!missing.isEmpty()) {
            notify.notifyDownloadInProgress();
            new Thread("ImagesCache") {
                @Override
                public void run() {
                    for (String url : missing) {
                        download(url, getFile(url));
                    }
                    notify.notifyFinished();
                }
            }.start();
        }
        return html;
    }

    private File getFile(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return new File(mDir, MdUtil.md5(url) + (dot == -1 ? "" : name.substring(dot)));
    }

    private void download(String url, File file) {
        mDir.mkdirs();
        File tmp = new File(mDir, file.getName() + ".part");
        try {
            InputStream in = new URL(url).openStream();
            byte[] bytes;
            try {
                bytes = AppUtils.readBytes(in);
            } finally {
                in.close();
            }
            OutputStream out = new FileOutputStream(tmp);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            tmp.renameTo(file);
        } catch (Exception e) {
            Log.e("IDMOBILE", "ImagesCache.download: " + url, e);
            tmp.delete();
        }
    }
}
