/*
 * Drives a data sync with the pedometer over GatewayProxy, then starts the server upload.
 * startSync posts a handler message chain, each step writing one command and scheduling the next
 * 500 ms later: time, person, goal and real-time mode on the first run, then the overview and
 * today's detail. Each detail request is given 12 s. Replies are reported through the
 * SyncDataObserver from getSyncDataObserver; after today's, it requests history days from the last
 * saved sync point down to day 0, one per reply. mSyncing prevents overlapping runs, and
 * mSyncActionListener hears start, progress, finish and failure.
 */
package com.evrebex.tracker.pedometer.main.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.evrebex.android.Data.DataManager;
import com.evrebex.portal.data.cache.Exception.CloudDataException;
import com.evrebex.portal.data.cache.data.DataObserver;
import com.evrebex.tracker.pedometer.ble.datahandler.PedometerCommandFactory;
import com.evrebex.tracker.pedometer.ble.gatewaymodule.GatewayProxy;
import com.evrebex.tracker.pedometer.common.LogUtils;
import com.evrebex.tracker.pedometer.common.Utils;
import com.evrebex.tracker.pedometer.database.DatabaseHelper;
import com.evrebex.tracker.pedometer.database.LocalSyncTime;
import com.evrebex.tracker.pedometer.database.Persons;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class SyncManager {

    private static SyncManager sManager;
    private DataManager mDataManager;
    private Context mContext;

    //minimum save data day before from today
    private static final int MIN_STORE_DAY = 0;
    //maximum save data day before from today
    private static final int MAX_STORE_DAY = 29;
    /**
     * What codes for the handler's command chain; each case posts the next, so the order of writes
     * lives in handleMessage rather than in these values.
     */
    private static final int MSG_SET_TIME = 0x00010001;
    private static final int MSG_SET_PERSON = 0x00010002;
    private static final int MSG_SET_GOAL = 0x00010003;
    private static final int MSG_SET_REAL_TIME_MODE = 0x00010004;
    private static final int MSG_SYNC_TODAY_DATA = 0x00010005;
    private static final int MSG_GET_OVERVIEW_DATA = 0x00010007;
    private static final int MSG_CHECK_SYNC = 0x00010008;

    /**
     * Timeout for one detail request: if no reply cancels MSG_CHECK_SYNC within 12 s, failure is
     * reported.
     */
    private static final long SYNC_MAX_PERIOD = 12 * 1000;
    /**
     * Gap between consecutive device writes in the setup chain.
     */
    private static final long DELAY_MILLIS = 500;
    /**
     * Stays -1 from each startSync until the first history request. While it is -1, a reply is
     * treated as today's data rather than a history day.
     */
    private int mCurrentSyncDayBeforeToday = -1;
    /**
     * Becomes true once the setup writes are done, so later startSync calls skip time, person,
     * goal and real-time mode and begin at the overview request.
     */
    private boolean hasSyncPedometerInfo = false;
    private boolean mSyncing = false;

    private SyncActionListener mSyncActionListener;


    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * first creates the SyncManager. Removing its messages, as stopSync does, breaks the chain.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_TIME:
                    LogUtils.LOGD("test sync", "sync manager set time");
                    // Write the current time to the device
                    GatewayProxy.getInstance().writeDateToDevice(PedometerCommandFactory.getInstance().produceSetTimeCommand(Calendar.getInstance()));
                    mHandler.sendEmptyMessageDelayed(MSG_SET_PERSON, DELAY_MILLIS);
                    break;
                case MSG_SET_PERSON:
                    LogUtils.LOGD("test sync", "sync manager set person");
                    Persons person = DatabaseHelper.getInstance().getPersonFromDataBase();

                    GatewayProxy.getInstance().writeDateToDevice(PedometerCommandFactory.getInstance().produceSetPersonCommand(person));
                    mHandler.sendEmptyMessageDelayed(MSG_SET_GOAL, DELAY_MILLIS);
                    break;
                case MSG_SET_GOAL:
                    LogUtils.LOGD("test sync", "sync manager set goal");
                    int goal = DatabaseHelper.getInstance().getPersonFromDataBase().getGoal();
                    // Write the person's goal to the device
                    GatewayProxy.getInstance().writeDateToDevice(PedometerCommandFactory.getInstance().produceSetGoalCommand(goal));
                    mHandler.sendEmptyMessageDelayed(MSG_SET_REAL_TIME_MODE, DELAY_MILLIS);
                    break;
                case MSG_SET_REAL_TIME_MODE:
                    LogUtils.LOGD("test sync", "sync manager set real time mode");
                    // Enable real-time mode
                    GatewayProxy.getInstance().writeDateToDevice(PedometerCommandFactory.getInstance().produceRealTimeModeCommand(true));
                    mHandler.sendEmptyMessageDelayed(MSG_GET_OVERVIEW_DATA, DELAY_MILLIS);
                    // Set only after the last setup write, so a stop before this point makes the
                    // next startSync repeat the full setup.
                    hasSyncPedometerInfo = true;
                    break;
                case MSG_GET_OVERVIEW_DATA:
                    LogUtils.LOGD("test sync", "sync manager get current activity");
                    // Get the overview data
                    GatewayProxy.getInstance().writeDateToDevice(PedometerCommandFactory.getInstance().produceGetCurrentActivityCommand());
                    mHandler.sendEmptyMessageDelayed(MSG_SYNC_TODAY_DATA, DELAY_MILLIS);
                    break;
                case MSG_SYNC_TODAY_DATA:
                    LogUtils.LOGD("test sync", "sync manager sync today");
                    // Today's detail is requested as day 0 while mCurrentSyncDayBeforeToday stays
                    // -1, which is how notifySyncDataFinish recognises this reply as today's.
                    int day = 0;
                    GatewayProxy.getInstance().writeDateToDevice(PedometerCommandFactory.getInstance().produceGetDetailCommand(day));
                    // Arms the timeout that notifySyncDataFinish removes when a reply comes.
                    mHandler.sendEmptyMessageDelayed(MSG_CHECK_SYNC, SYNC_MAX_PERIOD);
                    break;
                case MSG_CHECK_SYNC:
                    // Reached only when no reply cancelled the timeout within 12 s; the run ends
                    // without starting the server upload.
                    LogUtils.LOGD("test sync", "sync manager sync over max time--- fail");
                    if (mSyncActionListener != null) {
                        mSyncActionListener.onSyncFail();
                    }
                    mSyncing = false;
                    break;
                default:
                    break;
            }
        }
    };
    private SyncDataObserver mSyncDataObserver = new SyncDataObserver() {
        @Override
        public void notifySyncDataFinish(boolean sucess) {
            //Data arrived in time, cancel the timeout check
            mHandler.removeMessages(MSG_CHECK_SYNC);
            // The success flag is ignored here: today's reply always leads on to the history walk.
            if (mCurrentSyncDayBeforeToday == -1) {
                //Today's data is done, sync the days since the last update
                syncDataAfterLastUpdateTime();
                if (mSyncActionListener != null) {
                    mSyncActionListener.onTodaySleepSyncFinish();
                }
                LogUtils.LOGD("test sync", "sync today finish");
            } else {
                //Get historical data
                if (sucess) {
                    // Stores the time for the day just received before moving on, so an
                    // interrupted walk resumes from the last completed day.
                    saveLastSyncTime();
                    //There is historical data that is not synchronized
                    if (mCurrentSyncDayBeforeToday > MIN_STORE_DAY) {
                        // Example: starting from day 3, replies move the walk to 2, 1 and then 0;
                        // the reply for day 0 takes the branch below.
                        mCurrentSyncDayBeforeToday--;
                        getDetailActivityOrSleepQuality(mCurrentSyncDayBeforeToday);
                        LogUtils.LOGD("test sync", "sync day before " + mCurrentSyncDayBeforeToday);
                        if (mSyncActionListener != null) {
                            mSyncActionListener.onSyncProgress(mCurrentSyncDayBeforeToday);
                        }
                    } else if (mCurrentSyncDayBeforeToday == MIN_STORE_DAY) {
                        LogUtils.LOGD("test sync", "sync local end");
                        //All historical data is stored locally, upload the local data to the server
                        SyncDataToServerTask.getInstance(mContext).startSyncLocalDataToServer();
                        if (mSyncActionListener != null) {
                            mSyncActionListener.onSyncFinish();
                        }
                        mSyncing = false;

                    }
                } else {
                    // A failed history day still uploads whatever is local, but no listener
                    // callback fires and the sync time is not advanced.
                    LogUtils.LOGD("test sync", "sync local fail");
                    //Synchronization failed
                    SyncDataToServerTask.getInstance(mContext).startSyncLocalDataToServer();
                    mSyncing = false;
                }

            }
        }
    };

    /**
     * callback for dataManager persons requests
     */
    private class PersonsObserver implements DataObserver<Persons> {
        @Override
        public void onGet(int status, List<Persons> persons) {

            //not used
        }

        @Override
        public void onPost(int status, Persons persons) {
            LogUtils.LOGD("test sync", "on post person " + persons.toString());
        }

        @Override
        public void onDelete(int status) {

        }

        @Override
        public void onPatch(int status) {

        }

        @Override
        public void onException(CloudDataException e) {

        }
    }

    /**
     * The person observer receives replies for Persons requests made through this DataManager.
     */
    private SyncManager(Context context) {
        mContext = context;
        mDataManager = new DataManager(mContext);
        mDataManager.setCompatibleMode(true);
        //register person observer
        mDataManager.registerObserver(new PersonsObserver(), Persons.class);
    }

    /**
     * Lazily created single instance; the context from the first call is kept for its lifetime.
     */
    public static SyncManager getSyncManger(Context context) {
        if (sManager == null) {
            sManager = new SyncManager(context);
        }
        return sManager;
    }

    /**
     * Resets the day counter to -1 so the first reply of the new run is treated as today's; a call
     * during a run is only logged.
     */
    public void startSync() {
        LogUtils.LOGD("test sync", "call start sync ");
        if (mSyncing) {
            LogUtils.LOGD("test sync", "sync manager is syncing");
        } else {
            mSyncing = true;
            mCurrentSyncDayBeforeToday = -1;
            if (!hasSyncPedometerInfo) {
                mHandler.sendEmptyMessage(MSG_SET_TIME);
            } else {
                mHandler.sendEmptyMessage(MSG_GET_OVERVIEW_DATA);
            }
            if (mSyncActionListener != null) {
                mSyncActionListener.onSyncStart();
            }
        }

    }

    /**
     * Dropping every pending message also cancels the timeout and any queued setup write; the
     * listener hears onSyncFinish though no upload is started.
     */
    public void stopSync() {
        LogUtils.LOGD("test sync", "call stop sync ");
        mHandler.removeCallbacksAndMessages(null);
        mSyncing = false;
        if (mSyncActionListener != null) {
            mSyncActionListener.onSyncFinish();
        }
    }

    /**
     * Chooses the first history day: 29 when no sync time is stored, otherwise the day gap from
     * the stored time clamped to 0..29, and a negative gap becomes 0. Example: a gap of 4 requests
     * days 4, 3, 2, 1 and 0 in turn, while a gap of 40 is capped at 29, giving 30 requests.
     */
    private void syncDataAfterLastUpdateTime() {
        LocalSyncTime localSyncTime = DatabaseHelper.getInstance().getSyncTime();
        if (localSyncTime == null) {
            getDetailActivityOrSleepQuality(MAX_STORE_DAY);
            LogUtils.LOGD("test sync", "last update time get activity from day " + MAX_STORE_DAY);
        } else {
            Calendar currentCalendar = Calendar.getInstance();
            int days = Utils.dateInterval(currentCalendar.getTimeInMillis(), localSyncTime.getSyncTime());
            if (days > MAX_STORE_DAY) {
                days = MAX_STORE_DAY;
            }
            if (days < 0) {
                days = 0;
            }
            LogUtils.LOGD("test sync", "last update time get activity from day " + days);
            getDetailActivityOrSleepQuality(days);
        }

    }

    /**
     * Records the day first so the reply handler and saveLastSyncTime know which day was
     * requested, then writes the request and arms the 12 s timeout.
     */
    public void getDetailActivityOrSleepQuality(int day) {
        mCurrentSyncDayBeforeToday = day;
        GatewayProxy.getInstance().writeDateToDevice(PedometerCommandFactory.getInstance().produceGetDetailCommand(day));
        mHandler.sendEmptyMessageDelayed(MSG_CHECK_SYNC, SYNC_MAX_PERIOD);
    }

    /**
     * Creates the record for the current person when none exists, then stores the clock time
     * shifted back by mCurrentSyncDayBeforeToday days. Example: after day 0 the stored time is
     * now, so the next run's gap is 0 and only day 0 is re-read.
     */
    private void saveLastSyncTime() {

        LocalSyncTime localSyncTime = DatabaseHelper.getInstance().getSyncTime();
        if (localSyncTime == null) {
            localSyncTime = new LocalSyncTime();
            localSyncTime.setPersonId(DatabaseHelper.getInstance().getPersonFromDataBase().getServerId());
        }
        localSyncTime.setSyncTime(getCollectTimeByDayBeforeToday(mCurrentSyncDayBeforeToday));
        localSyncTime.save();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        LogUtils.LOGD("test sync", "save person sync time: " + mCurrentSyncDayBeforeToday + " " + simpleDateFormat.format(getCollectTimeByDayBeforeToday(mCurrentSyncDayBeforeToday)));
    }

    /**
     * Same time of day, dayBeforeToday calendar days earlier; day 2 taken at 14:30 gives two days
     * ago at 14:30.
     */
    private long getCollectTimeByDayBeforeToday(int dayBeforeToday) {
        Calendar date = (Calendar) Calendar.getInstance().clone();
        date.add(Calendar.DATE, 0 - dayBeforeToday);
        return date.getTimeInMillis();
    }


    /**
     * Whatever delivers device detail data must report through this object for the chain to
     * advance.
     */
    public SyncDataObserver getSyncDataObserver() {
        return mSyncDataObserver;
    }

    public void setSyncActionListener(SyncActionListener syncActionListener) {
        mSyncActionListener = syncActionListener;
    }

    /**
     * Setting false forces the full setup chain on the next startSync.
     */
    public void setHasSyncPedometerInfo(boolean hasSyncPedometerInfo) {
        this.hasSyncPedometerInfo = hasSyncPedometerInfo;
    }

    public boolean isHasSyncPedometerInfo() {
        return hasSyncPedometerInfo;
    }
}
