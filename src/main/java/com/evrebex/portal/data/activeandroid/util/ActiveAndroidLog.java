/*
 * Wraps android.util.Log under the tag ActiveAndroid with one process-wide switch. Logging starts
 * enabled, and setEnabled turns verbose and error output on or off together.
 */
package com.evrebex.portal.data.activeandroid.util;

import android.util.Log;

/**
 * Logs the ORM's statements and failures while enabled.
 */
public final class ActiveAndroidLog {
    private static final String TAG = "ActiveAndroid";
    private static boolean sEnabled = true;

    private ActiveAndroidLog() {
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static void v(String msg) {
        if (sEnabled) {
            Log.v(TAG, msg);
        }
    }

    public static void e(String msg, Throwable tr) {
        if (sEnabled) {
            Log.e(TAG, msg, tr);
        }
    }
}
