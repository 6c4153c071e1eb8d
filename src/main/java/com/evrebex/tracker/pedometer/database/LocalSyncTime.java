/*
 * Persisted t_sync_time row pairing a person's server id with a sync timestamp.
 * DatabaseHelper.getSyncTime loads this row for the current person by matching person_id.
 */
package com.evrebex.tracker.pedometer.database;

import com.evrebex.portal.data.activeandroid.Model;
import com.evrebex.portal.data.activeandroid.annotation.Column;
import com.evrebex.portal.data.activeandroid.annotation.Table;

@Table(name = "t_sync_time")
public class LocalSyncTime extends Model {
    @Column(name = "sync_time")
    private long syncTime;

    @Column(name = "person_id")
    private String personId;

    public long getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }
}
