/*
 * Renders one calendar month of daily step totals as bars, one per day, on top of the shared
 * history chart view. Month data comes from the local database when it has an entry for every day,
 * or when the month is already marked synced. Otherwise a server request is made, and its reply is
 * merged into the local data, saved, and each day of the month is marked synced. Before drawing
 * the current month, today's extra activity is added. initTempList must run whenever the month
 * changes, because its day count and list size drive every loop here.
 */
package com.evrebex.tracker.pedometer.chart;

import android.content.Context;
import android.util.AttributeSet;

import com.evrebex.portal.data.cache.Exception.CloudDataException;
import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.common.PromptUtil;
import com.evrebex.tracker.pedometer.common.TodayActivityHolder;
import com.evrebex.tracker.pedometer.database.Activities;
import com.evrebex.tracker.pedometer.database.ActivitiesStatisticHelper;
import com.evrebex.tracker.pedometer.database.ActivitySyncDate;
import com.evrebex.tracker.pedometer.database.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class HistoryChartMonthlyView extends HistoryChartParentView {

    /**
     * Number of days in the displayed month (28 to 31), set by initTempList. It serves as the
     * array size, the loop bound and the completeness check.
     */
    private int mCurrentMonthDay;


    /**
     * Per-day Activities indexed by day minus one and read by the tap info window; days without
     * data keep a shared empty placeholder.
     */
    private List<Activities> mTempActivitiesList = new ArrayList<Activities>();

    public HistoryChartMonthlyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the listener and the day count before loading, because loading reaches showChart, which
     * uses both.
     */
    public HistoryChartMonthlyView(Context context, OnGetHistoryActivityListener listener) {
        super(context, null);
        mGetRecordListener = listener;
        initTempList();
        getActivityDataFromLocalOrServer(mCalendar);
    }

    @Override
    protected void getHistoryRecordFromServer(Calendar calendar) {
        getHistoryRecordFromServer(mCalendar, HistoryRecordType.month);
    }

    @Override
    protected HashMap<Integer, Activities> getDatabaseActivitiesHashMap(Calendar calendar) {
        return ActivitiesStatisticHelper.getInstance().getMonthActivitiesHashMap(calendar,
                mPersons.getServerId());
    }

    @Override
    protected void initHistoryChart() {
        initHistoryChartView(HistoryRecordType.month);
    }

    @Override
    protected int getTitleResource() {
        return R.string.text_view_monthly_total;
    }

    @Override
    protected String getFormatDateString(Calendar calendar) {
        // Ignores the argument and formats mCalendar as a four-digit year, a hyphen and a
        // two-digit month, so the label follows the navigated month.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM");
        return simpleDateFormat.format(mCalendar.getTimeInMillis());
    }

    @Override
    protected boolean hasSyncWithServer() {
        return DatabaseHelper.getInstance().isMonthSync(mCalendar,
                mPersons);
    }

    @Override
    protected void saveSyncState(Calendar calendar) {
        // Writes one sync record per day, each offset i days from the month's minimum time; a
        // 30-day month gives 30 records for the current person.
        for (int i = 0; i < mCurrentMonthDay; i++) {
            Calendar calendarDay = ActivitiesStatisticHelper.getInstance().getMonthMinimumTime(
                    calendar);
            calendarDay.add(Calendar.DAY_OF_MONTH, i);
            ActivitySyncDate activitySyncDate = new ActivitySyncDate();
            activitySyncDate.setPersonId(mPersons.getServerId());
            activitySyncDate.setSyncTime(calendarDay.getTimeInMillis());
            activitySyncDate.saveToDateBase();
        }
    }

    @Override
    protected boolean localDataIsEnough(HashMap<Integer, Activities> activitiesHashMap) {
        // The month counts as complete only when every day has an entry, e.g. 30 keys for a 30-day
        // month; one missing day makes it incomplete.
        return activitiesHashMap.size() == mCurrentMonthDay;
    }

    @Override
    protected void showChart(HashMap<Integer, Activities> monthActivitiesHashMap) {
        // Ends the loading state first. It then merges today's activity into the map in place, so
        // later callers such as updateActivityInfoView see the merged totals.
        mGetRecordListener.getActivityFinished();
        addTodayActivity(monthActivitiesHashMap);
        int[] actValues = new int[mCurrentMonthDay];
        int maxValues = ActivitiesStatisticHelper.getInstance().getMaxValues(monthActivitiesHashMap);

        // map keys are days of the month, starting at 1
        for (int i = 1; i <= actValues.length; i++) {
            // Missing days stay at 0 steps and keep the placeholder in the list, so bars and info
            // entries still line up with day numbers.
            if (monthActivitiesHashMap.get(i) != null) {
                actValues[i - 1] = monthActivitiesHashMap.get(i).getSteps();
                mTempActivitiesList.set(i - 1, monthActivitiesHashMap.get(i));
            }
        }
        // Keeps the goal visible with headroom. With goal 10000 and a best day of 8000, the axis
        // tops at 10500; with a best day of 12000 it becomes 12120.
        if (maxValues <= mPersons.getGoal()) {
            mRender.setYAxisMax(mPersons.getGoal() * 1.05);
        } else {
            mRender.setYAxisMax((int) (maxValues * 1.01));
        }

        updateBarGraphicView(actValues);
    }

    @Override
    protected void addDate(Calendar calendar) {
        // Month lengths differ, so the list and day count are rebuilt after each shift, e.g. going
        // from January to February drops 31 entries to 28 or 29.
        calendar.add(Calendar.MONTH, 1);
        initTempList();
    }

    @Override
    protected void subDate(Calendar calendar) {
        calendar.add(Calendar.MONTH, -1);
        initTempList();
    }

    @Override
    protected boolean isCurrentDate(Calendar calendar) {
        // Month and year must both match the clock, so the same month in another year is not
        // current.
        return calendar.get(Calendar.MONTH) == Calendar.getInstance()
                .get(Calendar.MONTH)
                && calendar.get(Calendar.YEAR) == Calendar.getInstance().get(
                Calendar.YEAR);
    }

    @Override
    List<Activities> getActivities() {
        return mTempActivitiesList;
    }

    @Override
    protected void dealWithServerException(CloudDataException e) {
        // Falls back to what the database holds for the month, reading the person afresh from the
        // database. It still draws the chart before showing the network error toast.
        mGetRecordListener.getActivityFinished();
        HashMap<Integer, Activities> activitiesHashMap = ActivitiesStatisticHelper.getInstance()
                .getMonthActivitiesHashMap(mCalendar,
                        DatabaseHelper.getInstance().getPersonFromDataBase().getServerId());
        showChart(activitiesHashMap);
        updateActivityInfoView(activitiesHashMap);
        PromptUtil.showToast(mContext, R.string.network_error);
    }

    @Override
    protected void dealWithServerActivitiesList(List<Activities> activitiesList) {
        // Local entries win: a server entry is used and saved only for a day the database lacks.
        // If both have day 5, the local one is kept.
        HashMap<Integer, Activities> localMonthHashMap = getDatabaseActivitiesHashMap(mCalendar);
        HashMap<Integer, Activities> serverMonthActivities = ActivitiesStatisticHelper
                .getInstance().processMonthList(activitiesList);
        for (int i = 1; i <= mCurrentMonthDay; i++) {
            if (serverMonthActivities.get(i) != null && localMonthHashMap.get(i) == null) {
                localMonthHashMap.put(i, serverMonthActivities.get(i));
                serverMonthActivities.get(i).saveToDataBase();
            }
        }
        showChart(localMonthHashMap);
        updateActivityInfoView(localMonthHashMap);
        // Marks the whole month synced after merging, so the next visit takes the local-only path
        // even if some days are still missing.
        saveSyncState(mCalendar);
    }

    private void addTodayActivity(HashMap<Integer, Activities> activitiesHashMap) {
        Activities todayActivity = TodayActivityHolder.getInstance()
                .getTodayDiffFromDbAndCurrent();
        // Applies only when viewing the current month and today's difference has positive steps;
        // otherwise the map is left untouched.
        if (isCurrentDate(mCalendar) && todayActivity.getSteps() > 0) {
            int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            Activities activities = activitiesHashMap.get(day);
            if (activities != null) {
                // Adds steps, calories and distance onto the existing entry object, so the
                // instance stored in the map is modified.
                activities.setSteps(activities.getSteps() + todayActivity.getSteps());
                activities.setCalories(activities.getCalories() + todayActivity.getCalories());
                activities.setDistance(activities.getDistance() + todayActivity.getDistance());
                activitiesHashMap.put(day, activities);
            } else {
                activitiesHashMap.put(day, todayActivity);
            }
        }
    }

    private void initTempList() {
        // getActualMaximum gives the real length of mCalendar's month, including 29 for a leap
        // February.
        mCurrentMonthDay = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        mTempActivitiesList.clear();
        Activities acts = new Activities();
        // The same empty Activities instance fills every slot. This gives one entry per day, so
        // set(i - 1) in showChart stays in range.
        for (int i = 0; i < mCurrentMonthDay; i++) {
            mTempActivitiesList.add(acts);
        }
    }

}
