package com.evrebex.tracker.pedometer.common;

import com.evrebex.tracker.pedometer.database.Activities;
import com.evrebex.tracker.pedometer.database.ActivitiesStatisticHelper;
import com.evrebex.tracker.pedometer.database.DatabaseHelper;
import com.evrebex.tracker.pedometer.database.Persons;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Holds today's activity totals received in real time from the device.
 */
public class TodayActivityHolder {
    /**
     * Eager singleton that holds the latest totals received from the device.
     */
    private static TodayActivityHolder sTodayActivityHolder = new TodayActivityHolder();
    /**
     * Starts at -1 until the first update, so isSameDay is false before any data arrives.
     */
    private int mLastDay = -1;
    private int mLastYear = -1;
    /**
     * latest totals of the day given by mLastDay and mLastYear
     */
    private Activities mActivities = new Activities();

    public static TodayActivityHolder getInstance() {
        return sTodayActivityHolder;
    }

    /**
     * Stores the latest totals and remembers the current day.
     *
     * @param activities
     */
    public void updateTodayActivity(Activities activities) {
        // Values are copied into the held object and the argument is not kept. Person id is not
        // copied.
        mActivities.setSteps(activities.getSteps());
        mActivities.setCalories(activities.getCalories());
        mActivities.setDistance(activities.getDistance());
        // Day of year together with year identifies the day, so the same day number in another
        // year does not match.
        mLastDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        mLastYear = Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * Returns how much the held totals exceed today's totals in the database;
     * empty if the held totals are not from today or not larger.
     *
     * @return
     */
    public Activities getTodayDiffFromDbAndCurrent() {
        Activities activities = new Activities();
        Calendar calendar = Calendar.getInstance();
        // A stale day or a missing person gives an empty Activities, never null.
        if (isSameDay(calendar)) {
            Persons persons = DatabaseHelper.getInstance().getPersonFromDataBase();
            if (persons != null) {
                HashMap<Integer, Activities> activitiesHashMap = ActivitiesStatisticHelper.getInstance().getDayActivitiesList(calendar, persons.getServerId());
                Activities databaseTodaySumActivities = ActivitiesStatisticHelper.getInstance().getSumDate(activitiesHashMap);
                // Steps alone decide whether a difference is returned. E.g. 1200 held steps
                // against 1000 in the database gives 200. Distance and calories are then
                // subtracted as they are.
                if (mActivities.getSteps() > databaseTodaySumActivities.getSteps()) {
                    //the difference of steps step =  today's history from ble  - today's record from db
                    activities.setSteps(mActivities.getSteps() - databaseTodaySumActivities.getSteps());
                    activities.setDistance(mActivities.getDistance() - databaseTodaySumActivities.getDistance());
                    activities.setCalories(mActivities.getCalories() - databaseTodaySumActivities.getCalories());
                }
            }

        }
        return activities;
    }

    private boolean isSameDay(Calendar calendar) {
        return mLastDay == calendar.get(Calendar.DAY_OF_YEAR) && mLastYear == calendar.get(Calendar.YEAR);
    }

    public Activities getTodayActivity() {
        // Returns the held object itself, so changes made by a caller affect later diffs.
        return mActivities;
    }
}
