/*
 * Logs the heap in use (allocated minus free), the allocated heap and the maximum under tag
 * IDMOBILE, each cut down to whole kilobytes.
 */
package com.ixdalio.android.util;

import android.util.Log;

public class LogUtil {

    public static void logMemory() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        Log.d("IDMOBILE", "LogUtil.logMemory: used=" + used / 1024 + "KB total=" + runtime.totalMemory() / 1024
                + "KB max=" + runtime.maxMemory() / 1024 + "KB");
    }
}
