/*
 * Reads one string from the application's manifest meta-data by key, logs the result or the lookup
 * failure, and returns it.
 */
package com.evrebex.tracker.pedometer.common;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class MetaDataManager {
    private static String TAG = LogUtils.makeLogTag(MetaDataManager.class);
    public static final String APP_KEY = "app_key";
    public static final String APP_SECRET = "app_secrect";
    public static String getApplicationMetaString(Application context, String keyname) {
        String data = null;
        try {
            // GET_META_DATA is needed, otherwise ApplicationInfo.metaData is not filled in.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            data =  info.metaData.getString(keyname);
            LogUtils.LOGD(TAG,"application meta string" + data);
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
            LogUtils.LOGE(TAG,"package meta name not found");
        }
        // Null when the package lookup fails, and also when the key is absent, since
        // Bundle.getString returns null then.
        return data;
    }
}
