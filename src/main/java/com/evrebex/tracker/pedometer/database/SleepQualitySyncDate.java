/*
 * SleepQualitySyncDate records, per person, the days that sleep quality has been synced for, in
 * table t_sleep_quality_sync_date. setSyncTime reduces any timestamp to the start of its local
 * day, so every time within one day maps to one key. saveToDateBase then inserts the record only
 * if that day and person are not already stored.
 */
package com.evrebex.tracker.pedometer.database;

import com.evrebex.portal.data.activeandroid.Model;
import com.evrebex.portal.data.activeandroid.annotation.Column;
import com.evrebex.portal.data.activeandroid.annotation.Table;
import com.evrebex.portal.data.activeandroid.query.Select;

import java.util.Calendar;

@Table(name = "t_sleep_quality_sync_date")
public class SleepQualitySyncDate extends Model {

    @Column(name = "sync_time")
    private long syncTime;
    @Column(name = "person_id")
    private String personId;

    public SleepQualitySyncDate() {

    }

    public long getSyncTime() {
        return syncTime;
    }

    /**
     * Sets hour, minute, second and millisecond to their minimums, which gives local midnight. Any
     * time during a day becomes the same value, which is what makes the duplicate check in
     * saveToDateBase match per day.
     */
    public void setSyncTime(long syncTime) {
        Calendar endDate = (Calendar) Calendar.getInstance().clone();
        endDate.setTimeInMillis(syncTime);
        endDate.set(Calendar.HOUR_OF_DAY, Calendar.getInstance()
                .getActualMinimum(Calendar.HOUR_OF_DAY));
        endDate.set(Calendar.MINUTE, Calendar.getInstance()
                .getActualMinimum(Calendar.MINUTE));
        endDate.set(Calendar.SECOND, Calendar.getInstance()
                .getActualMinimum(Calendar.SECOND));
        endDate.set(Calendar.MILLISECOND, Calendar.getInstance()
                .getActualMinimum(Calendar.MILLISECOND));
        this.syncTime = endDate.getTimeInMillis();
    }

    /**
     * Call setSyncTime and setPersonId first, because the lookup uses both. If a matching row
     * exists, nothing is written.
     */
    public void saveToDateBase() {
        SleepQualitySyncDate temp = new Select().from(SleepQualitySyncDate.class)
                .where("sync_time = ? and person_id like ?",syncTime,personId).executeSingle();
        if (temp == null){
            save();
        }
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }
}
