/*
 * Application subclass that publishes itself as the process-wide instance and, at startup,
 * initializes the database helper, the activity controller and the gateway proxy in phone mode
 * with a Bluetooth-state listener. Activity tracking calls are forwarded to the controller. The
 * image loader is configured lazily, once, with download headers carrying the app key and any
 * access token. Exiting tears down activities, the gateway, optionally Bluetooth and analytics,
 * then ends the process.
 */
package com.evrebex.tracker.pedometer.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;

import com.evrebex.android.Authentication.AuthenticationHelper;
import com.evrebex.android.Utils.ManifestMetadata;
import com.evrebex.portal.data.activeandroid.app.Application;
import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.ble.common.GatewayType;
import com.evrebex.tracker.pedometer.ble.gatewaymodule.GatewayProxy;
import com.evrebex.tracker.pedometer.database.DatabaseHelper;
import com.evrebex.tracker.pedometer.main.ActivityController;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PedometerApplication extends Application{

    /**
     * Stays null until onCreate runs, so getInstance returns null before then.
     */
    private static PedometerApplication sApplication = null;

    private static ActivityController mActivityController = null;

    private static boolean mInitImageDownloader = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so getInstance is already non-null while the initialization steps below
        // run.
        sApplication = this;
        DatabaseHelper.getInstance().init(this);
        mActivityController = ActivityController.getInstance();

        GatewayProxy.getInstance().init(this, GatewayType.Phone);
        // Paired with the unregister call in onTerminate.
        GatewayProxy.getInstance().registerListenBluetoothState();

    }

    @Override
    public void onTerminate(){
        super.onTerminate();
        GatewayProxy.getInstance().unRegisterListenBluetoothState();
    }
    public static PedometerApplication getInstance() {
        return sApplication;
    }

    public void addActivity(Activity activity) {
        mActivityController.addActivity(activity);
    }

    public void removeActivity(Activity activity) {
        mActivityController.removeActivity(activity);
    }

    public void clearActivityTask() {
        mActivityController.clearActivityTask();
    }

    /**
     * Later calls after a successful first call do nothing, so settings and headers from the first
     * context stay in effect.
     */
    public static void initImageLoader(Context context) {
        if (!mInitImageDownloader) {
            File cacheDir = StorageUtils.getCacheDirectory(context);
            // Capacity 2 because at most two headers go in: the app key always, the token only
            // when present.
            Map<String, String> extraHeaders = new HashMap<String, String>(2);
            extraHeaders.put("application",ManifestMetadata.getAppKey(context));
            // The token is read once here; because this block runs only once, a token obtained
            // later is not added to the headers.
            String accessToken = AuthenticationHelper.getInstance(context).getAccessToken();
            if(accessToken != null){
                extraHeaders.put("accessToken", accessToken);
            }
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.ic_default_avatar_normal)
                    .showImageOnFail(R.drawable.ic_default_avatar_normal)
                    .showImageOnLoading(R.drawable.ic_default_avatar_normal)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .displayer(new RoundedBitmapDisplayer(20))
                    .extraForDownloader(extraHeaders)
                    .build();
            // Memory cache gets one eighth of the heap limit, e.g. a 64 MB limit gives 8 MB. Disc
            // copies are 128x128 JPEG at quality 75. Threads run at priority 3 (NORM_PRIORITY 5
            // minus 2).
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                    .memoryCacheExtraOptions(128,128) // default = device screen dimensions
                    .discCacheExtraOptions(128,128,Bitmap.CompressFormat.JPEG,75,null)
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .denyCacheImageMultipleSizesInMemory()
                    .discCacheFileNameGenerator(new Md5FileNameGenerator())
                    .tasksProcessingOrder(QueueProcessingType.FIFO)
                    .memoryCache(new LruMemoryCache((int) (Runtime.getRuntime().maxMemory() / 8L)))
                    .discCache(new UnlimitedDiscCache(cacheDir))
                    .discCacheFileCount(50)
                    .defaultDisplayImageOptions(options)
                    .imageDownloader(new CVTEImageDownloader(context))
                    .build();
            ImageLoader.getInstance().init(config);
            // Set only after init returns, so a throw from init leaves the flag false and a later
            // call retries.
            mInitImageDownloader = true;
        }
    }

    /**
     * exit the application
     */
    public void exitSoftWare() {
        // Activities are finished first, the gateway is closed before Bluetooth may be turned off,
        // and analytics is notified before System.exit ends the process.
        clearActivityTask();
        GatewayProxy.getInstance().close();
        closeBluetooth();
        MobclickAgent.onKillProcess(this);
        ActivityManager activityMgr = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        activityMgr.killBackgroundProcesses(this.getPackageName());
        System.exit(0);
    }

    private void closeBluetooth(){
        // The stored flag defaults to false when never saved. The adapter is disabled only if the
        // flag is false and Utils.shouldDisableBluetooth() is true; e.g. flag false and check true
        // disables it, while flag true leaves it on.
        boolean isOpen = SharedPreferencesManager.getInstance(this).getBluetoothPowerState();
        if(!isOpen && Utils.shouldDisableBluetooth()){
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothAdapter.disable();
        }
    }
}
