/*
 * SleepQualities is one sleep-quality sample for the current person, stored in t_sleep_qualities
 * and keyed by collect time. getSleepQualityType maps a raw quality number to deep sleep, light
 * sleep or no sleep. saveToDataBase looks up the current person through DatabaseHelper and then
 * either updates an existing sample with the same collect time and person or inserts this one.
 */
package com.evrebex.tracker.pedometer.database;

import static com.evrebex.tracker.pedometer.common.LogUtils.LOGD;
import static com.evrebex.tracker.pedometer.common.LogUtils.makeLogTag;

import com.evrebex.portal.data.NoSerialize;
import com.evrebex.portal.data.activeandroid.Model;
import com.evrebex.portal.data.activeandroid.annotation.Column;
import com.evrebex.portal.data.activeandroid.annotation.Table;
import com.evrebex.portal.data.activeandroid.query.Select;
import com.evrebex.portal.data.cache.data.CloudData;
import com.evrebex.tracker.pedometer.main.SleepQualityType;

import java.text.SimpleDateFormat;
import java.util.Date;

@Table(name = "t_sleep_qualities")
public class SleepQualities extends Model implements CloudData<SleepQualities> {

    /**
     * Epoch milliseconds. toString formats it as local date and time.
     */
    @Column(name = "collect_time")
    private long collectTime;
    @Column(name = "quality")
    private int quality = 0;
    /**
     * Holds the owning person's serverId. It is set by saveToDataBase on insert and is excluded
     * from serialization.
     */
    @NoSerialize
    @Column(name = "person_id")
    private String personId;

    public long getCollectTime() {
        return collectTime;
    }

    public void setCollectTime(long collectTime) {
        this.collectTime = collectTime;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    /**
     * Lower values mean deeper sleep: below 3 is deep, 3 to 10 is light, and 11 or more is no
     * sleep. For example, 2 is deep, 10 is light and 11 is no sleep. Negative values also count as
     * deep.
     */
    public static SleepQualityType getSleepQualityType(int sleepQuality) {
        if (sleepQuality < 3) {
            return SleepQualityType.DEEP_SLEEP;
        } else if (sleepQuality >= 3
                && sleepQuality < 11) {
            return SleepQualityType.LIGHT_SLEEP;
        } else {
            return SleepQualityType.NO_SLEEP;
        }
    }

    public String toString() {
        return "time:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new Date(collectTime))
                + "--quality:" + quality;
    }

    @Override
    public Class<SleepQualities> getClassType() {
        return null;
    }

    @Override
    public void setData(SleepQualities sleepQualities) {

    }

    public void setId(String id){

    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    /**
     * Keeps one row per collect time and current person. If a row exists, only its quality is
     * overwritten. Otherwise this object takes the person's serverId and is inserted. Nothing is
     * saved when there is no current person.
     */
    public void saveToDataBase(){
        Persons person = DatabaseHelper.getInstance().getPersonFromDataBase();
        // With no person (none yet, or logged out) the record has no owner to be saved under.
        if (person == null) {
            return;
        }
        // Matching uses collect_time plus the person's serverId. A second sample at the same time
        // replaces the first one's quality instead of adding a row.
        SleepQualities temp = new Select().from(SleepQualities.class)
                .where("collect_time = ? and person_id like ?",collectTime,person.getServerId()).executeSingle();
        if(temp != null){
            temp.setQuality(quality);
            temp.setCollectTime(collectTime);
            temp.save();
            LOGD(makeLogTag(Activities.class),"sleep quality exist replace it");
        } else {
            LOGD(makeLogTag(Activities.class),"sleep quality no exist add it");
            setPersonId(person.getServerId());
            save();
        }
    }
}
