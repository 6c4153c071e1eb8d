/*
 * Runs the app's local queries over persons, devices, sleep and activity records and sync markers,
 * using the ActiveAndroid-style Select and Delete builders. The current person is found by reading
 * the first Accounts row, then the Persons row whose account_id equals that account's server id.
 * Records are filtered by a person's server id in person_id. Times passed to queries are epoch
 * milliseconds. One instance is created eagerly and shared through getInstance, and several
 * methods expect an Accounts row to exist.
 */
package com.evrebex.tracker.pedometer.database;

import android.content.Context;

import com.evrebex.portal.data.activeandroid.query.Delete;
import com.evrebex.portal.data.activeandroid.query.Select;
import com.evrebex.tracker.pedometer.common.LogUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static com.evrebex.tracker.pedometer.common.LogUtils.LOGD;

public class DatabaseHelper {
    /**
     * Created at class load, so getInstance never returns null; the context is set separately by
     * init.
     */
    private static DatabaseHelper sDatabaseHelper = new DatabaseHelper();
    private Context mContext;

    static private final String TAG = LogUtils.makeLogTag(DatabaseHelper.class);

    /**
     * Upserts by server_id. A new person is linked to the first Accounts row, which must exist or
     * accounts.getServerId() throws NullPointerException. An existing row gets the nine profile
     * fields copied below but keeps its own account id, and the incoming object itself is not
     * saved in that case.
     */
    public void updateDatabasePerson(Persons curPersons) {
        Persons storedPerson = new Select().from(Persons.class).where("server_id = ?", curPersons.getServerId())
                .executeSingle();
        if (storedPerson == null) {
            Accounts accounts = new Select().from(Accounts.class).executeSingle();
            curPersons.setAccountId(accounts.getServerId());
            curPersons.save();
        } else {
            storedPerson.setGender(curPersons.getGender());
            storedPerson.setGoal(curPersons.getGoal());
            storedPerson.setBirthDate(curPersons.getBirthDate());
            storedPerson.setWeight(curPersons.getWeight());
            storedPerson.setNickName(curPersons.getNickName());
            storedPerson.setHeight(curPersons.getHeight());
            storedPerson.setPhotoUrl(curPersons.getPhotoUrl());
            storedPerson.setStepLength(curPersons.getStepLength());
            storedPerson.setLastSyncTime(curPersons.getLastSyncTime());
            storedPerson.save();
        }
    }

    /**
     * Returns null when there is no account or no person linked to it.
     */
    public Persons getPersonFromDataBase() {
        Persons persons = null;
        Accounts accounts = new Select().from(Accounts.class).executeSingle();
        if (accounts != null) {
            String localAccountId = accounts.getServerId();
            persons = new Select().from(Persons.class).where("account_id = ?", localAccountId).executeSingle();
        }
        return persons;
    }

    /**
     * Null when there is no current person or no sync-time row for them.
     */
    public LocalSyncTime getSyncTime() {
        LocalSyncTime syncTime = null;
        Persons person = getPersonFromDataBase();
        if (person != null) {
            syncTime = new Select().from(LocalSyncTime.class).where("person_id like ?", person.getServerId())
                    .executeSingle();
        }

        return syncTime;
    }

    /**
     * Expects an Accounts row; it targets the Persons row tied to that account.
     */
    public void deleteDatabasePerson() {
        Accounts account = new Select().from(Accounts.class).executeSingle();
        new Delete().from(Persons.class).where("account_id = ?", account.getServerId()).executeSingle();
    }

    /**
     * Removes every Device row, whatever person it belongs to.
     */
    public void deleteDatabasePedometer() {
        new Delete().from(Device.class).execute();
    }

    public void init(Context context) {
        this.mContext = context;
    }

    private DatabaseHelper() {

    }

    public static DatabaseHelper getInstance() {
        return sDatabaseHelper;
    }

    /**
     * Both bounds are inclusive and compared as epoch milliseconds; results come back oldest
     * first.
     */
    public List<SleepQualities> getSleepRecord(Calendar minTime, Calendar maxTime, Persons owner) {
        return new Select()
                .from(SleepQualities.class)
                .where("collect_time >= ? and collect_time <= ? and person_id like ?",
                        minTime.getTime().getTime(), maxTime.getTime().getTime(), owner.getServerId())
                .orderBy("collect_time asc").execute();
    }

