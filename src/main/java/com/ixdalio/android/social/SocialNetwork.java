/*
 * Lists the share targets, each pairing an app package with the activity that receives shared
 * content, and builds each network's web share page for use without the app. isInstalled asks
 * AppUtil whether the package is present, getComponentName gives an explicit target, and
 * getShareUrl assembles the page URL, passing every argument through encode.
 */
package com.ixdalio.android.social;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;

import com.ixdalio.android.util.AppUtil;

/**
 * The networks that Sharer knows: each one's app (package and share activity) and its web share
 * page, if it has one.
 */
public enum SocialNetwork {
    FACEBOOK("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias"),
    SMS("com.google.android.apps.messaging", "com.google.android.apps.messaging.ui.conversationlist.ShareIntentActivity"),
    PINTEREST("com.pinterest", "com.pinterest.activity.create.PinItActivity"),
    LINKEDIN("com.linkedin.android", "com.linkedin.android.publishing.sharing.LinkedInDeepLinkActivity"),
    XING("com.xing.android", "com.xing.android.share.presentation.ui.ShareActivity"),
    QZONE("com.qzone", "com.qzonex.module.operation.ui.QZonePublishMoodActivity");

    private final String packageName;
    private final String activityName;

    SocialNetwork(String packageName, String activityName) {
        this.packageName = packageName;
        this.activityName = activityName;
    }

    public boolean isInstalled(Context context) {
        return AppUtil.isAppInstalled(context, packageName);
    }

    /**
     * Builds the name from the two constructor strings without checking the device; isInstalled
     * answers whether the package is there.
     */
    public ComponentName getComponentName() {
        return new ComponentName(packageName, activityName);
    }

    /**
     * The network's web page that shares url; null values are left out, and SMS has no such page.
     */
    public String getShareUrl(String url, String title, String text, String imageUrl, String facebookAppId) {
        // SMS falls to default and gets null. Each case reads only the arguments it needs:
        // LINKEDIN and XING read url alone, so a title or image passed to them is dropped.
        switch (this) {
        case FACEBOOK:
            // A null facebookAppId still sends the parameter, empty, as
            // "app_id=&display=page&href=...".
            return "https://www.facebook.com/dialog/share?app_id=" + encode(facebookAppId) + "&display=page&href="
                    + encode(url);
        case PINTEREST:
            return "https://www.pinterest.com/pin/create/button/?url=" + encode(url) + "&media=" + encode(imageUrl)
                    + "&description=" + encode(text);
        case LINKEDIN:
            return "https://www.linkedin.com/sharing/share-offsite/?url=" + encode(url);
        case XING:
            return "https://www.xing.com/spi/shares/new?url=" + encode(url);
        case QZONE:
            return "https://sns.qzone.qq.com/cgi-bin/qzshare/cgi_qzshare_onekey?url=" + encode(url) + "&title="
                    + encode(title) + "&summary=" + encode(text) + "&pics=" + encode(imageUrl);
        default:
            return null;
        }
    }

    private static String encode(String value) {
        // Null becomes an empty string, because concatenation would otherwise put the text "null"
        // into the query.
        return value == null ? "" : Uri.encode(value);
    }
}
