/*
 * Holds one pedometer record of steps, calories and distance for one person at one collect time,
 * stored in t_activities. saveToDataBase attaches the record to the person that DatabaseHelper
 * returns. It then updates the row with the same time and person, or inserts this one, and
 * recomputes distance from the step count either way. clone gives a field copy that
 * ActivitiesStatisticHelper sums into, so its totals leave the queried records unchanged.
 */
package com.evrebex.tracker.pedometer.database;

import com.evrebex.portal.data.NoSerialize;
import com.evrebex.portal.data.activeandroid.Model;
import com.evrebex.portal.data.activeandroid.annotation.Column;
import com.evrebex.portal.data.activeandroid.annotation.Table;
import com.evrebex.portal.data.activeandroid.query.Select;
import com.evrebex.portal.data.cache.data.CloudData;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

@Table(name = "t_activities")
public class Activities extends Model implements CloudData<Activities>, Cloneable, Serializable {

    /**
     * Epoch milliseconds of the sample; saveToDataBase uses it together with person_id to find an
     * existing record.
     */
    @Column(name = "collect_time")
    private long collectTime;

    @Column(name = "steps")
    private int steps;

    @Column(name = "calories")
    private double calories;

    @Column(name = "distance")
    private int distance;

    /**
     * Left out of serialization; it is set from the current person's server id when the record is
     * first inserted.
     */
    @Column(name = "person_id")
    @NoSerialize
    private String personId;

    public double getCalories() {
        return calories;
    }

    public void setCalories(double calories) {
        this.calories = calories;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public long getCollectTime() {
        return collectTime;
    }

    public void setCollectTime(long collectTime) {
        this.collectTime = collectTime;
    }

    @Override
    public String toString() {

        // Formats the time in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((new Date(collectTime)).getTime())
                + "---record-" + "steps:" + steps + " distance:" + distance
                + " calories:" + calories + "--personId:" + personId;

    }

    @Override
    public Class<Activities> getClassType() {
        return Activities.class;
    }

    @Override
    public void setData(Activities activities) {
    }

    @Override
    public void setId(String id) {
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String userId) {
        this.personId = userId;
    }

    public void saveToDataBase() {

        Persons persons = DatabaseHelper.getInstance().getPersonFromDataBase();
        // With no person (none yet, or logged out) the record has no owner to be saved under.
        if (persons == null) {
            return;
        }
        // The match is on the exact collect time, so samples even a millisecond apart stay
        // separate rows.
        Activities existActivities = new Select().from(Activities.class)
                .where("collect_time = ? and person_id like ?", collectTime, persons.getServerId()).executeSingle();

        if (existActivities != null) {
            existActivities.setCalories(calories);
            existActivities.setSteps(steps);
            existActivities.setCollectTime(collectTime);
            // Distance is derived from steps, not taken from the setter, and integer division
            // truncates: a product of 2,500 gives 2.
            existActivities.setDistance((steps * Persons.PERSON_STEP_LENGTH) / 1000);
            existActivities.save();
        } else {
            this.setDistance((steps * Persons.PERSON_STEP_LENGTH) / 1000);
            // The owner always comes from the current person and replaces any personId set
            // earlier.
            this.setPersonId(persons.getServerId());
            this.save();
        }
    }

    /**
     * Returns a field-by-field copy. If CloneNotSupportedException is thrown, the trace is printed
     * and null is returned.
     */
    @Override
    protected Activities clone() {
        Activities cloneValue = null;

        try {
            cloneValue = (Activities) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return cloneValue;
    }
}