    public List<Activities> getActivityRecords(Date minTime, Date maxTime, Persons owner) {
        return new Select().from(Activities.class)
                .where("collect_time >= ? and collect_time <= ? and person_id like ?",
                        minTime.getTime(), maxTime.getTime(), owner.getServerId())
                .orderBy(" collect_time asc ").execute();
    }

    /**
     * get earliest collect time  in the local data
     * @param owner
     * @return earliest collect time
     */
    public long getOldestActivitiesTimeStamps(Persons owner) {
        // With no rows for the person the current time is returned, so the result is never the
        // initial 0.
        long firstCollectTime = 0;
        Activities oldestTimeActivity = new Select().from(Activities.class)
                .where("person_id like ?", owner.getServerId())
                .orderBy("collect_time asc").executeSingle();
        if(oldestTimeActivity != null) {
            firstCollectTime = oldestTimeActivity.getCollectTime();
        } else{
            firstCollectTime = new Date().getTime();
        }
        return firstCollectTime;
    }

    /**
     * Same as getOldestActivitiesTimeStamps for sleep records: the earliest collect_time, or the
     * current time when there are none.
     */
    public long getOldestSleepQualitiesTimeStamps(Persons owner) {
        long firstCollectTime = 0;
        SleepQualities oldestTimeSleepQualities = new Select().from(SleepQualities.class)
                .where("person_id like ?", owner.getServerId())
                .orderBy("collect_time asc").executeSingle();
        if(oldestTimeSleepQualities != null) {
            firstCollectTime = oldestTimeSleepQualities.getCollectTime();
        } else{
            firstCollectTime = new Date().getTime();
        }
        return firstCollectTime;
    }

