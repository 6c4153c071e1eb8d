/*
 * Makes log tags from a class's simple name, cut to 23 characters to fit android.util.Log's tag
 * limit, and forwards debug and error lines to Log.
 */
package com.evrebex.tracker.pedometer.common;

import android.util.Log;

public class LogUtils {
    private static final int MAX_LOG_TAG_LENGTH = 23;

    public static String makeLogTag(Class<?> cls) {
        String tag = cls.getSimpleName();
        return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
    }

    public static void LOGD(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, message);
    }
}
