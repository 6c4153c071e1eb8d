/*
 * Keeps one row per day and person in t_activity_sync_date. setSyncTime cuts any time down to
 * local midnight, so saveToDateBase can skip the insert when that day and person are already
 * stored.
 */
package com.evrebex.tracker.pedometer.database;

import com.evrebex.portal.data.activeandroid.Model;
import com.evrebex.portal.data.activeandroid.annotation.Column;
import com.evrebex.portal.data.activeandroid.annotation.Table;
import com.evrebex.portal.data.activeandroid.query.Select;

import java.util.Calendar;

@Table(name = "t_activity_sync_date")
public class ActivitySyncDate extends Model {

    @Column(name = "sync_time")
    private long syncTime;

    @Column(name = "person_id")
    private String personId;

    public long getSyncTime() {
        return syncTime;
    }

    /**
     * Keeps only the date: 14:32 and 09:10 on the same day both store that day's 00:00:00.000 in
     * the default time zone.
     */
    public void setSyncTime(final long synctime) {
        Calendar calendar = (Calendar) (Calendar.getInstance().clone());
        calendar.setTimeInMillis(synctime);

        calendar.set(Calendar.HOUR_OF_DAY,
                Calendar.getInstance().getActualMinimum(Calendar.HOUR_OF_DAY));

        calendar.set(Calendar.MINUTE,
                Calendar.getInstance().getActualMinimum(Calendar.MINUTE));

        calendar.set(Calendar.SECOND,
                Calendar.getInstance().getActualMinimum(Calendar.SECOND));

        calendar.set(Calendar.MILLISECOND,
                Calendar.getInstance().getActualMinimum(Calendar.MILLISECOND));

        this.syncTime = calendar.getTimeInMillis();
    }

    /**
     * Inserts only when no row has the same day and person; an existing row is left as it is.
     */
    public void saveToDateBase() {
        ActivitySyncDate existSync = new Select().from(ActivitySyncDate.class)
                .where("sync_time = ? and person_id like ?", syncTime, personId).executeSingle();

        if (existSync == null) {
            this.save();
        }
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String userId) {
        this.personId = userId;
    }
}
