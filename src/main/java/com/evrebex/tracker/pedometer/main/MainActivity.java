/*
 * Main screen that shows today's day and night activity pages, drives syncing with a bound
 * pedometer band and offers app upgrades. onResume wires this activity into the gateway singleton:
 * a state listener, a data handler and a completion listener. It then either starts a sync when a
 * band is already connected, or scans for the band whose name is stored in the database and
 * connects to it; the resulting CONNECTED state starts the sync. Parsed band events update the day
 * page or are saved to the database and reported to the sync manager. The sync manager in turn
 * shows or hides the progress bar and refreshes the menu through mSyncActionListener. On resume it
 * also binds the upgrade service, which checks for a new version, offers it in a dialog and
 * reports download progress in a notification.
 */
package com.evrebex.tracker.pedometer.main;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.evrebex.android.NetWork.AsyncFileDownLoader;
import com.evrebex.android.Upgrade.InstallUtils;
import com.evrebex.android.Upgrade.service.UpgradeService;
import com.evrebex.android.Upgrade.service.UpgradeServiceListener;
import com.evrebex.portal.data.activeandroid.ActiveAndroid;
import com.evrebex.portal.data.app.upgrade.domain.LatestAppInfo;
import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.ble.common.DataHandleCompleteListener;
import com.evrebex.tracker.pedometer.ble.common.DataHandler;
import com.evrebex.tracker.pedometer.ble.common.DeviceScannedListener;
import com.evrebex.tracker.pedometer.ble.common.GatewayState;
import com.evrebex.tracker.pedometer.ble.common.GatewayStateChangedListener;
import com.evrebex.tracker.pedometer.ble.common.GatewayType;
import com.evrebex.tracker.pedometer.ble.datahandler.PedometerDataHandler;
import com.evrebex.tracker.pedometer.ble.entity.PedometerDetailData;
import com.evrebex.tracker.pedometer.ble.entity.PedometerEvent;
import com.evrebex.tracker.pedometer.ble.gatewaymodule.GatewayProxy;
import com.evrebex.tracker.pedometer.ble.gatewaymodule.PedometerConnectionConfig;
import com.evrebex.tracker.pedometer.common.AlertDialog;
import com.evrebex.tracker.pedometer.common.Constant;
import com.evrebex.tracker.pedometer.common.LogUtils;
import com.evrebex.tracker.pedometer.common.PedometerApplication;
import com.evrebex.tracker.pedometer.common.PromptUtil;
import com.evrebex.tracker.pedometer.common.Utils;
import com.evrebex.tracker.pedometer.database.Activities;
import com.evrebex.tracker.pedometer.database.DatabaseHelper;
import com.evrebex.tracker.pedometer.database.SleepQualities;
import com.evrebex.tracker.pedometer.indicator.CirclePageIndicator;
import com.evrebex.tracker.pedometer.main.sync.SyncActionListener;
import com.evrebex.tracker.pedometer.main.sync.SyncManager;
import com.evrebex.tracker.pedometer.reminder.VibrateReminderActivity;
import com.evrebex.tracker.pedometer.settings.SettingsActivity;
import com.evrebex.tracker.pedometer.user.profile.UserProfileActivity;
import com.umeng.analytics.MobclickAgent;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

/**
 * 主页面（显示天、晚上活动列表）
 *
 */

public class MainActivity extends ActionBarActivity implements View.OnClickListener {

    private static final String TAG = LogUtils.makeLogTag(MainActivity.class);

    /**
     * Passed with mServiceListener to the upgrade binder in onServiceConnected to obtain the
     * service instance.
     */
    private static final String DEVICE_NAME = "android_phone";

    /**
     * Fraction of the screen width given to the slide menu; with 1 the menu is as wide as the
     * screen, e.g. 1080 px on a 1080 px screen.
     */
    private static final double SIZE_OF_SCREEN_WIDTH = 1;

    /**
     * What codes for mHandler; shareContent posts them with delays.
     */
    private static final int MSG_SHARE_DAY = 0x11010;
    private static final int MSG_SHARE_NIGHT = 0x11011;
    private static final int MSG_SET_SHARE_STATUS = 0x11012;
    /**
     * Static, so it is shared by every instance and survives recreating the activity; once a sync
     * has been started it stays true until setHasSyncData resets it.
     */
    private static boolean hasSyncData = false;
    /**
     * Set after the upgrade dialog is shown; from then on onResume no longer binds the upgrade
     * service for the rest of the process.
     */
    private static boolean hasNotifyUpgrade = false;
    /**
     * True only between onResume and onPause; gates the sync failure toast.
     */
    private static boolean isActivityVisible = false;

