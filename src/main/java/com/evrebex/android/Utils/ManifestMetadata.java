/*
 * getAppKey and getServerIp both go through getString, which reads the package's meta-data bundle
 * again on every call. A missing bundle, a missing key or a value that is not a String all yield
 * the given default.
 */
package com.evrebex.android.Utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.evrebex.portal.data.DefaultConfig;

/** The SDK's settings, read from the application's meta-data in the manifest. */
public class ManifestMetadata {

    public static String getAppKey(Context context) {
        // Null when the manifest has no app_key.
        return getString(context, "app_key", null);
    }

    /** The cloud server's address: meta-data server_ip, else the default one. */
    public static String getServerIp(Context context) {
        return getString(context, "server_ip", DefaultConfig.ServerIp);
    }

    private static String getString(Context context, String key, String defaultValue) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.getString(key) != null) {
                return info.metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app is looking up its own package, so this path just falls through to the
            // default.
            e.printStackTrace();
        }
        return defaultValue;
    }
}
