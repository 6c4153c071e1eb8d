package com.evrebex.android.Utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

public class SystemUtils {

    /** The app's version code from its manifest, 0 if it can't be read. */
    public static int versionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(e);
            return 0;
        }
    }

    /** A folder on external storage, e.g. "/LatestApk" gives "/sdcard/LatestApk". */
    public static String getExternalStorageDirectoryPath(String path) {
        return Environment.getExternalStorageDirectory().getPath() + path;
    }
}
