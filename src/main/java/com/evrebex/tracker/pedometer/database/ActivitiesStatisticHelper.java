/*
 * Builds step, calorie and distance statistics for one person over a day, week, month or year from
 * stored Activities records. Each get method turns a Calendar into an inclusive millisecond range
 * with the matching minimum and maximum methods. It then queries t_activities for that person and
 * passes the rows to a process method, which groups them by hour, weekday, day of month or month.
 * Each group holds a clone, so summing never writes into the queried records. getMaxValues and
 * getSumDate then reduce a group map to its highest step count or its totals.
 */
package com.evrebex.tracker.pedometer.database;

import com.evrebex.portal.data.activeandroid.query.Select;
import com.evrebex.tracker.pedometer.common.TodayActivityHolder;
import com.evrebex.tracker.pedometer.common.Utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class ActivitiesStatisticHelper {

    /**
     * Created eagerly as the single shared instance; the class has no other fields, so callers
     * share no data through it.
     */
    private static ActivitiesStatisticHelper sActivityStatisticHelper = new ActivitiesStatisticHelper();

    private ActivitiesStatisticHelper() {
        // empty construction
    }

    public static ActivitiesStatisticHelper getInstance() {
        return sActivityStatisticHelper;
    }

    /**
     * Deletes every record of the person whose collect time falls on the given day, from
     * 00:00:00.000 to 23:59:59.999 inclusive in the calendar's time zone.
     */
    public void deleteDayActivities(Calendar day, String personId) {
        Calendar startCollectTime = getDayMinimumTime(day);
        Calendar endCollectTime = getDayMaximumTime(day);

        List<Activities> activitiesList = new Select().from(Activities.class)
                .where("collect_time >= ? and collect_time <= ? and person_id like ?"
                        , startCollectTime.getTimeInMillis(), endCollectTime.getTimeInMillis(), personId).execute();

        for (Activities activities : activitiesList) {
            activities.delete();
        }
    }

    /**
     * Uses the same day range as deleteDayActivities. The map is keyed by hour, 0 to 23, and has
     * no key for an hour without records.
     */
    public HashMap<Integer, Activities> getDayActivitiesList(Calendar day, String personId) {

        Calendar startCollectTime = getDayMinimumTime(day);
        Calendar endCollectTime = getDayMaximumTime(day);

        List<Activities> activitiesList = new Select().from(Activities.class)
                .where("collect_time >= ? and collect_time <= ? and person_id like ?"
                        , startCollectTime.getTimeInMillis(), endCollectTime.getTimeInMillis(), personId).execute();

        return processDayList(activitiesList);
    }

    /**
     * Groups records by hour of day in the default time zone. The first record of an hour is
     * cloned into the map, and later records of that hour are added to the clone. For example, 100
     * steps at 09:05 and 50 steps at 09:40 give key 9 with 150 steps. An empty list gives an empty
     * map.
     */
    public HashMap<Integer, Activities> processDayList(List<Activities> activitiesList) {
        // One calendar is reused for every record; only its time is reset on each pass.
        Calendar calendar = (Calendar) (Calendar.getInstance().clone());
        HashMap<Integer, Activities> hourActivitiesHashMap = new HashMap<>();

        for (Activities activities : activitiesList) {
            calendar.setTimeInMillis(activities.getCollectTime());

            final int hour = calendar.get(Calendar.HOUR_OF_DAY);
            if (!hourActivitiesHashMap.containsKey(hour)) {
                // Cloning keeps the additions below from writing into the caller's record.
                hourActivitiesHashMap.put(hour, activities.clone());
            } else {
                Activities tempActivities = hourActivitiesHashMap.get(hour);
                tempActivities.setSteps(tempActivities.getSteps() + activities.getSteps());
                tempActivities.setCalories(tempActivities.getCalories() + activities.getCalories());
                tempActivities.setDistance(tempActivities.getDistance() + activities.getDistance());
                hourActivitiesHashMap.put(hour, tempActivities.clone());
            }
        }

        return hourActivitiesHashMap;
    }

    /**
     * Keeps the date of a copy and sets each time field to its largest value, giving 23:59:59.999
     * on that day; the input calendar is not changed.
     */
    public Calendar getDayMaximumTime(Calendar day) {
        // The maximum range of the day for the statistics.
        Calendar endCalendar = (Calendar) (day.clone());
        endCalendar.set(Calendar.HOUR_OF_DAY, day.getActualMaximum(Calendar.HOUR_OF_DAY));
        endCalendar.set(Calendar.MINUTE, day.getActualMaximum(Calendar.MINUTE));
        endCalendar.set(Calendar.SECOND, day.getActualMaximum(Calendar.SECOND));
        endCalendar.set(Calendar.MILLISECOND, day.getActualMaximum(Calendar.MILLISECOND));

        return endCalendar;
    }

    /**
     * Works like the maximum but sets each time field to its smallest value, giving 00:00:00.000
     * on that day.
     */
    public Calendar getDayMinimumTime(Calendar day) {
        // The minimum range of the day for the statistics.
        Calendar startCalendar = (Calendar) (day.clone());
        startCalendar.set(Calendar.HOUR_OF_DAY, day.getActualMinimum(Calendar.HOUR_OF_DAY));
        startCalendar.set(Calendar.MINUTE, day.getActualMinimum(Calendar.MINUTE));
        startCalendar.set(Calendar.SECOND, day.getActualMinimum(Calendar.SECOND));
        startCalendar.set(Calendar.MILLISECOND, day.getActualMinimum(Calendar.MILLISECOND));

        return startCalendar;
    }

    /**
     * Uses the range from Monday 00:00:00.000 to Sunday 23:59:59.999 of the week that contains the
     * given date.
     */
    public HashMap<Integer, Activities> getWeekActivitiesHashMap(Calendar week, String personId) {
        long beginTime = getWeekMinimumTime(week);
        long endTime = getWeekMaximumTime(week);

        List<Activities> activitiesList = new Select().from(Activities.class)
                .where("collect_time >= ? and collect_time <= ? and person_id like ?"
                        , beginTime, endTime, personId).execute();

        return processWeekList(activitiesList);
    }

    /**
     * Keys run from 0 for Monday through 6 for Sunday, so the week is indexed Monday first.
     */
    public HashMap<Integer, Activities> processWeekList(List<Activities> activitiesList) {
        Calendar calendar = (Calendar) (Calendar.getInstance().clone());
        HashMap<Integer, Activities> activitiesHashMap = new HashMap<>();

        for (Activities activities : activitiesList) {
            calendar.setTimeInMillis(activities.getCollectTime());
            int day = calendar.get(Calendar.DAY_OF_WEEK);

            // Calendar numbers the days from Sunday 1 to Saturday 7. Sunday becomes 7 - 1 = 6, and
            // every other day drops by 2, so Monday 2 gives 0 and Saturday 7 gives 5.
            if (day == Calendar.SUNDAY) {
                day = Calendar.SATURDAY - 1;
            } else {
                day = day - 2;
            }

            if (!activitiesHashMap.containsKey(day)) {
                activitiesHashMap.put(day, activities.clone());
            } else {
                Activities tempActivities = activitiesHashMap.get(day);
                tempActivities.setSteps(tempActivities.getSteps() + activities.getSteps());
                tempActivities.setCalories(tempActivities.getCalories() + activities.getCalories());
                tempActivities.setDistance(tempActivities.getDistance() + activities.getDistance());

                activitiesHashMap.put(day, tempActivities.clone());
            }
        }

        return activitiesHashMap;
    }

    public long getWeekMinimumTime(Calendar week) {
        // The minimum range of the week for the statistics.
        return getMondayOfThisWeek(week).getTimeInMillis();
    }

    public long getWeekMaximumTime(Calendar week) {
        // The maximum range of the week for the statistics.
        return getSundayOfThisWeek(week).getTimeInMillis();
    }

    /**
     * Returns a copy moved back to the Monday of the same Monday-to-Sunday week, at 00:00:00.000;
     * the calendar's first-day-of-week setting is not consulted.
     */
    public Calendar getMondayOfThisWeek(Calendar calendar) {
        Calendar c = (Calendar) calendar.clone();

        // Converts Calendar's Sunday-first numbering into 1 for Monday up to 7 for Sunday.
        int day_of_week = c.get(Calendar.DAY_OF_WEEK) - 1;
        if (day_of_week == 0) {
            day_of_week = 7;
        }

        // Moves back day_of_week - 1 days: a Wednesday (3) goes back 2 days, a Sunday (7) goes
        // back 6, and a Monday stays where it is.
        c.add(Calendar.DATE, -day_of_week + 1);
        c.set(Calendar.HOUR_OF_DAY, c.getActualMinimum(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, c.getActualMinimum(Calendar.MINUTE));
        c.set(Calendar.SECOND, c.getActualMinimum(Calendar.SECOND));
        c.set(Calendar.MILLISECOND, c.getActualMinimum(Calendar.MILLISECOND));

        return c;
    }

    /**
     * Returns a copy moved forward to the Sunday that ends the same Monday-to-Sunday week, at
     * 23:59:59.999.
     */
    public Calendar getSundayOfThisWeek(Calendar calendar) {
        Calendar c = (Calendar) calendar.clone();

        int day_of_week = c.get(Calendar.DAY_OF_WEEK) - 1;
        if (day_of_week == 0) {
            day_of_week = 7;
        }

        // Moves forward 7 - day_of_week days: a Monday (1) goes forward 6, and a Sunday stays
        // where it is.
        c.add(Calendar.DATE, -day_of_week + 7);
        c.set(Calendar.HOUR_OF_DAY, c.getActualMaximum(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, c.getActualMaximum(Calendar.MINUTE));
        c.set(Calendar.SECOND, c.getActualMaximum(Calendar.SECOND));
        c.set(Calendar.MILLISECOND, c.getActualMaximum(Calendar.MILLISECOND));

        return c;
    }

    /**
     * The range runs from the first to the last day of the given calendar's month, and the map is
     * keyed by day of month, 1 to 31.
     */
    public HashMap<Integer, Activities> getMonthActivitiesHashMap(Calendar day, String personId) {
        Calendar startCollectTime = getMonthMinimumTime(day);
        Calendar endCollectTime = getMonthMaximumTime(day);

        List<Activities> activitiesList = new Select().from(Activities.class)
                .where("collect_time >= ? and collect_time <= ? and person_id like ?"
                        , startCollectTime.getTimeInMillis(), endCollectTime.getTimeInMillis(), personId).execute();

        return processMonthList(activitiesList);
    }

    /**
     * Groups records by day of month in the default time zone, summing into one clone per day as
     * processDayList does per hour.
     */
    public HashMap<Integer, Activities> processMonthList(List<Activities> activitiesList) {
        Calendar calendar = (Calendar) (Calendar.getInstance().clone());
        HashMap<Integer, Activities> monthActivitiesList = new HashMap<>();

        for (Activities activities : activitiesList) {
            calendar.setTimeInMillis(activities.getCollectTime());
            final int day = calendar.get(Calendar.DAY_OF_MONTH);

            if (!monthActivitiesList.containsKey(day)) {
                monthActivitiesList.put(day, activities.clone());
            } else {
                Activities tempActivities = monthActivitiesList.get(day);
                tempActivities.setSteps(tempActivities.getSteps() + activities.getSteps());
                tempActivities.setCalories(tempActivities.getCalories() + activities.getCalories());
                tempActivities.setDistance(tempActivities.getDistance() + activities.getDistance());
                monthActivitiesList.put(day, tempActivities.clone());
            }

        }

        return monthActivitiesList;
    }

    /**
     * Keys are the start-of-day milliseconds of each record. Unlike in processMonthList, the same
     * day number in two different months falls into separate groups.
     */
    public HashMap<Long, Activities> processListByDay(List<Activities> activitiesList) {
        Calendar calendar = (Calendar) (Calendar.getInstance().clone());
        HashMap<Long, Activities> activitiesHashMap = new HashMap<>();

        for (Activities activities : activitiesList) {
            calendar.setTimeInMillis(activities.getCollectTime());

            // getDayMinimumTime returns a new calendar, so the variable is rebound here;
            // setTimeInMillis on the next pass sets its time again.
            calendar = getDayMinimumTime(calendar);

            if (!activitiesHashMap.containsKey(calendar.getTimeInMillis())) {
                activitiesHashMap.put(calendar.getTimeInMillis(), activities.clone());
            } else {
                Activities tempActivities = activitiesHashMap.get(calendar.getTimeInMillis());
                tempActivities.setSteps(tempActivities.getSteps() + activities.getSteps());
                tempActivities.setCalories(tempActivities.getCalories() + activities.getCalories());
                tempActivities.setDistance(tempActivities.getDistance() + activities.getDistance());
                activitiesHashMap.put(calendar.getTimeInMillis(), tempActivities.clone());
            }
        }

        return activitiesHashMap;
    }

    /**
     * The day is set to the month's real length first, so the later fields are filled in on that
     * last day. For February in a leap year this gives the 29th at 23:59:59.999.
     */
    public Calendar getMonthMaximumTime(Calendar month) {
        // The maximum range of the month for the statistics.
        Calendar endCalendar = (Calendar) (month.clone());
        endCalendar.set(Calendar.DAY_OF_MONTH, endCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        endCalendar.set(Calendar.HOUR_OF_DAY, endCalendar.getActualMaximum(Calendar.HOUR_OF_DAY));
        endCalendar.set(Calendar.MINUTE, endCalendar.getActualMaximum(Calendar.MINUTE));
        endCalendar.set(Calendar.SECOND, endCalendar.getActualMaximum(Calendar.SECOND));
        endCalendar.set(Calendar.MILLISECOND, endCalendar.getActualMaximum(Calendar.MILLISECOND));

        return endCalendar;
    }

    /**
     * Gives the 1st of the month at 00:00:00.000.
     */
    public Calendar getMonthMinimumTime(Calendar month) {
        // The minimum range of the month for the statistics.
        Calendar startCalendar = (Calendar) (month.clone());
        startCalendar.set(Calendar.DAY_OF_MONTH, startCalendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        startCalendar.set(Calendar.HOUR_OF_DAY, startCalendar.getActualMinimum(Calendar.HOUR_OF_DAY));
        startCalendar.set(Calendar.MINUTE, startCalendar.getActualMinimum(Calendar.MINUTE));
        startCalendar.set(Calendar.SECOND, startCalendar.getActualMinimum(Calendar.SECOND));
        startCalendar.set(Calendar.MILLISECOND, startCalendar.getActualMinimum(Calendar.MILLISECOND));

        return startCalendar;
    }

    /**
     * Keys follow Calendar.MONTH, from 0 for January to 11 for December.
     */
    public HashMap<Integer, Activities> getYearActivitiesHashMap(Calendar year, String personId) {
        Calendar startCollectTime = getYearMinimumTime(year);
        Calendar endCollectTime = getYearMaximumTime(year);

        List<Activities> activitiesList = new Select().from(Activities.class)
                .where("collect_time >= ? and collect_time <= ? and person_id like ?"
                        , startCollectTime.getTimeInMillis(), endCollectTime.getTimeInMillis(), personId).execute();

        return processYearList(activitiesList);
    }

    /**
     * Groups records by month in the default time zone; a record from March adds to key 2.
     */
    public HashMap<Integer, Activities> processYearList(List<Activities> activitiesList) {
        Calendar calendar = (Calendar) (Calendar.getInstance().clone());
        HashMap<Integer, Activities> yearActivitiesList = new HashMap<>();

        for (Activities activities : activitiesList) {
            calendar.setTimeInMillis(activities.getCollectTime());
            final int month = calendar.get(Calendar.MONTH);
            if (!yearActivitiesList.containsKey(month)) {
                yearActivitiesList.put(month, activities.clone());
            } else {
                Activities tempActivities = yearActivitiesList.get(month);
                tempActivities.setSteps(tempActivities.getSteps() + activities.getSteps());
                tempActivities.setCalories(tempActivities.getCalories() + activities.getCalories());
                tempActivities.setDistance(tempActivities.getDistance() + activities.getDistance());

                yearActivitiesList.put(month, tempActivities.clone());
            }
        }

        return yearActivitiesList;
    }

    /**
     * December is set before the day, so the day's maximum is December's 31 rather than the input
     * month's length. The result is 31 December 23:59:59.999 of the same year.
     */
    public Calendar getYearMaximumTime(Calendar year) {
        // The maximum range of the year for the statistics.
        Calendar endCalendar = (Calendar) (year.clone());
        endCalendar.set(Calendar.MONTH, endCalendar.getActualMaximum(Calendar.MONTH));
        endCalendar.set(Calendar.DAY_OF_MONTH, endCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        endCalendar.set(Calendar.HOUR_OF_DAY, endCalendar.getActualMaximum(Calendar.HOUR_OF_DAY));
        endCalendar.set(Calendar.MINUTE, endCalendar.getActualMaximum(Calendar.MINUTE));
        endCalendar.set(Calendar.SECOND, endCalendar.getActualMaximum(Calendar.SECOND));
        endCalendar.set(Calendar.MILLISECOND, endCalendar.getActualMaximum(Calendar.MILLISECOND));

        return endCalendar;
    }

    /**
     * January is set before the day, giving 1 January 00:00:00.000 of the same year.
     */
    public Calendar getYearMinimumTime(Calendar year) {
        // The minimum range of the year for the statistics.
        Calendar startCalendar = (Calendar) (year.clone());
        startCalendar.set(Calendar.MONTH, startCalendar.getActualMinimum(Calendar.MONTH));
        startCalendar.set(Calendar.DAY_OF_MONTH, startCalendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        startCalendar.set(Calendar.HOUR_OF_DAY, startCalendar.getActualMinimum(Calendar.HOUR_OF_DAY));
        startCalendar.set(Calendar.MINUTE, startCalendar.getActualMinimum(Calendar.MINUTE));
        startCalendar.set(Calendar.SECOND, startCalendar.getActualMinimum(Calendar.SECOND));
        startCalendar.set(Calendar.MILLISECOND, startCalendar.getActualMinimum(Calendar.MILLISECOND));

        return startCalendar;
    }

    /**
     * Returns the highest step count among the groups, skipping null values; an empty map gives 0.
     */
    public int getMaxValues(HashMap<Integer, Activities> activitiesHashMap) {
        int maxStepsValues = 0;

        for (Activities activities : activitiesHashMap.values()) {
            if (activities == null) {
                continue;
            }

            if (maxStepsValues < activities.getSteps()) {
                maxStepsValues = activities.getSteps();
            }
        }

        return maxStepsValues;
    }

    /**
     * Totals all non-null groups into a new Activities that is not saved; steps and distance are
     * plain integer sums.
     */
    public Activities getSumDate(HashMap<Integer, Activities> activitiesList) {
        Activities activitiesSum = new Activities();
        int allSteps = 0;
        int allDistance = 0;
        double allCalories = 0;

        for (Activities activities : activitiesList.values()) {
            if (activities == null) {
                continue;
            }

            allSteps += activities.getSteps();
            allCalories += activities.getCalories();
            allDistance += activities.getDistance();
        }

        // Calories pass through Utils.keep1Decimal once, after summing, not once per group.
        allCalories = Utils.keep1Decimal(allCalories);

        activitiesSum.setSteps(allSteps);
        activitiesSum.setCalories(allCalories);
        activitiesSum.setDistance(allDistance);

        return activitiesSum;
    }

    /**
     * Returns lifetime totals: the sum of every stored record plus the Activities that
     * TodayActivityHolder returns. The result is not saved.
     */
    public Activities getTotalActivities() {
        Activities activitiesTotal = new Activities();
        Calendar copyCalendar = (Calendar) (Calendar.getInstance().clone());

        copyCalendar.set(Calendar.HOUR_OF_DAY,
                copyCalendar.getActualMinimum(Calendar.HOUR_OF_DAY));

        copyCalendar.set(Calendar.MINUTE,
                copyCalendar.getActualMinimum(Calendar.MINUTE));

        copyCalendar.set(Calendar.SECOND,
                copyCalendar.getActualMinimum(Calendar.SECOND));

        copyCalendar.set(Calendar.MILLISECOND,
                copyCalendar.getActualMinimum(Calendar.MILLISECOND));

        // There is no where clause, so the rows of every person in t_activities are read.
        List<Activities> activitiesList = new Select().from(Activities.class).execute();

        for (Activities activities : activitiesList) {
            activitiesTotal.setCalories(activitiesTotal.getCalories() + activities.getCalories());
            activitiesTotal.setDistance(activitiesTotal.getDistance() + activities.getDistance());
            activitiesTotal.setSteps(activitiesTotal.getSteps() + activities.getSteps());
        }

        // Adds the values returned by TodayActivityHolder's getTodayDiffFromDbAndCurrent on top of
        // each stored sum.
        Activities todayActivities = TodayActivityHolder.getInstance().getTodayDiffFromDbAndCurrent();
        activitiesTotal.setCalories(todayActivities.getCalories() + activitiesTotal.getCalories());
        activitiesTotal.setSteps(todayActivities.getSteps() + activitiesTotal.getSteps());
        activitiesTotal.setDistance(todayActivities.getDistance() + activitiesTotal.getDistance());

        return activitiesTotal;
    }
}
