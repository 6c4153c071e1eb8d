/*
 * Shares a screenshot of a statistics view through the system chooser, with text that depends on
 * the view type. saveViewToSdCard writes the view's drawing cache as a JPEG under a pedometer
 * folder in external storage. share only points to that same path and never writes the file, so
 * the image must be saved first for the shared file to exist. The path in both methods comes from
 * the enum constant's name.
 */
package com.evrebex.tracker.pedometer.main;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.evrebex.tracker.pedometer.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ShareHelper {

    /**
     * Each constant's name becomes the file name, for example night gives night.jpg, and it also
     * selects the share text.
     */
    public enum ViewType {
        day, night, daily, weekly, monthly, yearly
    }

    /**
     * 分享截屏
     *
     */
    public static void share(FragmentActivity activity, ViewType type) {
        String content = getShareContentFromType(activity.getResources(), type);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        // Must build the same path as saveViewToSdCard, or the shared file will not be the saved
        // image.
        String path = Environment.getExternalStorageDirectory() + "/pedometer/" + type.toString() + ".jpg";
        Uri uriShare = Uri.fromFile(new File(path));
        shareIntent.putExtra(Intent.EXTRA_STREAM, uriShare);
        shareIntent.putExtra(Intent.EXTRA_TEXT, content);
        activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getString(R.string.share_to)));
    }

    /**
     * Maps each type to its own share string resource.
     */
    private static String getShareContentFromType(Resources resources, ViewType type) {
        String content;
        switch (type) {
            case day:
                content = resources.getString(R.string.share_content_day);
                break;
            case night:
                content = resources.getString(R.string.share_content_night);
                break;
            case daily:
                content = resources.getString(R.string.share_content_daily);
                break;
            case weekly:
                content = resources.getString(R.string.share_content_weekly);
                break;
            case monthly:
                content = resources.getString(R.string.share_content_monthly);
                break;
            case yearly:
                content = resources.getString(R.string.share_content_yearly);
                break;
            default:
                content = "";
                break;
        }
        return content;
    }

    /*
     * 保存到sdcard
     */
    public void saveViewToSdCard(View view, ViewType type) {
        // The drawing cache must be turned on before getDrawingCache can return the bitmap, and it
        // is turned off again after the write.
        view.setDrawingCacheEnabled(true);
        Bitmap myCaptureBitmap = null;
        BufferedOutputStream bos = null;
        try {
            File myCaptureFile = new File(Environment.getExternalStorageDirectory() + "/pedometer/" + type.toString() + ".jpg");
            // Creates the pedometer folder if it is missing, so the output stream can be opened.
            myCaptureFile.getParentFile().mkdirs();
            bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
            myCaptureBitmap = view.getDrawingCache();
            // Writes the image as JPEG at quality 80.
            myCaptureBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        view.setDrawingCacheEnabled(false);
    }

}
