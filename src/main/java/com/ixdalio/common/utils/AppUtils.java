package com.ixdalio.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.ixdalio.android.util.AppUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.UUID;

/**
 * Application-wide helper of the web app: device ids, version, connection state, and the page
 * files kept in the files dir.
 */
public class AppUtils {

    private static Context mContext;
    private static AppUtils mInstance;

    private int mVersionCode;

    public static void setContext(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Null until setContext or getInstance(Context) gave a context, and again after clean.
     */
    public static synchronized AppUtils getInstance() {
        if (mInstance == null && mContext != null) {
            mInstance = new AppUtils();
        }
        return mInstance;
    }

    public static AppUtils getInstance(Context context) {
        if (mContext == null) {
            setContext(context);
        }
        return getInstance();
    }

    public static synchronized void clean() {
        mInstance = null;
        mContext = null;
    }

    /**
     * Writes bytes to the file name in the files dir, replacing it.
     */
    public static void saveFile(String name, byte[] bytes) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(mContext.getFilesDir(), name));
            out.write(bytes);
        } catch (IOException e) {
            Log.e("IDMOBILE", "AppUtils.saveFile: " + name, e);
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The text of a file written by saveFile, or null when there is none.
     */
    public static String readFile(String name) {
        File file = new File(mContext.getFilesDir(), name);
        if (!file.isFile()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                return new String(readBytes(in), "UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    public static String URLDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    public void readVersionCode(String packageName) {
        try {
            mVersionCode = mContext.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            mVersionCode = 0;
        }
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    /**
     * The device's id for the server: its ANDROID_ID, or this install's UID where it has none.
     */
    public String getSimSerialNumber() {
        String id = AppUtil.getAndroidId(mContext);
        return id != null && id.length() > 0 ? id : getUID();
    }

    /**
     * A random id made on first use and kept for this install.
     */
    public synchronized String getUID() {
        SharedPreferences prefs = mContext.getSharedPreferences("appUtils", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString("uid", uid).commit();
        }
        return uid;
    }

    public boolean checkForValidConnection() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