    private ActionBar mActionBar;
    private FragmentManager mFragmentManager;
    private FragmentTransaction mFragmentMenuTransaction;
    private View mActionBarCustomView;
    private MenuDrawer mMenuDrawer;
    private SlideMenuFragment mSlideMenuFragment;

    private ViewPager mViewPagerActivities;
    private ActivityPagerAdapter mViewPagerActivitiesAdapter;

    private ImageButton mButtonShowSlideMenu;
    private ImageButton mButtonShare;
    private ImageView mImageViewDayOrNight;

    private SmoothProgressBar mSmoothProgressBar;

    private CirclePageIndicator mCirclePageIndicator;

    /**
     * Time of the last back press that showed the exit prompt; starting at 0 makes the first press
     * always prompt.
     */
    private long mExitTime;
    /**
     * Used only to format collect times in log lines.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private NotificationManager mNotifyManager;
    /**
     * Built once with title and icon in initUpgradeNotification; onDownloadProcess only adds
     * progress and text before each notify.
     */
    private NotificationCompat.Builder mBuilder;
    /**
     * 处理分享消息的Handler
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHARE_DAY:
                    ShareHelper.share(MainActivity.this, ShareHelper.ViewType.day);
                    break;
                case MSG_SHARE_NIGHT:
                    ShareHelper.share(MainActivity.this, ShareHelper.ViewType.night);
                    break;
                case MSG_SET_SHARE_STATUS:
                    // Ends the 1500 ms lockout that shareContent starts, so taps in that window do
                    // nothing.
                    mButtonShare.setClickable(true);
                    break;
            }
        }
    };

    private AlertDialog mAlertDialog;
    private UpgradeService mUpgradeService;
    /**
     * Set to true in onResume right after bindService, before onServiceConnected runs, so onPause
     * and onDestroy unbind even if the connection has not arrived yet.
     */
    private boolean mBound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        PedometerApplication.getInstance().addActivity(this);
        PedometerApplication.initImageLoader(getApplicationContext());
        initActionBar();
        // Must be set before initSlidingMenu and initViewPager, which both use it to add
        // fragments.
        mFragmentManager = getSupportFragmentManager();
        // Looked up before initViewPager, whose page listener swaps this image between sun and
        // moon.
        mImageViewDayOrNight = (ImageView) findViewById(R.id.image_view_day_or_night);
        initSlidingMenu();
        initViewPager();
        mImageViewDayOrNight.setBackgroundResource(R.drawable.ic_sun);
        mSmoothProgressBar = (SmoothProgressBar) findViewById(R.id.smooth_progress_bar);
        initUpgradeNotification();

