/*
 * Gathers static helpers for app and device information, store links, sharing and threading. The
 * integer store codes drive getRateUrl, getDeveloperPageUrl, getStoreName and getStoreStringResId.
 * Both getAppIntent overloads append an app id to getRateUrl's prefix and wrap the result in a
 * view intent. A device is matched against the fixed hash list by hashing its ANDROID_ID and
 * upper-casing the result, so the list entries must stay in that upper-case form. The sharing
 * helpers query the package manager for plain-text send activities and build explicit or chooser
 * intents from the matches.
 */
package com.ixdalio.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;

import com.ixdalio.android.analytics.Analytics;
import com.ixdalio.contests.R;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

public class AppUtil {
    
    /**
     * Fixed to Locale.US so digits and separators stay ASCII whatever the device locale is.
     */
    public static final SimpleDateFormat DATE_HOUR_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Store codes accepted by the switch-based helpers below. No constant uses 5 to 8, and any
     * unlisted value falls to each switch's default.
     */
    public static final int GOOGLE_STORE = 0;
    public static final int AMAZON_STORE = 1;
    public static final int SAMSUNG_STORE = 2;
    public static final int XIAOMI_STORE = 3;
    public static final int HUAWEI_STORE = 4;
    public static final int IDMOBILE_STORE = 9;
    
    /**
     * Keywords that getStoreName returns for each store code.
     */
    public static final String GOOGLE_STORE_KEYWORD = "google";
    public static final String AMAZON_STORE_KEYWORD = "amazon";
    public static final String SAMSUNG_STORE_KEYWORD = "samsung";
    public static final String HUAWEI_STORE_KEYWORD = "huawei";
    public static final String IDMOBILE_STORE_KEYWORD = "idmobile";
    public static final String XIAOMI_STORE_KEYWORD = AMAZON_STORE_KEYWORD;

    /**
     * The per-device ANDROID_ID from secure settings, returned as the platform gives it.
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Passes the ANDROID_ID through MdUtil.md5 and upper-cases the result with Locale.US. This is
     * the exact form isIdmobileDevice compares against getTestDeviceIds.
     */
    public static String getAndroidDeviceIdFromAndroidId(Context context) {
        return MdUtil.md5(getAndroidId(context)).toUpperCase(Locale.US);
    }

