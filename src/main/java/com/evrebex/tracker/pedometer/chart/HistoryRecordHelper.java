/*
 * Static helpers that turn raw timed activity records into chart data and that compute date ranges
 * for history queries. getNewActivityFromOriginListRecord merges runs of consecutive records into
 * buckets, and isSame decides the bucket field for each chart type: hour for day, weekday for
 * week, day of month for month and month for year. getTotalActivityFromOriginListRecord sums a
 * whole list into one record. The remaining methods build Date bounds for a day, an hour, the 24
 * hour starts of a day, the previous day, a month and a year, all in the default time zone.
 */
package com.evrebex.tracker.pedometer.chart;

import com.evrebex.tracker.pedometer.database.Activities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class HistoryRecordHelper {
    /**
     * 传入大量实时记录的数据，返回点线图需要的数据
     */
    public static List<Activities> getNewActivityFromOriginListRecord(List<Activities> activityRecords, HistoryRecordType type) {
        // Sums are carried across records and flushed whenever the bucket field changes; an empty
        // input returns an empty list.
        List<Activities> newRecords = new ArrayList<Activities>();
        int steps = 0;
        int distance = 0;
        double calories = 0.0;
        long startTime = 0;
        if (activityRecords.size() > 0) {
            startTime = activityRecords.get(0).getCollectTime();
            for (int i = 0; i < activityRecords.size(); i++) {
                Activities activities = activityRecords.get(i);
                long endTime = activities.getCollectTime();
                if (i == activityRecords.size() - 1 && !isSame(startTime, endTime, type)) {

                }
                // The first record opens the first group, whatever the type.
                // Compares with the previous record, not the group's first one; only the one field
                // is checked, so week merges any adjacent records on the same weekday.
                if (i == 0 || isSame(startTime, endTime, type)) {
                    steps += activities.getSteps();
                    calories += activities.getCalories();
                    distance += activities.getDistance();
                } else {
                    // The bucket is stamped with startTime, which is the time of the bucket's last
                    // record. For example, with type day and records at 9:10, 9:40 and 10:05
                    // holding 5, 7 and 3 steps, this branch flushes 12 steps at 9:40, and the
                    // loop's end flushes 3 steps at 10:05.
                    Activities newActivity = new Activities();
                    newActivity.setCollectTime(startTime);
                    newActivity.setSteps(steps);
                    newActivity.setCalories(calories);
                    newActivity.setDistance(distance);
                    newRecords.add(newActivity);
                    steps = activities.getSteps();
                    calories = activities.getCalories();
                    distance = activities.getDistance();
                }
                // Moving startTime to this record makes the next comparison run against it.
                startTime = endTime;
            }
            // The open bucket is flushed after the loop, so a non-empty input always yields at
            // least one record.
            Activities newActivity = new Activities();
            newActivity.setCollectTime(startTime);
            newActivity.setSteps(steps);
            newActivity.setCalories(calories);
            newActivity.setDistance(distance);
            newRecords.add(newActivity);
        }
        return newRecords;
    }

    /**
     * 传入大量实时记录的数据，返回条形图需要的数据
     */
    public static Activities getTotalActivityFromOriginListRecord(List<Activities> activityRecords) {
        // An empty list returns a fresh Activities with none of its fields set; otherwise steps
        // and distance are summed as ints and calories as a double.
        Activities newActivity = new Activities();
        int steps = 0;
        int distance = 0;
        double calories = 0.0;
        if (activityRecords.size() > 0) {
            for (int i = 0; i < activityRecords.size(); i++) {
                Activities activities = activityRecords.get(i);
                steps += activities.getSteps();
                calories += activities.getCalories();
                distance += activities.getDistance();
            }
            newActivity.setSteps(steps);
            newActivity.setCalories(calories);
            newActivity.setDistance(distance);
        }
        return newActivity;
    }

    /**
     * Compares a single calendar field in the default time zone, so 9:10 on one day and 9:50 on
     * the next count as the same hour; total and any other type always give false.
     */
    private static boolean isSame(long start, long end, HistoryRecordType type) {
        boolean same = true;
        Calendar calendarStart = Calendar.getInstance();
        Calendar calendarEnd = Calendar.getInstance();
        calendarStart.setTimeInMillis(start);
        calendarEnd.setTimeInMillis(end);
        switch (type) {
            case day:
                if (calendarStart.get(Calendar.HOUR_OF_DAY) == calendarEnd.get(Calendar.HOUR_OF_DAY)) {
                    return same;
                }
                break;
            case week:
                if (calendarStart.get(Calendar.DAY_OF_WEEK) == calendarEnd.get(Calendar.DAY_OF_WEEK)) {
                    return same;
                }
                break;
            case month:
                if (calendarStart.get(Calendar.DAY_OF_MONTH) == calendarEnd.get(Calendar.DAY_OF_MONTH)) {
                    return same;
                }
                break;
            case year:
                if (calendarStart.get(Calendar.MONTH) == calendarEnd.get(Calendar.MONTH)) {
                    return same;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * 返回当天起始时间和结束时间
     */
    public static List<Date> getDailyStartAndEnd(Date date) {
        // Returns 00:00:00 and 23:59:59 of the date's day; milliseconds are not reset and keep the
        // input's value.
        List<Date> dateList = new ArrayList<Date>();
        Calendar startDate = new GregorianCalendar();
        startDate.setTime(date);
        Calendar endDate = new GregorianCalendar();
        endDate.setTime(date);
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        endDate.set(Calendar.HOUR_OF_DAY, 23);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.SECOND, 59);
        dateList.add(startDate.getTime());
        dateList.add(endDate.getTime());
        return dateList;
    }
    /**
     * 返回小时起始时间和结束时间
     */
    public static List<Date> getHourlyStartAndEnd(Date date) {
        // Returns minute 0 second 0 and minute 59 second 59 of the date's hour; milliseconds keep
        // the input's value.
        List<Date> dateList = new ArrayList<Date>();
        Calendar startDate = new GregorianCalendar();
        startDate.setTime(date);
        Calendar endDate = new GregorianCalendar();
        endDate.setTime(date);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.SECOND, 59);
        dateList.add(startDate.getTime());
        dateList.add(endDate.getTime());
        return dateList;
    }

    public static List<Date> get24HoursStartAndEnd(Date date) {
        // Twenty-four entries, one for each hour at :00:00 of the date's day. The single Calendar
        // is reused, but each getTime call captures a separate Date.
        List<Date> dateList = new ArrayList<Date>();
        Calendar startDate = new GregorianCalendar();
        startDate.setTime(date);
        for(int i=0; i<24; i++){
            startDate.set(Calendar.HOUR_OF_DAY, i);
            startDate.set(Calendar.MINUTE, 0);
            startDate.set(Calendar.SECOND, 0);

            dateList.add(startDate.getTime());
        }
        return dateList;
    }

    /**
     * 获取date的前一天
     */
    public static Date getBeforeDay(Date now) {
        Calendar startDate = new GregorianCalendar();
        startDate.setTime(now);
        // Subtracting from DATE rolls the month and year back when needed.
        startDate.add(Calendar.DATE, -1);
        return startDate.getTime();
    }

    public static List<Date> getMonthStartAndEndDate(Date date) {
        ArrayList<Date> listDates = new ArrayList<Date>();
        Calendar calStart = Calendar.getInstance();
        calStart.setTime(date);
        int month = calStart.get(Calendar.MONTH);
        int year = calStart.get(Calendar.YEAR);
        calStart.set(year, month, 1, 0, 0, 0);
        Date startDay = calStart.getTime();
        // getActualMaximum is read after the calendar is moved to day 1 of the same month, so it
        // gives that month's real length, for example 29 for a leap-year February.
        calStart.set(year, month, calStart.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);
        Date endDay = calStart.getTime();
        listDates.add(startDay);
        listDates.add(endDay);
        return listDates;
    }

    public static List<Date> getYearDateStartAndEnd(Date date) {
        ArrayList<Date> listDates = new ArrayList<Date>();
        Calendar calStart = Calendar.getInstance();
        calStart.setTime(date);
        int year = calStart.get(Calendar.YEAR);
        // Months are zero-based, so 0 and 11 give January 1 and December 31.
        calStart.set(year, 0, 1, 0, 0, 0);
        Date startDay = calStart.getTime();
        calStart.set(year, 11, 31, 23, 59, 59);
        Date endDay = calStart.getTime();
        listDates.add(startDay);
        listDates.add(endDay);
        return listDates;
    }
}
