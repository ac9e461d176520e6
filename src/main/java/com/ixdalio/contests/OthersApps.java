package com.ixdalio.contests;

import android.app.Activity;
import android.os.Bundle;

import com.ixdalio.android.util.AppUtil;

/**
 * Opens the maker's page of other apps in the store, then closes with RESULT_OK, which closes the
 * home screen and the app.
 */
public class OthersApps extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(AppUtil.getUrlIntent(AppUtil.getDeveloperPageUrl(AppUtil.GOOGLE_STORE)));
        setResult(RESULT_OK);
        finish();
    }
}