    /**
     * Returns the version code as a decimal string. It gives "-" if the package info comes back
     * null and "" if the package lookup throws.
     */
    public static final String getVersionCode(Context context) {
        String sVersionCode = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sVersionCode = pInfo != null ? String.valueOf(pInfo.versionCode) : "-";
        } catch (PackageManager.NameNotFoundException nnfe) {

        }
        return sVersionCode;
    }

    /**
     * Returns the versionName field, or "" after printing the stack trace when the package cannot
     * be found.
     */
    public static final String getVersionName(Context context) {
        String sVersionName = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sVersionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return sVersionName;
    }

    /**
     * Builds a browsable view intent. NEW_TASK lets it start from a non-activity context, and
     * setFlags replaces any existing flags rather than adding to them.
     */
    public static Intent getUrlIntent(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent getAppIntent(int store, String appId) {
        String url = getRateUrl(store) + appId;
        if (store == SAMSUNG_STORE) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setData(Uri.parse(url));
            return intent;
        } else {
            return getUrlIntent(url);
        }
    }

    /**
     * Returns a URL prefix that expects the app id to be appended. An unknown code is logged and
     * falls back to the same web prefix as IDMOBILE_STORE, so the result is never null.
     */
    public static String getRateUrl(int store) {
        switch (store) {
        case GOOGLE_STORE:
            return "market://details?id=";
        case AMAZON_STORE:
            return "amzn://apps/android?p=";
        case SAMSUNG_STORE:
            return "http://www.samsungapps.com/appquery/appDetail.as?appId=";
        case XIAOMI_STORE:
            return "xiaomi://details?id=";
        case HUAWEI_STORE:
            return "appmarket://details?id=";
        case IDMOBILE_STORE:
            return "https://play.google.com/store/apps/details?id=";
        default:
            Log.e("IDMOBILE", "AppUtil.getRateUrl: unknown store " + store);
            return "https://play.google.com/store/apps/details?id=";
        }
    }

    /**
     * Unlike getRateUrl, this can return null. HUAWEI_STORE returns null, and so does any unlisted
     * code, XIAOMI_STORE included, after an error log.
     */
    public static String getDeveloperPageUrl(int store) {
        switch (store) {
        case GOOGLE_STORE:
            return "https://play.google.com/store/apps/developer?id=ID+Mobile+SA";
        case AMAZON_STORE:
            return "http://www.amazon.com/s/ref=bl_sr_mobile-apps?_encoding=UTF8&field-brandtextbin=ID%20Mobile%20SA&node=2350149011";
        case HUAWEI_STORE:
            return null;
        case SAMSUNG_STORE:
            return "samsungapps://SellerDetail/cff0m1zaek";
        case IDMOBILE_STORE:
            return "http://idmobile.ch/";
        default:
            Log.e("IDMOBILE", "AppUtil.getDeveloperPageUrl: unknown store " + store);
            return null;
        }
    }

    /**
     * Checks the runtime grant for the calling process or this one, not the manifest declaration;
     * hasManifestPermission covers the manifest.
     */
    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Updates the application context first, then this one, so both sets of resources use the
     * language. The identity check stops the recursion once the context is its own application
     * context.
     */
    public static void setLocale(Context context, String languageCode) {
        if (context.getApplicationContext() != null && context.getApplicationContext() != context)
            setLocale(context.getApplicationContext(), languageCode);

        // Copies the current configuration so the live one is not edited in place. Only a language
        // is set, with no country. Locale.setDefault also changes the process-wide default locale.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    /**
     * Reads the ro.serialno system property through reflection on the hidden SystemProperties
     * class. Its get method is static, so the first invoke argument is ignored. Any failure is
     * logged and null is returned.
     */
    public static String getSerial() {
        String serial = null;

        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serial = (String) get.invoke(c, "ro.serialno");
        } catch (Exception e) {
            Log.e("IDMOBILE", "AppUtil.getSerial: ClassNotFoundException reading serial", e);
        }

        return serial;

    }

    /**
     * Returns a new array on each call, so a caller may change it without affecting later calls.
     */
    public static String[] getTestDeviceIds() {
        // upper-case MD5 hashes of the ANDROID_ID of test devices
        String[] ids = new String[] { "87E5039A9FE6C817D7EC798F1172DE9D",
                "AB413EC15D3B5D34A14B6E10A986FEE3",
                "A10216D93B033C23A41E3D5792771860",
                "D2EC12370316B2F954443651B74435A9",
                "B302AC492381CFAEC1D8C1255A96CB5D",
                "F04EF20272BB2893D4B058E36276AEE5",
                "1049B17A6D8F60E73E2429D970538D2E",
                "C7AC1D8555E417346332FBA44DFD8280",
                "6E741685E004C73FF57C7BEB3684D88F",
                "EC576E2D598330CA6D8971AED2C36489",
                "A3B88BE8B5B1463A73CBE2B76E964588",
                "33F735C34DEE39721F43934045DB26AE",
                "71EBA24F83BB1C233B5DE10982B6543C",
                "AB7C4BE5CD6772E33636FA6ECEBBA988",
                "44AFFEC48A8E67C202C513F1F98C12CF",
                "6935ADEBE4786C22A8D8BF8B1E3AFA5E",
                "3F1E35456A3DCCE8754AA361F6680678",
                "204EB57C5160DE6887ADFC40A76E610C",
                "2D8825A3237233292B69F94FF71E8041",
                "0C99F8A3BE8F4B34DBA339AD0BED9F36",
                "3C80A0361A93D4B8185521E992034A27",
                "40CEB117BFF6BA1F926594EE59169106",
                "CBBA267E16BCD75770D46FE3E40AF398",
                "397DF32244BF05BFAAD3558C0C1E0525",
                "CEED9A2F08399AEE3A0CD3E56D28CF57",
                "EBED52E0DC60B6417301AB866439DD5D",
                "B2AC660953C7F0E28D32D93D491BD24F",
                "B65EC77BF3C64E3B14E0BA811AE29BC6",
                "700979B2F3B934B7F5D216059077D279",
                "7064E1EC4A96EF390E00F7A6DC6B0FD6",
                "C8F0E775AD946600A672581163FB84D1",
                "C163CE0194A2FA68284D25B9A58724A8" };
        return ids;
    }

    /**
     * Walks the parsed AndroidManifest.xml token by token. It returns the first minSdkVersion
     * attribute found on a uses-sdk tag, parsed as an int. It returns 0 when no such attribute
     * exists or parsing throws an XML or IO error. The finally block closes the parser on every
     * path, the early return included.
     */
    public static final int getMinSdkVersion(Context context) {

        int minSdkVersion = 0;
        XmlResourceParser xpp = null;
        try {
            xpp = context.getAssets().openXmlResourceParser("AndroidManifest.xml");
            while (xpp.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if (xpp.getEventType() == XmlResourceParser.START_TAG) {
                    if ("uses-sdk".equals(xpp.getName())) {
                        for (int i = 0; i < xpp.getAttributeCount(); i++) {
                            if (xpp.getAttributeName(i).equals("minSdkVersion")) {
                                String sdk = xpp.getAttributeValue(i);
                                return Integer.parseInt(sdk);
                            }
                        }
                    }
                }
                // Advancing at the end of the loop body is what moves the scan forward; without it
                // the loop would test the same token forever.
                xpp.nextToken();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (xpp != null)
                xpp.close();
        }

        return minSdkVersion;
    }

    /**
     * Scans the hashed ids one by one. A miss logs the device's hash at verbose level before
     * returning false.
     */
    public static boolean isIdmobileDevice(Context context) {
        String deviceId = AppUtil.getAndroidDeviceIdFromAndroidId(context);
        String[] testDevices = getTestDeviceIds();
        for (int i = 0; i < testDevices.length; i++) {
            if (testDevices[i].equals(deviceId)) {
                return true;
            }
        }
        Log.v("IDMOBILE", "AppUtil.isIdmobileDevice: deviceId=" + deviceId);
        return false;
    }

    /**
     * Exécuter une opération du thread UI depuis un autre thread
     * 
     * @param runnable
     *            : l'opération à faire
     */
    public static void runOnUiThread(final Runnable runnable) {

        // doInBackground runs on a worker thread and only publishes progress. onProgressUpdate is
        // delivered on the main thread, which is where the runnable runs. The task's result is
        // ignored.
        new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... values) {
                publishProgress();
                return null;
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                runnable.run();
            }
        }.execute();

    }

    /**
     * True when the package manager knows the package; a NameNotFoundException yields false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        boolean installed = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            if (info != null) {
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        return installed;
    }

    /**
     * Queries each package in turn for activities that handle the action with type text/plain,
     * appending matches in package order. An empty array gives an empty list, and a repeated
     * package name adds its matches twice.
     */
    public static List<ResolveInfo> queryIntentActivities(Context context, String action, String[] packageNamesArray) {
        List<ResolveInfo> activityList = new ArrayList<ResolveInfo>();
        for (int i = 0; i < packageNamesArray.length; i++) {

            final List<ResolveInfo> matchList = context.getPackageManager().queryIntentActivities(new Intent(action).setType("text/plain").setPackage(packageNamesArray[i]), 0);

            if (!matchList.isEmpty()) {
                for (ResolveInfo resolveInfo : matchList) {
                    activityList.add(resolveInfo);
                }
            }

        }
        return activityList;
    }

    /**
     * Builds one explicit send intent for each plain-text send activity whose class name
     * (activityInfo.name) appears in packages. Nothing is started when none match.
     */
    public static void shareWithActivities(Activity activity, List<String> packages, String dialogTitle, String contentExtra, int code) {
        Log.d("IDMOBILE", "AppUtil.shareWithActivities: dialogTitle=" + dialogTitle + " contentExtra=" + contentExtra + " packages=" + packages + " code="
                + code);

        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("text/plain");
        List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                Log.d("IDMOBILE", "AppUtil.shareWithActivities: info.activityInfo.name=" + info.activityInfo.name);
                if (packages.contains(info.activityInfo.name)) {
                    Log.d("IDMOBILE", "AppUtil.shareWithActivities: found in packages");
                    Intent targetedShare = new Intent(Intent.ACTION_SEND);
                    targetedShare.setType("text/plain");
                    targetedShare.putExtra(Intent.EXTRA_TEXT, contentExtra);
                    targetedShare.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    targetedShareIntents.add(targetedShare);
                }
            }
            Log.d("IDMOBILE", "AppUtil.shareWithActivities: targetedShareIntents.size()=" + targetedShareIntents.size());
            if (targetedShareIntents.size() > 0) {
                // new intent to show dialog
                Intent chooser = Intent.createChooser(targetedShareIntents.remove(0), dialogTitle);
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
                activity.startActivityForResult(chooser, code);
            }
        }
    }

    /**
     * Looks for an exact match among the permissions the app declares in its manifest, which says
     * nothing about runtime grants. Any exception, a failed lookup included, is logged and yields
     * false.
     */
    public static boolean hasManifestPermission(Context context, String permission) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String p : info.requestedPermissions) {
                    if (Analytics.LOG)
                        Log.d("IDMOBILE", "p=" + p);
                    if (p.equals(permission)) {
                        if (Analytics.LOG)
                            Log.d("IDMOBILE", permission + " in manifest");
                        return true;
                    }
                }
            }

        } catch (Exception e) {
            Log.e("IDMOBILE", "" + e, e);
        }
        if (Analytics.LOG)
            Log.d("IDMOBILE", permission + " not in manifest");
        return false;
    }
    
    
    /**
     * Maps a store code to its keyword. An unlisted code yields "undefined", so the initial value
     * is always overwritten.
     */
    public static String getStoreName(int store) {
        String storeName = AMAZON_STORE_KEYWORD;
        switch (store) {
        case AppUtil.AMAZON_STORE:
            storeName = AMAZON_STORE_KEYWORD;
            break;

        case AppUtil.GOOGLE_STORE:
            storeName = GOOGLE_STORE_KEYWORD;
            break;

        case AppUtil.SAMSUNG_STORE:
            storeName = SAMSUNG_STORE_KEYWORD;
            break;
            
        case AppUtil.HUAWEI_STORE:
            storeName = HUAWEI_STORE_KEYWORD;
            break;
            
        case AppUtil.IDMOBILE_STORE:
            storeName = IDMOBILE_STORE_KEYWORD;
            break;
            
        case AppUtil.XIAOMI_STORE:
            storeName = XIAOMI_STORE_KEYWORD;
            break;

        default:
            storeName = "undefined";
            break;
        }
        
        return storeName;
    }

    /**
     * Maps a store code to its label string resource. An unlisted code returns 0, which is not a
     * valid resource id, so callers should check before resolving it.
     */
    public static int getStoreStringResId(int store) {
        
        int storeString = 0;
        switch (store) {
        case AppUtil.AMAZON_STORE:
            storeString = R.string.amazon_store;
            break;
            
        case AppUtil.GOOGLE_STORE:
            storeString = R.string.google_store;
            break;
            
        case AppUtil.SAMSUNG_STORE:
            storeString = R.string.samsung_store;
            break;
            
        case AppUtil.HUAWEI_STORE:
            storeString = R.string.huawei_store;
            break;
            
        case AppUtil.IDMOBILE_STORE:
            storeString = R.string.idmobile_store;
            break;

        case AppUtil.XIAOMI_STORE:
            storeString = R.string.xiaomi_store;
            break;

        default:
            break;
        }
        
        return storeString;
    }

    public static Intent getAppIntent(int store, String appId, String androidKey) {
        String url = getRateUrl(store) + appId + "&utm_source=" + androidKey;
        if (store == SAMSUNG_STORE) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setData(Uri.parse(url));
            return intent;
        } else {
            return getUrlIntent(url);
        }
    }

    /**
     * Lower-cases Build.MANUFACTURER with Locale.ROOT so the match does not depend on
     * locale-specific case rules, then looks for the keyword anywhere in the string.
     */
    public static boolean isDeviceHuaweiManufacturer() {
        return Build.MANUFACTURER.toLowerCase(Locale.ROOT).contains("huawei");
    }
}
