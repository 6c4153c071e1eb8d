package com.evrebex.android.Upgrade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.evrebex.android.Utils.Log;

import java.io.File;

public class InstallUtils {
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /**
     * Asks the system's install screen to install the APK (shared through the app's file provider,
     * authority "package name.fileprovider").
     */
    public static void installNormal(Context context, String apkPath) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(apkPath));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, APK_TYPE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * Installs the APK with no screen through the package manager's command, which only a system
     * app may do, then starts restartActivity if one is given.
     */
    public static void installSilent(Context context, String apkPath, Class<? extends Activity> restartActivity) {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"/system/bin/pm", "install", "-r", apkPath});
            if (process.waitFor() != 0) {
                Log.e("Silent install of " + apkPath + " failed");
                return;
            }
        } catch (Exception e) {
            Log.e("Silent install of " + apkPath + " failed: " + e);
            return;
        }
        if (restartActivity != null) {
            context.startActivity(new Intent(context, restartActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