    /**
     * Finds the first record strictly after collectTime, then returns that record's whole calendar
     * day, with hour, minute and second set to 0:00:00 and 23:59:59. Passing the last timestamp of
     * one day therefore yields the next day that has data, skipping empty days. For example,
     * collectTime on Monday at 22:00 with the next record on Wednesday at 08:15 returns
     * Wednesday's records. Returns null when owner is null or nothing lies after collectTime, and
     * the list is not sorted.
     */
    public List<Activities> getOneDayActivitiesListByTimeStamps(long collectTime, Persons owner) {
        List<Activities> actRecordList = null;
        if(null != owner){
            Activities nextDayActivity = new Select().from(Activities.class)
                    .where("collect_time > ? and person_id like ?", collectTime, owner.getServerId())
                    .orderBy("collect_time asc").executeSingle();
            if(null != nextDayActivity){
                Calendar calendar = Calendar.getInstance();
                calendar.clear();
                calendar.setTimeInMillis(nextDayActivity.getCollectTime());
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MINUTE, 0);

                long from = calendar.getTimeInMillis();
                // The date strings are built only for the debug log.
                String fromS = new Date(from).toString();
                LOGD(TAG, "activity from: " + fromS);

                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.SECOND, 59);
                calendar.set(Calendar.MINUTE, 59);

                long to = calendar.getTimeInMillis();

                String toS = new Date(to).toString();
                LOGD(TAG, "activity to: " + toS);
                actRecordList = new Select().from(Activities.class)
                        .where("collect_time >= ? and collect_time <= ? and person_id like ?", from, to, owner.getServerId())
                        .execute();
            }
        }
        return actRecordList;
    }

    /**
     * Same day-stepping lookup as getOneDayActivitiesListByTimeStamps, applied to sleep records.
     */
    public List<SleepQualities> getOneDaySleepQualitiesListByTimeStamps(long collectTime, Persons owner) {
        List<SleepQualities> sleepRecordList = null;
        if(null != owner){
            SleepQualities nextDaySleepQualities = new Select().from(SleepQualities.class)
                    .where("collect_time > ? and person_id like ?", collectTime, owner.getServerId())
                    .orderBy("collect_time asc").executeSingle();
            if(null != nextDaySleepQualities){
                Calendar calendar = Calendar.getInstance();
                calendar.clear();
                calendar.setTimeInMillis(nextDaySleepQualities.getCollectTime());
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MINUTE, 0);

                long from = calendar.getTimeInMillis();
                String fromS = new Date(from).toString();
                LOGD(TAG, "sleepquality from: " + fromS);

                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.SECOND, 59);
                calendar.set(Calendar.MINUTE, 59);

                long to = calendar.getTimeInMillis();

                String toS = new Date(to).toString();
                LOGD(TAG, "sleepquality to: " + toS);

                sleepRecordList = new Select().from(SleepQualities.class)
                        .where("collect_time >= ? and collect_time <= ? and person_id like ?", from, to, owner.getServerId())
                        .execute();
            }
        }
        return sleepRecordList;
    }

    /**
     * Returns an empty string, not null, when there is no current person or no device bound to
     * them.
     */
    public String getBindDeviceName() {
        String ret;
        if(getPersonFromDataBase() == null) {
            ret = "";
        } else {
            String personId = getPersonFromDataBase().getServerId();
            Device device = new Select().from(Device.class)
                    .where("person_id like ? ", personId)
                    .executeSingle();
            if(device != null) {
                ret = device.getName();
            } else {
                ret = "";
            }
        }
        return ret;
    }

    /**
     * Matches sync_time exactly, so cal must equal the stored marker to the millisecond; unlike
     * isNightSync it is not normalised to midnight first.
     */
    public boolean isDaySync(Calendar cal, Persons person) {
        boolean isExist = false;
        ActivitySyncDate activity = new Select().from(ActivitySyncDate.class).where("sync_time = ? and person_id like ?", cal.getTimeInMillis(), person.getServerId()).executeSingle();
        if(activity != null){
            isExist = true;
        }
        return isExist;
    }

    /**
     * Works on a clone so the caller's calendar is not modified. The time fields are reset to
     * their minimums, which is midnight, before the exact match.
     */
    public boolean isNightSync(Calendar cal, Persons person) {
        boolean isExist = false;
        Calendar tempCal = (Calendar) cal.clone();
        tempCal.set(Calendar.HOUR_OF_DAY, tempCal.getActualMinimum(Calendar.HOUR_OF_DAY));
        tempCal.set(Calendar.MINUTE, tempCal.getActualMinimum(Calendar.MINUTE));
        tempCal.set(Calendar.SECOND, tempCal.getActualMinimum(Calendar.SECOND));
        tempCal.set(Calendar.MILLISECOND, tempCal.getActualMinimum(Calendar.MILLISECOND));
        SleepQualitySyncDate sleepQuality = new Select().from(SleepQualitySyncDate.class).where("sync_time = ? and person_id like ?", tempCal.getTimeInMillis(), person.getServerId()).executeSingle();
        if(sleepQuality != null){
            isExist = true;
        }
        return isExist;
    }

    /**
     * True when at least seven ActivitySyncDate rows fall between the bounds
     * ActivitiesStatisticHelper returns for cal's week. Rows are counted, not checked for distinct
     * days.
     */
    public boolean isWeekSync(Calendar cal, Persons person) {
        boolean isExist = false;
        Calendar minTime = ActivitiesStatisticHelper.getInstance().getMondayOfThisWeek(cal);
        Calendar maxTime = ActivitiesStatisticHelper.getInstance().getSundayOfThisWeek(cal);
        List<ActivitySyncDate> activitySyncDateList = new Select().from(ActivitySyncDate.class).where("sync_time >= ? and sync_time <= ? and person_id like ?", minTime.getTimeInMillis(), maxTime.getTimeInMillis(), person.getServerId()).execute();
        if(activitySyncDateList != null && activitySyncDateList.size() >= 7){
            isExist = true;
        }
        return isExist;
    }

    /**
     * Requires as many rows as days in cal's month, for example 28 for February in a non-leap year
     * and 31 for January.
     */
    public boolean isMonthSync(Calendar cal, Persons person) {
        boolean isExist = false;
        Calendar minTime = ActivitiesStatisticHelper.getInstance().getMonthMinimumTime(cal);
        Calendar maxTime = ActivitiesStatisticHelper.getInstance().getMonthMaximumTime(cal);
        int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        List<ActivitySyncDate> activitySyncDateList = new Select().from(ActivitySyncDate.class).where("sync_time >= ? and sync_time <= ? and person_id like ?", minTime.getTimeInMillis(), maxTime.getTimeInMillis(), person.getServerId()).execute();
        if(activitySyncDateList != null && activitySyncDateList.size() >= daysInMonth){
            isExist = true;
        }
        return isExist;
    }
}
