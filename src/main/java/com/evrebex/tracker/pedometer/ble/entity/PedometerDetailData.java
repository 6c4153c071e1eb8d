/*
 * Holds the decoded results of a pedometer read as two independent lists, day activity records and
 * night sleep-quality records, which callers fill through the add methods, replace through the
 * setters and empty with clear. toString renders every entry on its own line, activities first,
 * then sleep records.
 */
package com.evrebex.tracker.pedometer.ble.entity;

import com.evrebex.tracker.pedometer.database.Activities;
import com.evrebex.tracker.pedometer.database.SleepQualities;

import java.util.ArrayList;
import java.util.List;

/**
 * Handled decoded activity and sleep data by pedometers.
 */
public class PedometerDetailData { 
    // mode day activity
    private List<Activities> activityList = new ArrayList<Activities>();
    // mode night sleep
    private List<SleepQualities> sleepQualityList = new ArrayList<SleepQualities>();

    public List<Activities> getActivityList() {
        return activityList;
    }

    /**
     * Stores the caller's list itself, so later add and clear calls change that list; add, clear
     * and toString dereference it, so it must not be null.
     */
    public void setActivityList(List<Activities> activityList) {
        this.activityList = activityList;
    }

    public List<SleepQualities> getSleepQualityList() {
        return sleepQualityList;
    }

    public void setSleepQualityList(List<SleepQualities> sleepQualityList) {
        this.sleepQualityList = sleepQualityList;
    }
    
    public void addActivity(Activities activities) {
        this.activityList.add(activities);
    }
    
    public void addSleepQuality(SleepQualities sleepQuality) {
        sleepQualityList.add(sleepQuality);
    }
    
    public void addSleepQualityList(List<SleepQualities> sleepQualityList) {
        this.sleepQualityList.addAll(sleepQualityList);
    }
    
    public void addActivityList(List<Activities> activityList) {
        this.activityList.addAll(activityList);
    }
    
    public void clear() {
        activityList.clear();
        sleepQualityList.clear();
    }
    
    @Override
    public String toString() {
        // With both lists empty the result is an empty string.
        StringBuilder sb = new StringBuilder();
        
        for(Activities activity : activityList) {
            sb.append("PedometerDetailData{activity" + activity.toString() + "}\n");
        }
        
        for(SleepQualities sleepQuality : sleepQualityList) {
            sb.append("PedometerDetailData{sleepQuality" + sleepQuality.toString() + "}\n");
        }
        
        return sb.toString();
    }
}