        //唤起蓝牙
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If Bluetooth is off, the system asks the user to turn it on; when the gateway then
        // reports BLUETOOTH_ON, the state listener starts scanning.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }

    }

    /**
     * Only the fixed title and icon are set here; progress and content text are set on each
     * download update.
     */
    private void initUpgradeNotification() {
        mNotifyManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(getString(R.string.notifycation_title_upgrade))
                .setSmallIcon(R.drawable.ic_launcher);
    }

    @Override
    public void onResume() {
        super.onResume();
        isActivityVisible = true;
        MobclickAgent.onResume(this);
        // Binds only while no upgrade has been offered and no binding is active; each new binding
        // runs one upgrade check in onServiceConnected.
        if (!hasNotifyUpgrade && !mBound) {
            bindService(new Intent(this, UpgradeService.class), mConnection, BIND_AUTO_CREATE);
            mBound = true;
        }

        // Listeners and the data handler are installed before scanOrSyncDevice, so state changes
        // and data caused by the scan or sync reach this activity.
        GatewayProxy.getInstance().registerOnStateChangedListener(mGatewayStateChangedListener);
        GatewayProxy.getInstance().setDataHandler(mDataHandler);
        GatewayProxy.getInstance().registerOnDataHandleCompleteListener(mDataHandleCompleteListener);

        // mSyncManager must be set before ONE_DAY_DETAIL events arrive, because the completion
        // listener reports through it.
        mSyncManager = SyncManager.getSyncManger(getApplicationContext());
        mSyncManager.setSyncActionListener(mSyncActionListener);
        LogUtils.LOGD("test sync", "main on resume ");
        scanOrSyncDevice();
    }

    /**
     * Re-reads the bound band name on every resume; an empty name means no band is bound. When BLE
     * is not supported, nothing happens. A connected band is synced, and otherwise the bound band
     * is scanned for.
     */
    private void scanOrSyncDevice() {
        mBindDeviceName = DatabaseHelper.getInstance().getBindDeviceName();
        if (Utils.isBleSupported(getApplicationContext())) {
            if (GatewayProxy.getInstance().getCurrentState() == GatewayState.CONNECTED) {
                syncData();
            } else if (!"".equals(mBindDeviceName)) {
                startScanDeviceAround();
            }
        }
    }

    /**
     * Starts a sync at most once while hasSyncData is false: the first CONNECTED after launch
     * starts it, and later resumes or reconnects do nothing until setHasSyncData(false) is called.
     */
    private void syncData() {
        LogUtils.LOGD("test sync", "main has sync with pedometer " + hasSyncData);
        if (!hasSyncData) {
            SyncManager.getSyncManger(getApplicationContext()).startSync();
            hasSyncData = true;
        }

    }

    private void startScanDeviceAround() {
        // With no band bound the empty name would match any device that advertises no name.
        if ("".equals(mBindDeviceName)) {
            return;
        }
        LogUtils.LOGD("test sync", "main scan around");
        GatewayProxy.getInstance().startScan(mDeviceScannedListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        isActivityVisible = false;
        MobclickAgent.onPause(this);
        // The state listener and a running scan for the bound band are stopped here; onResume
        // starts the scan again. The data handler and completion listener set in onResume stay in
        // place while paused, and the listener is removed in onDestroy.
        GatewayProxy.getInstance().unRegisterOnStateChangedListener(mGatewayStateChangedListener);
        if (GatewayProxy.getInstance().getCurrentState() == GatewayState.SCANNING) {
            GatewayProxy.getInstance().stopScan(mDeviceScannedListener);
        }
        // Unbinding here means the next onResume binds again and repeats the upgrade check, as
        // long as no dialog has been shown yet.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * Installed on the gateway in onResume to parse incoming band data; parsed results are
     * delivered to mDataHandleCompleteListener.
     */
    private DataHandler mDataHandler = new PedometerDataHandler();

    private DataHandleCompleteListener mDataHandleCompleteListener = new DataHandleCompleteListener() {
        @Override
        public void onDataHandleComplete(Object result) {
            // Anything other than a PedometerEvent, including null, is ignored.
            if (null != result && result instanceof PedometerEvent) {
                PedometerEvent event = (PedometerEvent) result;
                switch (event.getType()) {
                    // Realtime and current-activity events both refresh today's figures on the day
                    // page; a null content skips the update.
                    case GET_REALTIME_ACTIVITY:
                        Activities realTimeActivities = (Activities) event.getContent();
                        if (null != realTimeActivities) {
                            //在这里更新白天实时数据
                            DayActivityFragment.getInstance().updateTodayActivityInfo(
                                    realTimeActivities);
                            LogUtils.LOGD("test sync", "main real time activities");
                        }
                        break;
                    case GET_CURRENT_ACTIVITY:
                        Activities overviewActivities = (Activities) event.getContent();
                        if (null != overviewActivities) {
                            //在这里更新白天实时数据
                            DayActivityFragment.getInstance().updateTodayActivityInfo(
                                    overviewActivities);
                            LogUtils.LOGD("test sync", "main over view activities");
                        }
                        break;
                    // A successful event saves its data and reports success even if the content is
                    // null; a failed event saves nothing and reports failure.
                    case ONE_DAY_DETAIL:
                        LogUtils.LOGD("test sync", "main one day detail ");
                        PedometerDetailData detailData =
                                (PedometerDetailData) event.getContent();
                        if (event.isSuccess()) {
                            if (detailData != null) {
                                saveDetailData(detailData);
                            }
                            mSyncManager.getSyncDataObserver().notifySyncDataFinish(true);
                        } else {
                            mSyncManager.getSyncDataObserver().notifySyncDataFinish(false);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private SyncManager mSyncManager;

    /***
     * 添加同步计步器数据，开始同步，同步完成，同步失败和同步过程处理
     */
    private SyncActionListener mSyncActionListener = new SyncActionListener() {
        @Override
        public void onSyncFinish() {
            // Finish and failure both hide the bar and refresh the menu's history; only failure
            // also shows a toast.
            mSmoothProgressBar.setVisibility(View.INVISIBLE);
            mSlideMenuFragment.updateHistoryRecord();
        }

        @Override
        public void onSyncFail() {
            mSmoothProgressBar.setVisibility(View.INVISIBLE);
            mSlideMenuFragment.updateHistoryRecord();
            showSyncFailToast();
        }

        @Override
        public void onSyncStart() {
            mSmoothProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onSyncProgress(int day) {
            LogUtils.LOGD("test sync: ", "sync day: " + day);
        }

        @Override
        public void onTodaySleepSyncFinish() {
            // Today's sleep can finish before the whole sync, so the night page refreshes as soon
            // as it does.
            NightActivityFragment.getInstance().refreshView();
        }
    };

    /**
     * 设备状态改变接口回调
     */
    private GatewayStateChangedListener mGatewayStateChangedListener = new GatewayStateChangedListener() {
        @Override
        public void onStateChanged(GatewayType gatewayType, GatewayState currentState) {
            switch (currentState) {
                case CONNECTED:
                    // syncData does nothing once hasSyncData is set, so a reconnect does not start
                    // a second sync.
                    MainActivity.this.syncData();
                    break;
                case DISCONNECT:
                    // After a disconnect or Bluetooth coming back on, scanning resumes;
                    // startScanDeviceAround returns at once when no band is bound.
                    MainActivity.this.startScanDeviceAround();
                    break;
                case BLUETOOTH_ON:
                    MainActivity.this.startScanDeviceAround();
                    break;
                case BLUETOOTH_OFF:
                    // Disconnects and hides the progress bar when Bluetooth is turned off.
                    GatewayProxy.getInstance().disconnect();
                    MainActivity.this.mSmoothProgressBar.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    };

    /**
     * Empty until scanOrSyncDevice reads the bound name from the database.
     */
    private String mBindDeviceName = "";
    /**
     * 设备扫描接口回调,回调中执行绑定设备
     */
    private DeviceScannedListener mDeviceScannedListener = new DeviceScannedListener() {
        @Override
        public void onDeviceScanned(BluetoothDevice device, int signalStream,
                                    byte[] broadcastData) {
            // The name comes from the advertisement data and is trimmed before being compared
            // exactly with the bound name.
            String deviceName = Utils.getDeviceNameFromBroadCastData(broadcastData);
            if (deviceName.trim().equals(mBindDeviceName)) {
                LogUtils.LOGD("main scan around", "scan device " + deviceName);
                // The scan stops on the first match before connecting; the connection then yields
                // CONNECTED, which starts the sync.
                GatewayProxy.getInstance().stopScan(MainActivity.this.mDeviceScannedListener);
                GatewayProxy.getInstance()
                        .connect(device, PedometerConnectionConfig.getInstance());
            }
        }
    };

    /**
     * Sets up the pager with the indicator and uses the page listener to fade the day background
     * and switch the sun and moon icon; page 0 is treated as the day page.
     */
    private void initViewPager() {
        mViewPagerActivities = (ViewPager) findViewById(R.id.viewpager_activities);
        mViewPagerActivitiesAdapter = new ActivityPagerAdapter(mFragmentManager);
        mViewPagerActivities.setAdapter(mViewPagerActivitiesAdapter);
        mCirclePageIndicator = (CirclePageIndicator) findViewById(R.id.circle_page_indicator);
        mCirclePageIndicator.setViewPager(mViewPagerActivities);
        mCirclePageIndicator.setFillColor(getResources().getColor(R.color.color_indicator));
        //监听viewPager滑动
        mCirclePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // positionOffset grows from 0 to 1 while swiping from page 0 to page 1, so the day
                // background fades out in step, e.g. offset 0.25 gives alpha 0.75.
                try {
                    ((DayActivityFragment) mViewPagerActivitiesAdapter.getItem(0))
                            .getBackgroundLayout()
                            .setAlpha(1 - positionOffset);
                } catch (Exception e) {
                    //不做任何处理
                }

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 shows the sun; any other page shows the moon.
                if (position == 0) {
                    mImageViewDayOrNight.setBackgroundResource(R.drawable.ic_sun);
                } else {
                    mImageViewDayOrNight.setBackgroundResource(R.drawable.ic_moon);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Replaces the bar's title and home area with a custom layout that fills it; both buttons in
     * it are routed to onClick.
     */
    private void initActionBar() {
        mActionBar = getSupportActionBar();
        mActionBarCustomView = LayoutInflater.from(this).inflate(R.layout.actionbar_main, null);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        mActionBar.setCustomView(mActionBarCustomView, layoutParams);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);

        mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actionbar));

        mButtonShowSlideMenu = (ImageButton) mActionBarCustomView.findViewById(
                R.id.image_button_show_menu);

        mButtonShare = (ImageButton) mActionBarCustomView.findViewById(R.id.image_button_share);

        mButtonShowSlideMenu.setOnClickListener(this);
        mButtonShare.setOnClickListener(this);

    }

    /**
     * Builds a left overlay drawer as wide as getMenuDrawSize gives and places the menu fragment
     * in its container. Bezel touch mode means dragging opens it only from the screen edge. Drawer
     * state changes are passed to setSyncProgressBarVisibility.
     */
    private void initSlidingMenu() {
        mSlideMenuFragment = new SlideMenuFragment();
        mSlideMenuFragment.setOnSlideMenuItemClickListener(mMenuItemClickListener);
        mMenuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.OVERLAY, Position.LEFT,
                MenuDrawer.MENU_DRAG_WINDOW);

        mMenuDrawer.setMenuSize(getMenuDrawSize(SIZE_OF_SCREEN_WIDTH));
        mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
        mMenuDrawer.setOnDrawerStateChangeListener(new MenuDrawer.OnDrawerStateChangeListener() {
            @Override
            public void onDrawerStateChange(int oldState, int newState) {
                if (newState == MenuDrawer.STATE_OPENING || newState == MenuDrawer.STATE_OPEN) {
                    setSyncProgressBarVisibility(View.INVISIBLE);
                }
                if (newState == MenuDrawer.STATE_CLOSED) {
                    setSyncProgressBarVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onDrawerSlide(float openRatio, int offsetPixels) {

            }
        });

        attachMenuFragment(mMenuDrawer.getMenuContainer().getId(), mSlideMenuFragment);
    }

    public void setSyncProgressBarVisibility(int visibility) {
    }

    /**
     * Called only from initSlidingMenu: a detached fragment is reattached, one not yet added is
     * added into the given container, and the transaction is then committed.
     */
    private void attachMenuFragment(int layout, Fragment fragment) {
        if (fragment != null) {
            if (fragment.isDetached()) {
                ensureMenuTransaction();
                mFragmentMenuTransaction.attach(fragment);
            } else if (!fragment.isAdded()) {
                ensureMenuTransaction();
                mFragmentMenuTransaction.add(layout, fragment);
            }
            mFragmentMenuTransaction.commit();
        }
    }

    /**
     * Begins the fade transaction lazily and keeps it in mFragmentMenuTransaction, so later calls
     * get the same transaction.
     */
    private FragmentTransaction ensureMenuTransaction() {
        if (mFragmentMenuTransaction == null) {
            mFragmentMenuTransaction = mFragmentManager.beginTransaction();
            mFragmentMenuTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }
        return mFragmentMenuTransaction;
    }

    private int getMenuDrawSize(double sizeOfScreenWidth) {
        // Screen width times the fraction, truncated to int, e.g. 1080 * 1 = 1080.
        return (int) (Utils.getDeviceScreenWidth(this) * sizeOfScreenWidth);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_button_show_menu:
                mMenuDrawer.openMenu();
                break;
            case R.id.image_button_share:
                shareContent();
                break;
            default:
                break;
        }
    }

    /**
     * 分享当天信息或者分享晚上信息
     *
     */
    private void shareContent() {
        mButtonShare.setClickable(false);
        mHandler.sendEmptyMessageDelayed(MSG_SET_SHARE_STATUS, 1500L);
        if (mViewPagerActivities.getCurrentItem() == 0) {
            new ShareHelper()
                    .saveViewToSdCard(findViewById(android.R.id.content),
                            ShareHelper.ViewType.day);
            mHandler.sendEmptyMessageDelayed(MSG_SHARE_DAY, 200);
        } else {
            new ShareHelper()
                    .saveViewToSdCard(getWindow().getDecorView()
                                    .findViewById(android.R.id.content),
                            ShareHelper.ViewType.night);
            mHandler.sendEmptyMessageDelayed(MSG_SHARE_NIGHT, 200);
        }
    }

    /**
     * Each navigation item starts its screen and then closes the drawer; the today item only
     * closes it, since this screen already shows today.
     */
    private SlideMenuFragment.onSlideMenuItemClickListener mMenuItemClickListener =
            new SlideMenuFragment.onSlideMenuItemClickListener() {
                @Override
                public void onCloseButtonClick(View v) {
                    closeMenuDrawer();
                }

                @Override
                public void onPersonProfileClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, UserProfileActivity.class);
                    // Opens the profile screen in edit mode.
                    intent.putExtra("user_types", Constant.TYPE_EDIT_USER);
                    MainActivity.this.startActivity(intent);
                    closeMenuDrawer();
                }

                @Override
                public void onTodayActivityClick(View v) {
                    LogUtils.LOGD(TAG, "today  activity");
                    closeMenuDrawer();
                }

                @Override
                public void onSettingClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, SettingsActivity.class);
                    MainActivity.this.startActivity(intent);
                    closeMenuDrawer();
                }

                @Override
                public void onVibrateReminderClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, VibrateReminderActivity.class);
                    MainActivity.this.startActivity(intent);
                    closeMenuDrawer();
                }
            };

    /**
     * Does nothing while the drawer is closed or closing; otherwise closes it with animation.
     */
    public void closeMenuDrawer() {
        if (mMenuDrawer.getDrawerState() == MenuDrawer.STATE_CLOSED
                || mMenuDrawer.getDrawerState() == MenuDrawer.STATE_CLOSING) {
            return;
        }
        mMenuDrawer.closeMenu(true);
    }

    /**
     * 监听按返回键事件,两次按下去才能退出软件
     */
    @Override
    public void onBackPressed() {
        backToExit();
    }

    /**
     * Two presses within 1700 ms exit. Example: a press at 10,000 ms toasts and stores 10,000; a
     * press at 11,200 ms (1,200 ≤ 1,700) saves today's info and exits; a press at 12,000 ms
     * instead (2,000 > 1,700) toasts again and restarts the window.
     */
    private void backToExit() {
        if (System.currentTimeMillis() - mExitTime > 1700) {
            PromptUtil.showToast(this, R.string.toast_confirm_exit);
            mExitTime = System.currentTimeMillis();
        } else {
            DayActivityFragment.getInstance().saveDayActivityInfo();
            PedometerApplication.getInstance().exitSoftWare();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();

        // Releases a binding still held, and removes the completion listener that onPause leaves
        // in place.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
        GatewayProxy.getInstance().unRegisterOnDataHandleCompleteListener(mDataHandleCompleteListener);
        // Pairs with addActivity in onCreate.
        PedometerApplication.getInstance().removeActivity(this);
    }

    /**
     * Because the flag is static, this is how other code lets syncData start a new sync.
     */
    public static void setHasSyncData(boolean hasSyncData) {
        MainActivity.hasSyncData = hasSyncData;
    }


    /**
     * Since super is not called, nothing the base classes would store is restored, so onCreate
     * always builds the menu and pager fragments anew.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        //不保持Fragment的状态
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //不保存Fragment的状态
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Activities and sleep qualities are each saved in their own transaction. If a save throws,
     * setTransactionSuccessful is skipped and endTransaction in finally rolls the batch back. An
     * empty list skips its part; the lists are expected to be non-null.
     */
    private void saveDetailData(PedometerDetailData detailData) {
        List<Activities> activitiesList = detailData.getActivityList();
        if (activitiesList.size() > 0) {
            // Logs only the first record's collect time.
            LogUtils.LOGD("test sync",
                    "main one day detail save activities: "
                            +
                            simpleDateFormat.format(activitiesList.get(0).getCollectTime()));
            ActiveAndroid.beginTransaction();
            try {
                for (Activities activities : activitiesList) {
                    activities.saveToDataBase();
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }

        }
        List<SleepQualities> sleepQualitiesList = detailData.getSleepQualityList();
        if (sleepQualitiesList.size() > 0) {
            LogUtils.LOGD("test sync",
                    "main one day detail save sleep quality: "
                            + simpleDateFormat
                            .format(sleepQualitiesList.get(0).getCollectTime()));
            ActiveAndroid.beginTransaction();
            try {
                for (SleepQualities sleepQualities : sleepQualitiesList) {
                    sleepQualities.saveToDataBase();
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    /**
     * 是否要更新APP
     */
    private UpgradeServiceListener mServiceListener = new UpgradeServiceListener() {
        @Override
        public void onUpgradeInfoGet(final LatestAppInfo info) {
            String versionNum = String.format(getString(R.string.upgrade_version_number),
                    info.getVersion());
            // Stays empty when there is no version info, so the message then ends after the
            // version line and a newline.
            String versionInfo = "";
            if (info.getVersionInfo() != null) {
                versionInfo = String.format(getString(R.string.upgrade_version_info),
                        info.getVersionInfo());
            }
            final String upgradeInfo = versionNum + "\n" + versionInfo;
            mAlertDialog = AlertDialog.getInstance(
                    getResources().getString(R.string.upgrade_dialog_title),
                    upgradeInfo);
            mAlertDialog.setOnAlertDialogListener(new AlertDialog.OnAlertDialogClickListener() {
                @Override
                public void onLeftButtonClick(DialogFragment dialogFragment) {
                    dialogFragment.dismiss();
                }

                @Override
                public void onRightButtonClick(DialogFragment dialogFragment) {
                    dialogFragment.dismiss();
                    // Starts the download with mDownLoadListener, which reports progress in a
                    // notification and installs the file when it finishes.
                    mUpgradeService.downLoadApk(info, mDownLoadListener);
                    PromptUtil.showToast(getApplicationContext(),
                            R.string.toast_start_download);
                }
            });
            mAlertDialog.show(getSupportFragmentManager(), "dialog");
            // Set after showing the dialog, whichever button is later chosen, so onResume stops
            // binding the service.
            hasNotifyUpgrade = true;
        }

        @Override
        public void onUpgradeError(LatestAppInfo result) {

        }

        @Override
        public void onUpgradeException(String exceptionMessage) {
        }

        @Override
        public void onSilentUpgradeProgress(int progress) {
        }
    };

    /**
     * 下载APP可显示进度
     */
    private AsyncFileDownLoader.DownloadListener mDownLoadListener = new AsyncFileDownLoader.DownloadListener() {
        @Override
        public void onDownloadFinished(File file) {
            // Installs the downloaded file, then removes the progress notification by the same ID.
            InstallUtils.installNormal(MainActivity.this, file.getPath());
            mNotifyManager.cancel(ID);
        }

        @Override
        public void onDownloadError(Exception e) {

        }

        @Override
        public void onDownloadProcess(int progress) {
            // Progress is read as a percentage of 100, e.g. 42 gives a 42/100 bar and text
            // formatted with 42 followed by "%".
            mBuilder.setProgress(100, progress, false);
            mBuilder.setContentText(
                    String.format(getString(R.string.notifycation_content_download_progress),
                            progress) + "%");
            mNotifyManager.notify(ID, mBuilder.build());
        }
    };

    /**
     * One notification ID is shared by every progress update and the final cancel, so each update
     * replaces the same notification.
     */
    private int ID = 0;


    /**
     * Each connection fetches the service with DEVICE_NAME and mServiceListener and starts an
     * upgrade check immediately; its results arrive in mServiceListener.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            UpgradeService.UpgradeBinder binder = (UpgradeService.UpgradeBinder) service;
            mUpgradeService = binder.getService(DEVICE_NAME, mServiceListener);
            mUpgradeService.upgrade();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the service reference and the bound flag when the service connection drops.
            mUpgradeService = null;
            mBound = false;
        }
    };

    /**
     * Shows the toast only while the activity is visible.
     */
    private void showSyncFailToast() {
        if (isActivityVisible) {
            PromptUtil.showToast(this, R.string.toast_sync_fail);
        }
    }

}
