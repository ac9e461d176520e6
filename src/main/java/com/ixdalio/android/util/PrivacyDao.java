/*
 * Keeps one boolean in the private "privacy" preferences file; a missing value reads as not
 * accepted.
 */
package com.ixdalio.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the user's answer to the privacy policy.
 */
public class PrivacyDao {

    private static final String PREFS_NAME = "privacy";
    private static final String KEY_ACCEPT = "accept";

    private final SharedPreferences mPrefs;

    public PrivacyDao(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean getAcceptPrivacy() {
        return mPrefs.getBoolean(KEY_ACCEPT, false);
    }

    public void setAcceptPrivacy(boolean accept) {
        // commit writes to disk before returning, so the answer is stored by the time
        // PrivacyActivity finishes.
        mPrefs.edit().putBoolean(KEY_ACCEPT, accept).commit();
    }
}
