package com.ixdalio.android.analytics;

public class Analytics {

    /**
     * Turns on the debug logs of the analytics and manifest checks.
     */
    public static boolean LOG = false;
}
