/*
 * Uploads locally stored activity and sleep-quality records to the server one day-list at a time,
 * activities first. startSyncLocalDataToServer asks the server for its newest Activities record.
 * ActivityDataObserver then posts the local day-list DatabaseHelper returns for that timestamp, or
 * for the oldest local timestamp when the server has none, and each post reply triggers the next
 * list. When no list qualifies, the same get-then-post loop runs for SleepQualities, and the run
 * ends once no sleep list qualifies. The outer mSyncing flag, shared by both observers, blocks a
 * second run until a branch clears it.
 */
package com.evrebex.tracker.pedometer.main.sync;

import android.content.Context;

import com.evrebex.android.Data.DataManager;
import com.evrebex.portal.data.cache.DataMethod;
import com.evrebex.portal.data.cache.Exception.CloudDataException;
import com.evrebex.portal.data.cache.data.DataObserver;
import com.evrebex.tracker.pedometer.common.LogUtils;
import com.evrebex.tracker.pedometer.common.Utils;
import com.evrebex.tracker.pedometer.database.Activities;
import com.evrebex.tracker.pedometer.database.DatabaseHelper;
import com.evrebex.tracker.pedometer.database.Persons;
import com.evrebex.tracker.pedometer.database.SleepQualities;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SyncDataToServerTask {
    private DataManager mDataManager;
    private static SyncDataToServerTask syncDataToServerTask;
    private Context mContext;
    /**
     * True from a started server query until an observer reaches a stop branch or an exception;
     * while true, startSyncLocalDataToServer returns at once.
     */
    private boolean mSyncing;
    /**
     * Used only to format collect times for log lines.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Registering both observers routes every get and post reply for Activities and SleepQualities
     * on this DataManager to the matching inner class, which is what chains the upload steps
     * together.
     */
    private SyncDataToServerTask(Context context) {
        mContext = context;
        mDataManager = new DataManager(mContext);
        mDataManager.setCompatibleMode(true);
        mDataManager.registerObserver(new ActivityDataObserver(), Activities.class);
        mDataManager.registerObserver(new SleepQualitiesObserver(), SleepQualities.class);
    }

    /**
     * Lazily created single instance; the context from the first call is kept and later contexts
     * are ignored.
     */
    public static SyncDataToServerTask getInstance(Context context) {
        if (syncDataToServerTask == null) {
            syncDataToServerTask = new SyncDataToServerTask(context);
        }
        return syncDataToServerTask;
    }

    public void startSyncLocalDataToServer() {
        if (mSyncing) {
            LogUtils.LOGD("test sync", "is syncing local data to server will return");
            return;
        }
        Persons currentPersons = DatabaseHelper.getInstance().getPersonFromDataBase();
        if (currentPersons == null) {
            LogUtils.LOGD("test sync", "get person null will not start sync");
            // The flag stays false, so a later call can retry once a person is stored.
            mSyncing = false;
        } else {
            mSyncing = true;
            // The reply arrives in ActivityDataObserver.onGet; the headers limit it to the
            // server's newest activity record.
            mDataManager.getSubData(Persons.class, currentPersons.getServerId(), Activities.class).heads(getLatestRecordHeader()).execute();
            LogUtils.LOGD("test sync", "start sync local data to server");
        }
    }

    /**
     * Newest first by collectTime, offset 0, size 1: asks for at most the single latest record,
     * whose collectTime marks where the server's data ends.
     */
    public List<NameValuePair> getLatestRecordHeader() {
        List<NameValuePair> requestHeader = new ArrayList<NameValuePair>();
        NameValuePair orderPair = new BasicNameValuePair("order", "collectTime desc");
        NameValuePair start = new BasicNameValuePair("start", "0");
        NameValuePair size = new BasicNameValuePair("size", "1");
        requestHeader.add(orderPair);
        requestHeader.add(start);
        requestHeader.add(size);
        return requestHeader;
    }


    /**
     * Attached to every post request, naming collectTime under the "unique" key.
     */
    public List<NameValuePair> getUniqueRecordHeader() {
        List<NameValuePair> requestHeader = new ArrayList<NameValuePair>();
        NameValuePair uniquePair = new BasicNameValuePair("unique", "collectTime");
        requestHeader.add(uniquePair);
        return requestHeader;
    }

    /**
     * Returns false only when Utils.dateInterval reports zero days between now and collectTime.
     * Such a day-list is neither posted nor stepped past, which ends the current phase. Any
     * nonzero interval allows the post.
     */
    public boolean canSaveToServer(long collectTime) {
        int day = Utils.dateInterval(Calendar.getInstance().getTimeInMillis(), collectTime);
        LogUtils.LOGD("test sync", " save to server " + day);
        return day != 0;

    }

    /**
     * Handles replies for Activities: onGet picks the starting timestamp, each onPost moves on to
     * the next day-list, and a list that cannot be saved hands over to the sleep-quality query.
     */
    private class ActivityDataObserver implements DataObserver<Activities> {

        /**
         * Last record of the most recently posted list; onPost reads its collectTime to look up
         * the following list.
         */
        private Activities mLastPostActivities;

        @Override
        public void onGet(int status, List<Activities> activities) {
            long latestActivityTimeStamps;
            // A 404 or an empty result means the server holds no activities, so the walk starts
            // from the oldest local activity instead of the server's latest one.
            if (status == HttpURLConnection.HTTP_NOT_FOUND || activities.size() == 0) {
                Persons currentPersons = DatabaseHelper.getInstance().getPersonFromDataBase();
                if (currentPersons == null) {
                    LogUtils.LOGD("test sync", "person is null stop sync");
                    mSyncing = false;
                    return;
                }
                latestActivityTimeStamps = DatabaseHelper.getInstance().getOldestActivitiesTimeStamps(DatabaseHelper.getInstance().getPersonFromDataBase());
                LogUtils.LOGD("test sync", "server never save activities ,will post oldest one");
            } else {
                // Results are ordered newest first, so index 0 carries the server's latest collect
                // time.
                latestActivityTimeStamps = activities.get(0).getCollectTime();
                LogUtils.LOGD("test sync", "server has saved activities,will post later one " + simpleDateFormat.format(latestActivityTimeStamps));
            }
            Persons currentPersons = DatabaseHelper.getInstance().getPersonFromDataBase();
            if (currentPersons != null) {
                // The person's server id keys both the post and the fallback sleep-quality query.
                List<Activities> activitiesList = DatabaseHelper.getInstance().getOneDayActivitiesListByTimeStamps(latestActivityTimeStamps, currentPersons);
                // A null list, or one whose first record has a zero day interval from now, ends
                // the activity phase.
                if (activitiesList != null && canSaveToServer(activitiesList.get(0).getCollectTime())) {
                    // post activities
                    mDataManager.post(Persons.class, currentPersons.getServerId())
                            .post(Activities.class, null)
                            .value(activitiesList)
                            .relation(DataMethod.Relation.ONE_TO_MANY)
                            .heads(getUniqueRecordHeader())
                            .execute();
                    // Remember the last record posted; onPost continues from its collectTime.
                    mLastPostActivities = activitiesList.get(activitiesList.size() - 1);
                    LogUtils.LOGD("test sync", " has no sync till yesterday post later activities " + simpleDateFormat.format(mLastPostActivities.getCollectTime()));
                } else {
                    // get sleep qualities
                    mDataManager.getSubData(Persons.class, currentPersons.getServerId(), SleepQualities.class).heads(getLatestRecordHeader()).execute();
                    LogUtils.LOGD("test sync", " has sync till yesterday will get sleep quality  ");
                }
            } else {
                LogUtils.LOGD("test sync", "person is null will stop sync  ");
                mSyncing = false;
            }

        }

        @Override
        public void onPost(int status, Activities object) {
            Persons currentPersons = DatabaseHelper.getInstance().getPersonFromDataBase();
            if (currentPersons != null) {

                List<Activities> activitiesList = DatabaseHelper.getInstance().getOneDayActivitiesListByTimeStamps(mLastPostActivities.getCollectTime(), currentPersons);
                if (activitiesList != null && canSaveToServer(activitiesList.get(0).getCollectTime())) {
                    // post activities
                    mDataManager.post(Persons.class, currentPersons.getServerId()).post(Activities.class, null).value(activitiesList).relation(DataMethod.Relation.ONE_TO_MANY).heads(getUniqueRecordHeader()).execute();
                    mLastPostActivities = activitiesList.get(activitiesList.size() - 1);
                    LogUtils.LOGD("test sync", " has no sync till yesterday posting " + simpleDateFormat.format(mLastPostActivities.getCollectTime()));
                } else {
                    // get sleep qualities
                    mDataManager.getSubData(Persons.class, currentPersons.getServerId(), SleepQualities.class).heads(getLatestRecordHeader()).execute();
                    LogUtils.LOGD("test sync", " has sync till yesterday get sleep quality " + simpleDateFormat.format(mLastPostActivities.getCollectTime()) + " get sleep quality");

                }
            } else {
                LogUtils.LOGD("test sync", " get person null will stop sync  ");
                mSyncing = false;
            }
        }

        @Override
        public void onException(CloudDataException exception) {
            // Any exception on an activity request ends the run by clearing the shared flag, so
            // the next startSyncLocalDataToServer begins afresh.
            mSyncing = false;
            LogUtils.LOGD("test sync", " exception end sync to server  ");

        }

        @Override
        public void onDelete(int status) {

        }

        @Override
        public void onPatch(int status) {

        }
    }

    /**
     * Same get-then-post walk as ActivityDataObserver, but for sleep qualities and as the final
     * phase, so its stop branches clear mSyncing.
     */
    private class SleepQualitiesObserver implements DataObserver<SleepQualities> {

        private SleepQualities mLastPostSleepQualities;

        @Override
        public void onGet(int status, List<SleepQualities> sleepQualitieses) {
            long latestSleepQualitiesTimeStamps;
            // No sleep qualities on the server: start from the oldest local one.
            if (status == HttpURLConnection.HTTP_NOT_FOUND || sleepQualitieses.size() == 0) {
                Persons currentPersons = DatabaseHelper.getInstance().getPersonFromDataBase();
                if (currentPersons == null) {
                    LogUtils.LOGD("test sync", "person is null stop sync");
                    mSyncing = false;
                    return;
                }
                latestSleepQualitiesTimeStamps = DatabaseHelper.getInstance().getOldestSleepQualitiesTimeStamps(DatabaseHelper.getInstance().getPersonFromDataBase());
                LogUtils.LOGD("test sync", "server never save sleep quality ,post oldest one sleep");
            } else {
                // Newest-first ordering puts the server's latest sleep collect time at index 0.
                latestSleepQualitiesTimeStamps = sleepQualitieses.get(0).getCollectTime();
                LogUtils.LOGD("test sync", "server has saved sleep quality ,post later one " + simpleDateFormat.format(latestSleepQualitiesTimeStamps));
            }
            Persons currentPersons = DatabaseHelper.getInstance().getPersonFromDataBase();
            if (currentPersons != null) {
                List<SleepQualities> sleepQualitiesList = DatabaseHelper.getInstance().getOneDaySleepQualitiesListByTimeStamps(latestSleepQualitiesTimeStamps, currentPersons);
                if (sleepQualitiesList != null && canSaveToServer(sleepQualitiesList.get(0).getCollectTime())) {
                    //post sleep qualities
                    mDataManager.post(Persons.class, currentPersons.getServerId())
                            .post(SleepQualities.class, null)
                            .value(sleepQualitiesList)
                            .relation(DataMethod.Relation.ONE_TO_MANY)
                            .heads(getUniqueRecordHeader())
                            .execute();
                    // Remember the last record posted; onPost continues from its collectTime.
                    mLastPostSleepQualities = sleepQualitiesList.get(sleepQualitiesList.size() - 1);
                    LogUtils.LOGD("test sync", " has no sync till yesterday posting  " + simpleDateFormat.format(mLastPostSleepQualities.getCollectTime()));

                } else {
                    // Nothing left to post: this is the normal end of a whole upload run.
                    mSyncing = false;
                    LogUtils.LOGD("test sync", " query no sleep quality end ");
                }
            } else {
                LogUtils.LOGD("test sync", "person is null stop sync");
                mSyncing = false;
            }
        }

        @Override
        public void onPost(int status, SleepQualities object) {
            Persons currentPersons = DatabaseHelper.getInstance().getPersonFromDataBase();
            if (currentPersons != null) {
                List<SleepQualities> sleepQualitiesList = DatabaseHelper.getInstance().getOneDaySleepQualitiesListByTimeStamps(mLastPostSleepQualities.getCollectTime(), currentPersons);
                if (sleepQualitiesList != null && canSaveToServer(sleepQualitiesList.get(0).getCollectTime())) {
                    // post sleep qualities
                    mDataManager.post(Persons.class, currentPersons.getServerId()).post(SleepQualities.class, null).value(sleepQualitiesList).relation(DataMethod.Relation.ONE_TO_MANY).heads(getUniqueRecordHeader()).execute();
                    mLastPostSleepQualities = sleepQualitiesList.get(sleepQualitiesList.size() - 1);
                    LogUtils.LOGD("test sync", " has no sync till yesterday post " + simpleDateFormat.format(mLastPostSleepQualities.getCollectTime()));

                } else {
                    // Normal end of the upload once no further sleep list qualifies.
                    mSyncing = false;
                    LogUtils.LOGD("test sync", " query no sleep quality end ");
                }
            } else {
                LogUtils.LOGD("test sync", "person is null stop sync");
                mSyncing = false;
            }
        }

        @Override
        public void onException(CloudDataException exception) {
            // An exception on a sleep request ends the run the same way as one on activities.
            mSyncing = false;
            LogUtils.LOGD("test sync", " exception end sync to server  ");

        }

        @Override
        public void onDelete(int status) {
        }

        @Override
        public void onPatch(int status) {
        }
    }
}
