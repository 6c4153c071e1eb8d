/*
 * Draws a seven-bar chart of daily activity for the week containing mCalendar, with each day's
 * record held in a map keyed 0 (Monday) to 6 (Sunday). Day records come from the local database,
 * or from the server when the week is not marked as synced. Server days fill only the days missing
 * locally; those days are saved, and all seven dates of the week are then recorded as synced.
 * showChart merges today's unsaved step delta into the current week, copies each day into a
 * seven-slot list and scales the Y axis against the person's goal. Paging moves the calendar seven
 * days at a time.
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

public class HistoryChartWeeklyView extends HistoryChartParentView {
    /**
     * Seven slots indexed by weekday (0 = Monday), returned by getActivities; showChart replaces
     * slots with set(), so the list must already hold seven entries.
     */
    private List<Activities> mTempActivitiesList = new ArrayList<Activities>(7);

    public HistoryChartWeeklyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener and the filled list must be in place before the fetch, because showChart calls
     * the listener and sets slots 0 to 6.
     */
    public HistoryChartWeeklyView(Context context, OnGetHistoryActivityListener listener) {
        super(context, null);
        mGetRecordListener = listener;
        initTempList();
        getActivityDataFromLocalOrServer(mCalendar);
    }

    /**
     * The same empty Activities instance fills all seven slots until showChart replaces them.
     */
    private void initTempList(){
        Activities activities = new Activities();
        for(int i=0;i<7;i++){
            mTempActivitiesList.add(activities);
        }
    }

    @Override
    protected void getHistoryRecordFromServer(Calendar calendar) {
        // Queries with mCalendar and the week type, not with the calendar argument.
        getHistoryRecordFromServer(mCalendar, HistoryRecordType.week);
    }

    @Override
    protected void initHistoryChart() {
        initHistoryChartView(HistoryRecordType.week);
    }

    @Override
    protected int getTitleResource() {
        return R.string.text_view_weekly_total;
    }

    @Override
    protected String getFormatDateString(Calendar calendar) {
        // Label is the week's Monday and Sunday in yyyy-MM-dd, joined by "---".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar weekStart = ActivitiesStatisticHelper.getInstance().getMondayOfThisWeek(calendar);
        Calendar weekEnd = ActivitiesStatisticHelper.getInstance().getSundayOfThisWeek(calendar);
        return dateFormat.format(weekStart.getTimeInMillis()) + "---" + dateFormat.format(weekEnd.getTimeInMillis());
    }

    @Override
    protected boolean hasSyncWithServer() {
        return DatabaseHelper.getInstance().isWeekSync(mCalendar, mPersons);
    }

    @Override
    protected void saveSyncState(Calendar calendar) {
        for (int i = 0; i < 7; i++) {
            // Monday is fetched again on each pass and shifted by i days, so the seven rows cover
            // Monday through Sunday of the week.
            Calendar dayCalendar = ActivitiesStatisticHelper.getInstance().getMondayOfThisWeek(calendar);
            dayCalendar.add(Calendar.DAY_OF_MONTH, i);
            ActivitySyncDate activitySyncDate = new ActivitySyncDate();
            activitySyncDate.setPersonId(mPersons.getServerId());
            activitySyncDate.setSyncTime(dayCalendar.getTimeInMillis());
            activitySyncDate.saveToDateBase();
        }
    }

    @Override
    protected boolean localDataIsEnough(HashMap<Integer, Activities> activitiesHashMap) {
        // Only a full week of seven day records counts as enough; any missing day sends the
        // request to the server.
        return activitiesHashMap.size() == 7;
    }

    @Override
    protected HashMap<Integer, Activities> getDatabaseActivitiesHashMap(Calendar calendar) {
        return ActivitiesStatisticHelper.getInstance().getWeekActivitiesHashMap(calendar, mPersons.getServerId());
    }

    @Override
    protected void showChart(HashMap<Integer, Activities> weekActivitiesHashMap) {
        mGetRecordListener.getActivityFinished();
        addTodayActivity(weekActivitiesHashMap);
        int[] actValues = new int[7];
        // Taken after addTodayActivity, so the maximum includes today's live steps.
        int maxValues = ActivitiesStatisticHelper.getInstance().getMaxValues(weekActivitiesHashMap);
        // Keys 0 to 6 are Monday to Sunday; a missing day draws as 0 and gets an empty slot in
        // mTempActivitiesList.
        for (int i = 0; i < actValues.length; i++) {
            if (weekActivitiesHashMap.get(i) != null) {
                actValues[i] = weekActivitiesHashMap.get(i).getSteps();
                mTempActivitiesList.set(i,weekActivitiesHashMap.get(i));
            } else {
                mTempActivitiesList.set(i, new Activities());
            }
        }
        // Below the goal the axis tops out at 5% over the goal (goal 10000 gives 10500); otherwise
        // at 1% over the peak, truncated (12345 gives 12468).
        if (maxValues <= mPersons.getGoal()) {
            mRender.setYAxisMax(mPersons.getGoal() * 1.05);
        } else {
            mRender.setYAxisMax((int) (maxValues * 1.01));
        }
        updateBarGraphicView(actValues);
    }

    @Override
    protected void addDate(Calendar calendar) {
        // Seven days forward lands on the same weekday of the next week.
        calendar.add(Calendar.DAY_OF_MONTH, 7);
    }

    @Override
    protected void subDate(Calendar calendar) {
        calendar.add(Calendar.DAY_OF_MONTH, -7);
    }

    @Override
    protected boolean isCurrentDate(Calendar calendar) {
        // Current only when both week-of-year and year match the present time.
        return calendar.get(Calendar.WEEK_OF_YEAR) == Calendar.getInstance().get(Calendar.WEEK_OF_YEAR) && calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
    }

    @Override
    List<Activities> getActivities() {
        return mTempActivitiesList;
    }

    @Override
    protected void dealWithServerException(CloudDataException e) {
        // On a server error the local week is drawn instead and a network-error toast is shown;
        // the sync state is not saved here.
        mGetRecordListener.getActivityFinished();
        HashMap<Integer, Activities> activitiesHashMap = getDatabaseActivitiesHashMap();
        showChart(activitiesHashMap);
        updateActivityInfoView(activitiesHashMap);
        PromptUtil.showToast(mContext, R.string.network_error);
    }

    @Override
    protected void dealWithServerActivitiesList(List<Activities> activitiesList) {
        HashMap<Integer, Activities> localWeekHashMap = getDatabaseActivitiesHashMap();
        HashMap<Integer, Activities> serverWeekActivities = ActivitiesStatisticHelper.getInstance().processWeekList(activitiesList);
        // Local records win: a server day is used and saved only where the local map has no entry
        // for that weekday.
        for (int i = 0; i < 7; i++) {
            if (serverWeekActivities.get(i) != null && localWeekHashMap.get(i) == null) {
                localWeekHashMap.put(i, serverWeekActivities.get(i));
                serverWeekActivities.get(i).saveToDataBase();
            }
        }
        showChart(localWeekHashMap);
        updateActivityInfoView(localWeekHashMap);
        // 存储同步过数据的标志
        saveSyncState(mCalendar);
    }

    private HashMap<Integer, Activities> getDatabaseActivitiesHashMap() {
        return ActivitiesStatisticHelper.getInstance().getWeekActivitiesHashMap(mCalendar, mPersons.getServerId());
    }

    private void addTodayActivity(HashMap<Integer, Activities> activitiesHashMap){
        Activities todayDiffActivities = TodayActivityHolder.getInstance().getTodayDiffFromDbAndCurrent();
        // Applies only when the shown week is the current one and there are unsaved steps.
        if(isCurrentDate(mCalendar) && todayDiffActivities.getSteps() > 0){
            int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            // Calendar counts Sunday as 1 to Saturday as 7; Sunday maps to 6 and other days drop
            // by 2, so Wednesday (4) becomes 2.
            if(day == 1) {
                day = 6;
            } else {
                day = day -2;
            }
            Activities databaseActivities = activitiesHashMap.get(day);
            if(databaseActivities != null){
                // Adds the delta to the stored day's object in place, so the map entry itself
                // carries the combined steps, calories and distance.
                databaseActivities.setSteps(databaseActivities.getSteps()+todayDiffActivities.getSteps());
                databaseActivities.setCalories(databaseActivities.getCalories() + todayDiffActivities.getCalories());
                databaseActivities.setDistance(databaseActivities.getDistance() + todayDiffActivities.getDistance());
                activitiesHashMap.put(day, databaseActivities);
            } else {
                activitiesHashMap.put(day, todayDiffActivities);
            }
        }
    }
}
