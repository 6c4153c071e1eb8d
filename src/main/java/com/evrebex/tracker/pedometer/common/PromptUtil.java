/*
 * Shows short toasts from either a plain string or a string resource id.
 */
package com.evrebex.tracker.pedometer.common;

import android.content.Context;
import android.widget.Toast;

/**
 * @brief 功能描述:提示用户的帮助类
 */
public class PromptUtil {

    /**
     * Unlike the resource overload, this one does not check the context for null.
     */
    public static void showToast(Context context, String toastString) {
        getToast(context, toastString).show();
    }

    public static void showToast(Context context, int resId) {
        if (context != null) {
            // A null context skips the toast silently instead of resolving the resource.
            getToast(context, context.getResources().getString(resId)).show();
        }
    }

    private static Toast getToast(Context context, String msg) {
        return Toast.makeText(context, msg, Toast.LENGTH_SHORT);
    }
}
