/*
 * Draws an hourly step line chart with 24 slots for one calendar day and supplies the day-specific
 * steps to HistoryChartParentView's loading flow. When the server returns records, that day's
 * local rows are replaced, the day is marked as synced, and the records are grouped by hour before
 * drawing. When the day is today, steps from TodayActivityHolder are merged into the current hour
 * before drawing. The Y-axis ceiling is chosen from the largest hourly value. Stepping forward or
 * back moves the calendar by one day.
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * 历史记录--按天的Chart界面
 * 启动这个activity时，需要传入查询的日历日期，否则则显示当天的数据
 * {@link com.evrebex.tracker.pedometer.chart.HistoryChartActivity#EXTRA_CALENDAR}
 */
public class HistoryChartDailyLineView extends HistoryChartParentView {

    public HistoryChartDailyLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads data for the calendar already held by the parent; the date text and arrow visibility
     * are left as the parent set them.
     */
    public HistoryChartDailyLineView(Context context, OnGetHistoryActivityListener listener) {
        super(context, null);
        mGetRecordListener = listener;
        getActivityDataFromLocalOrServer(mCalendar);
    }

    /**
     * The caller's Calendar object is stored, not copied, so a later change to either one is seen
     * by the other.
     */
    public HistoryChartDailyLineView(Context context, Calendar calendar,
            OnGetHistoryActivityListener listener) {
        super(context, null);
        mGetRecordListener = listener;
        //设置当前日期
        mCalendar = calendar;
        //设置右箭头的状态
        if (isCurrentDate(mCalendar)) {
            setRightButtonVisible(INVISIBLE);
        } else {
            setRightButtonVisible(VISIBLE);
        }
        //设置日期文字
        mTextViewDate.setText(getFormatDateString(mCalendar));

        getActivityDataFromLocalOrServer(mCalendar);
    }

    @Override
    protected void initHistoryChart() {
        initHistoryLineChart();
    }

    @Override
    protected int getTitleResource() {
        return R.string.text_view_daily_total;
    }


    @Override
    protected String getFormatDateString(Calendar calendar) {
        // A new formatter is made on each call, producing a zero-padded year-month-day string in
        // the default locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(calendar.getTimeInMillis());

    }

    @Override
    protected void getHistoryRecordFromServer(Calendar calendar) {
        getHistoryRecordFromServer(calendar, HistoryRecordType.day);
    }

    @Override
    protected HashMap<Integer, Activities> getDatabaseActivitiesHashMap(Calendar calendar) {
        return ActivitiesStatisticHelper.getInstance().getDayActivitiesList(calendar,
                mPersons.getServerId());
    }

    @Override
    protected void saveSyncState(Calendar calendar) {
        ActivitySyncDate date = new ActivitySyncDate();
        date.setPersonId(mPersons.getServerId());
        date.setSyncTime(calendar.getTimeInMillis());
        date.saveToDateBase();
    }

    @Override
    protected boolean localDataIsEnough(HashMap<Integer, Activities> map) {
        // True only when the map holds at least two hour entries; zero or one entry counts as not
        // enough.
        return map.size() > 1;
    }

    @Override
    protected boolean hasSyncWithServer() {
        // Checks the sync status of this view's own calendar, not an argument.
        return DatabaseHelper.getInstance().isDaySync(mCalendar, mPersons);
    }

    @Override
    protected void showChart(HashMap<Integer, Activities> map) {
        mGetRecordListener.getActivityFinished();
        //制作当日图时，添加当前日期最新的活动
        addTodayActivity(map);
        // One slot per hour of the day; hours missing from the map stay 0 and keys outside 0 to 23
        // are never read.
        int values[] = new int[24];
        // This runs after addTodayActivity, so the maximum already includes today's unsaved steps.
        int maxValue = ActivitiesStatisticHelper.getInstance().getMaxValues(map);
        //给values赋值
        for (int i = 0; i < values.length; i++) {
            if (map.get(i) != null) {
                values[i] = map.get(i).getSteps();
            }
        }

        //设置Y轴的上限
        if (maxValue <= 500) {
            mRender.setYAxisMax(500);
        } else if (maxValue > 500 && maxValue < 1000) {
            mRender.setYAxisMax(1000);
        } else {
            mRender.setYAxisMax((int) (maxValue * 1.01));
        }

        updateHistoryLineChart(values);
    }

    @Override
    protected void addDate(Calendar calendar) {
        // Calendar.add carries over month and year boundaries, e.g. the last day of a year steps
        // to the next year's first day.
        calendar.add(Calendar.DATE, 1);
    }

    @Override
    protected void subDate(Calendar calendar) {
        calendar.add(Calendar.DATE, -1);
    }

    @Override
    protected boolean isCurrentDate(Calendar calendar) {
        //如果和当前年份，日期都一样的话，直接返回当前的结果
        //因为随着时间的推移，calendar指向的时间还是会变的，所以这里新取了当前时间
        return calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance()
                .get(Calendar.DAY_OF_YEAR);
    }

    @Override
    List<Activities> getActivities() {
        return null;
    }

    @Override
    protected void dealWithServerException(CloudDataException e) {
        // On a server error, the chart is reset to zeros, then redrawn from local database rows,
        // and a network error toast is shown.
        mGetRecordListener.getActivityFinished();
        updateHistoryLineChart(new int[24]);
        HashMap<Integer, Activities> map = getDatabaseActivitiesHashMap(mCalendar);
        showChart(map);
        updateActivityInfoView(map);
        PromptUtil.showToast(getContext(), R.string.network_error);
    }


    @Override
    protected void dealWithServerActivitiesList(List<Activities> activitiesList) {
        //删除当天的本地数据
        if (activitiesList.size() != 0) {
            Activities firstActivities = activitiesList.get(0);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(firstActivities.getCollectTime());
            ActivitiesStatisticHelper.getInstance().deleteDayActivities(calendar,
                    mPersons.getServerId());
        }

        for (Activities ac : activitiesList) {
            // The server rows are saved only after the delete above, so they are not removed by
            // it.
            ac.saveToDataBase();
        }
        //设置当前时间的同步状态
        saveSyncState(mCalendar);
        //按小时整理服务器返回的数据
        HashMap<Integer, Activities> map =
                ActivitiesStatisticHelper.getInstance().processDayList(activitiesList);
        showChart(map);
        updateActivityInfoView(map);
    }


    /**
     * 画图时为当前日期添加今日数据的最新活动
     */
    private void addTodayActivity(HashMap<Integer, Activities> map) {
        // Read before the date check, so the holder is queried even when another day is shown.
        Activities todayDiffActivities = TodayActivityHolder.getInstance().getTodayDiffFromDbAndCurrent();

        // Merges only when today is shown and there are unsaved steps. The existing hour entry is
        // changed in place, e.g. 300 stored steps in hour 14 plus 50 unsaved gives 350.
        if (isCurrentDate(mCalendar) && todayDiffActivities.getSteps() > 0) {
            //获取当前的小时时间
            int time = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            Activities databaseActivities = map.get(time);
            if (databaseActivities != null) {
                databaseActivities.setSteps(databaseActivities.getSteps() + todayDiffActivities.getSteps());
                databaseActivities.setCalories(databaseActivities.getCalories() + todayDiffActivities.getCalories());
                databaseActivities.setDistance(databaseActivities.getDistance() + todayDiffActivities.getDistance());
                map.put(time, databaseActivities);
            } else {
                map.put(time, todayDiffActivities);
            }
        }
    }
}
