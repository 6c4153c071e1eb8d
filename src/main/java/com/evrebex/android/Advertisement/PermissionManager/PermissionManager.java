package com.evrebex.android.Advertisement.PermissionManager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.evrebex.android.Utils.Log;

/**
 * Checks that the app holds the permissions the SDK's jobs need, and logs each one it lacks.
 */
public class PermissionManager {
    private static final String[] UPGRADE_PERMISSIONS = {Manifest.permission.INTERNET,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.REQUEST_INSTALL_PACKAGES};
    private static PermissionManager sInstance;
    private final Context mContext;

    private PermissionManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized PermissionManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PermissionManager(context);
        }
        return sInstance;
    }

    /** Upgrading fetches the APK to external storage and asks for its install. */
    public void checkUpgradePermission() {
        for (String permission : UPGRADE_PERMISSIONS) {
            if (mContext.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                Log.e("Upgrade needs the permission " + permission);
            }
        }
    }
}
