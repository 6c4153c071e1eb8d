/*
 * Provides the shared frame for history bar charts: an inflated layout with previous and next
 * buttons, a date label, a title, a totals panel and a tap info window. Subclasses supply the
 * period-specific data rules through the abstract methods. Loading runs through
 * getActivityDataFromLocalOrServer, which either draws local data or starts an asynchronous server
 * request. That request's reply arrives through HistoryRecordObserver at
 * dealWithServerActivitiesList or dealWithServerException. Navigation changes mCalendar in place
 * and reloads. initHistoryChartView builds mRender, mActivityDateSet and mBarChartView together,
 * and they must exist before updateBarGraphicView runs.
 */
package com.evrebex.tracker.pedometer.chart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrebex.android.Data.DataManager;
import com.evrebex.portal.data.cache.Exception.CloudDataException;
import com.evrebex.portal.data.cache.data.DataObserver;
import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.database.Activities;
import com.evrebex.tracker.pedometer.database.ActivitiesStatisticHelper;
import com.evrebex.tracker.pedometer.database.DatabaseHelper;
import com.evrebex.tracker.pedometer.database.Persons;
import com.evrebex.tracker.pedometer.main.ActivityInfoView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.Point;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HistoryChartParentView extends RelativeLayout implements View.OnClickListener {
    private static final int TARGET = 3000;

    protected Context mContext;
    protected GraphicalView mBarChartView;
    protected Persons mPersons;
    protected DatabaseHelper mDatabaseHelper;
    protected TextView mTextViewDate;
    protected TextView mTextViewTitle;
    protected ImageView mImageViewRight;
    protected ChartInfoWindow mChartInfoWindow;
    protected View mChartInfoWindowView;
    protected ActivityInfoView mActivityInfoView;
    protected LinearLayout mLinearLayoutChartView;
    /**
     * The period being displayed. addDate and subDate change this object in place rather than
     * replacing it.
     */
    protected Calendar mCalendar;
    protected DataManager mDataManager;

    /**
     * Receives the start and end of loading. Subclasses must set it before any load, because both
     * loading and server replies call it.
     */
    protected OnGetHistoryActivityListener mGetRecordListener;

    protected XYMultipleSeriesDataset mActivityDateSet;

    /**
     * Renderer shared with subclasses, which set its Y-axis maximum before each redraw.
     */
    protected XYMultipleSeriesRenderer mRender;

    protected LineChartViewUtils mLineChartUtils;

    protected BarChartViewUtils mBarChartViewUtils;

    /**
     * The abstract methods called here run before subclass constructors and field initialisers, so
     * those overrides may only use state set by this class.
     */
    public HistoryChartParentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_history_chart, this);
        findViewById(R.id.imag_eview_last).setOnClickListener(this);
        mImageViewRight = (ImageView) findViewById(R.id.image_view_next);
        mImageViewRight.setOnClickListener(this);
        mDatabaseHelper = DatabaseHelper.getInstance();
        mPersons = DatabaseHelper.getInstance().getPersonFromDataBase();
        mTextViewDate = (TextView) findViewById(R.id.text_view_chart_date);
        mTextViewTitle = (TextView) findViewById(R.id.text_view_activity_title);
        mActivityInfoView = (ActivityInfoView) findViewById(R.id.activity_info_view_details);
        mLinearLayoutChartView = (LinearLayout) findViewById(R.id.linear_chart_view);

        mChartInfoWindowView = LayoutInflater.from(context).inflate(
                R.layout.layout_chart_detail_dialog, null);

        mChartInfoWindow = new ChartInfoWindow(context, mChartInfoWindowView, getResources()
                .getDimensionPixelSize(R.dimen.chart_window_width),
                getResources().getDimensionPixelSize(R.dimen.chart_window_height));

        mDataManager = new DataManager(context);
        mDataManager.setCompatibleMode(true);

        // The view starts on the current period, so the next button begins dimmed and disabled.
        setRightButtonVisible(View.INVISIBLE);

        mCalendar = Calendar.getInstance();
        mTextViewDate.setText(getFormatDateString(mCalendar));
        mTextViewTitle.setText(getTitleResource());
        initHistoryChart();
        // Registers the observer through which server replies for Activities reach this view.
        mDataManager.registerObserver(new HistoryRecordObserver(), Activities.class);

    }

    /**
     * Takes one of three paths. With a complete local period, it draws, marks the period synced
     * and updates totals. With incomplete data for an already synced period, it draws what is
     * there. Otherwise it requests the server and returns without drawing, leaving the rest to the
     * observer.
     */
    protected void getActivityDataFromLocalOrServer(Calendar calendar) {
        HashMap<Integer, Activities> activitiesHashMap = getDatabaseActivitiesHashMap(calendar);
        if (localDataIsEnough(activitiesHashMap)) {
            showChart(activitiesHashMap);
            saveSyncState(calendar);
            updateActivityInfoView(activitiesHashMap);
        } else {
            if (hasSyncWithServer()) {
                showChart(activitiesHashMap);
                updateActivityInfoView(activitiesHashMap);
            } else {
                getHistoryRecordFromServer(calendar);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imag_eview_last:
                subDate(mCalendar);
                break;
            case R.id.image_view_next:
                addDate(mCalendar);
                break;
            default:
                break;
        }
        // After a move, the next button is disabled when the new period is the current one, so
        // navigation cannot go past the present.
        if (isCurrentDate(mCalendar)) {
            setRightButtonVisible(View.INVISIBLE);
        } else {
            setRightButtonVisible(VISIBLE);
        }
        mTextViewDate.setText(getFormatDateString(mCalendar));
        getActivityDataFromLocalOrServer(mCalendar);
    }

    /**
     * Rebuilds the chart from scratch and reloads for whatever mCalendar now holds.
     */
    public void updateView() {
        mTextViewDate.setText(getFormatDateString(mCalendar));
        mTextViewTitle.setText(getTitleResource());
        initHistoryChart();
        getActivityDataFromLocalOrServer(mCalendar);
    }

    public void getHistoryRecordFromServer(Calendar calendar, HistoryRecordType historyRecordType) {
        try {
            // Signals the start before building the request. execute sends it, and the result
            // arrives later in HistoryRecordObserver.
            mGetRecordListener.startToGetActivity();
            JSONObject jsonObject = new JSONObject();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // The date is sent with day precision even for month or year views; headers come from
            // ChartCardUtils for the given record type.
            jsonObject.put("time", simpleDateFormat.format(calendar.getTimeInMillis()));
            mDataManager
                    .getSubData(Persons.class,
                            DatabaseHelper.getInstance().getPersonFromDataBase()
                                    .getServerId(), Activities.class, jsonObject)
                    .heads(ChartCardUtils.getRequestHeader(historyRecordType)).execute();
        } catch (JSONException e) {
            // Ends the loading state, since the request was never sent and no observer callback
            // will follow.
            mGetRecordListener.getActivityFinished();
            e.printStackTrace();
        }
    }

    protected void setRightButtonVisible(int visibility) {
        // Does not change real visibility. Any value other than VISIBLE dims the button to 30%
        // opacity and blocks clicks.
        if (visibility == VISIBLE) {
            mImageViewRight.setAlpha(1.0f);
            mImageViewRight.setClickable(true);
        } else {
            mImageViewRight.setAlpha(0.3f);
            mImageViewRight.setClickable(false);
        }
    }

    public View getChartView() {
        return mLinearLayoutChartView;
    }

    public void initHistoryChartView(HistoryRecordType historyRecordType) {
        // Each call replaces the utilities, renderer, dataset and chart view and empties the
        // container, so the previous chart objects are dropped.
        mBarChartViewUtils = new BarChartViewUtils(mContext, historyRecordType);
        mLinearLayoutChartView.removeAllViews();
        String[] labels = null;
        String[] titles = new String[] {
                ""
        };
        List<double[]> values = new ArrayList<double[]>();
        switch (historyRecordType) {
            case day:
                labels = getResources().getStringArray(R.array.array_chart_days);
                break;
            case week:
                labels = getResources().getStringArray(R.array.array_chart_weeks);
                break;
            case month:
                labels = getResources().getStringArray(R.array.array_chart_months);
                break;
            case year:
                labels = getResources().getStringArray(R.array.array_chart_years);
                break;
            default:
                break;
        }
        // Starts with one empty series; updateBarGraphicView supplies the real values later.
        values.add(new double[] {});
        mRender = mBarChartViewUtils.buildBarRenderer(labels);
        mActivityDateSet = mBarChartViewUtils.buildBarDataset(titles, values);

        // The fifth argument is the goal line. It is the person's goal for week and month, 30
        // times it for year (goal 8000 gives 240000), and 0 otherwise.
        switch (historyRecordType) {
            case week:
            case month:
                mBarChartView = ChartFactory.getBarChartView(mContext, mActivityDateSet, mRender,
                        BarChart.Type.STACKED, mPersons.getGoal(), getResources().getString(
                                R.string.text_view_goal));
                break;
            case year:
                mBarChartView = ChartFactory.getBarChartView(mContext, mActivityDateSet, mRender,
                        BarChart.Type.STACKED, mPersons.getGoal() * 30, getResources().getString(
                                R.string.text_view_goal));
                break;
            default:
                mBarChartView = ChartFactory.getBarChartView(mContext, mActivityDateSet, mRender,
                        BarChart.Type.STACKED, 0, getResources().getString(R.string.text_view_goal));
                break;
        }

        mBarChartView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GraphicalView graphicalView = (GraphicalView) v;
                SeriesSelection seriesSelection = graphicalView.getCurrentSeriesAndPoint();
                if (seriesSelection != null) {
                    // The selected X value is treated as a one-based bar number. Subtracting one
                    // gives the drawn point, and setCharInfoView receives the same number.
                    int index = (int) seriesSelection.getXValue();
                    Point point = graphicalView.getcurrentPoint(index - 1);
                    setCharInfoView(index);
                    // Centres the window horizontally on the bar, shifted by the margin_20 offset.
                    // Its top sits one window height below the bar's point (4 / 4.0 is 1).
                    mChartInfoWindow.showAtLocation(
                            mBarChartView,
                            Gravity.NO_GRAVITY,
                            (int) point.getX() - mChartInfoWindow.getWidth() / 2
                                    + mContext.getResources().getDimensionPixelOffset(R.dimen.margin_20),
                            (int) point.getY() + (int) (mChartInfoWindow.getHeight() * 4 / 4.0));
                }
            }
        });

        mLinearLayoutChartView.addView(mBarChartView);
    }

    /**
     * Line-chart mode replaces mRender and swaps the container content for a line chart view built
     * by LineChartViewUtils.
     */
    public void initHistoryLineChart() {
        mRender = new XYMultipleSeriesRenderer();
        mLineChartUtils = new LineChartViewUtils(mContext);
        mLinearLayoutChartView.removeAllViews();
        mLinearLayoutChartView.addView(mLineChartUtils.initActivityLineGraphicView(mRender));
    }

    public void updateHistoryLineChart(int[] actValues) {
        mLinearLayoutChartView.removeAllViews();
        mLinearLayoutChartView.addView(mLineChartUtils.updateLineGraphicView(actValues));
    }

    public void updateBarGraphicView(int[] actValues) {
        // Clears and refills the dataset in array order, so actValues[0] becomes the first bar,
        // then requests a redraw.
        mActivityDateSet.clear();
        CategorySeries series = new CategorySeries("");
        for (int value : actValues) {
            series.add(value);
        }
        mActivityDateSet.addSeries(series.toXYSeries());
        mBarChartView.invalidate();
    }

    public void updateActivityInfoView(HashMap<Integer, Activities> activitiesHashMap) {
        // Totals are summed over whatever entries the map holds at this moment.
        Activities activities = ActivitiesStatisticHelper.getInstance().getSumDate(
                activitiesHashMap);
        mActivityInfoView.updateActivityInfo(activities.getCalories(), activities.getSteps(),
                activities.getDistance());
        mActivityInfoView.invalidate();
    }

    protected void setCharInfoView(int index) {
        // index is one-based, as passed from the chart click. A null list leaves the window
        // content unchanged, but the caller still shows the window.
        List<Activities> activitiesList = getActivities();
        if (activitiesList != null) {
            Activities activities = activitiesList.get(index - 1);
            mChartInfoWindow.setOverViewDate(activities);
        }
    }

    public void setCurrentCalendar(Calendar calendar) {
        // Only stores the reference; updateView is needed to redraw. Later navigation changes this
        // same Calendar object.
        mCalendar = calendar;
    }

    protected abstract int getTitleResource();

    protected abstract String getFormatDateString(Calendar calendar);

    protected abstract void initHistoryChart();

    protected abstract void addDate(Calendar calendar);

    protected abstract void subDate(Calendar calendar);

    protected abstract boolean isCurrentDate(Calendar calendar);

    protected abstract HashMap<Integer, Activities> getDatabaseActivitiesHashMap(Calendar calendar);

    protected abstract void getHistoryRecordFromServer(Calendar calendar);

    protected abstract void showChart(HashMap<Integer, Activities> monthActivitiesHashMap);

    protected abstract boolean hasSyncWithServer();

    protected abstract void saveSyncState(Calendar calendar);

    protected abstract boolean localDataIsEnough(HashMap<Integer, Activities> activitiesHashMap);

    protected abstract void dealWithServerActivitiesList(List<Activities> activitiesList);

    /**
     * Must return one entry per bar in bar order, since setCharInfoView reads position index - 1.
     */
    abstract List<Activities> getActivities();

    protected abstract void dealWithServerException(CloudDataException e);

    /**
     * Forwards DataManager callbacks to subclasses: onGet goes to dealWithServerActivitiesList and
     * onException to dealWithServerException. Post, delete and patch replies do nothing.
     */
    protected class HistoryRecordObserver implements DataObserver<Activities> {

        @Override
        public void onGet(int requestId, List<Activities> activitiesList) {
            dealWithServerActivitiesList(activitiesList);
        }

        @Override
        public void onPost(int requestId, Activities value) {

        }

        @Override
        public void onDelete(int requestId) {

        }

        @Override
        public void onPatch(int requestId) {

        }

        @Override
        public void onException(CloudDataException e) {
            dealWithServerException(e);
        }

    }

}
