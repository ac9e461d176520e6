package com.ixdalio.android.util;

import android.view.View;

public class ViewUtil {

    /**
     * A view id that no other generated id and no aapt id uses.
     */
    public static int generateViewId() {
        return View.generateViewId();
    }
}
