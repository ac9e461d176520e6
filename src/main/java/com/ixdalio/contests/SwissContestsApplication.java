/*
 * Before the base onCreate runs, turns on SwissContests.LOG when AppUtil.isIdmobileDevice returns
 * true for this application. This means the activity's guarded log calls are active from its first
 * lifecycle step.
 */
package com.ixdalio.contests;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ixdalio.android.util.AppUtil;

public class SwissContestsApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        if (SwissContests.LOG) Log.d(SwissContests.TAG, "SwissContestsApplication.attachBaseContext");
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        // This line logs whether or not LOG is on, since the flag is decided only after it.
        Log.d(SwissContests.TAG, "SwissContestsApplication.onCreate: Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);

        if (AppUtil.isIdmobileDevice(SwissContestsApplication.this)) {
            Log.i(SwissContests.TAG, "SwissContestsApplication.onCreate: enabling logs cause device from ExampleCo");
            SwissContests.LOG = true;
        }

        super.onCreate();
    }

}
