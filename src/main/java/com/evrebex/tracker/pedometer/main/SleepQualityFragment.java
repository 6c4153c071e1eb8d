/*
 * Shows one night's sleep record on a history page. onCreate reads the day and page position from
 * the arguments. onResume then either draws a list handed in beforehand or starts a background
 * query of the local database for the window from 18:00 the day before to 12:00 of that day. If
 * that query finds nothing and the night is not marked as synced, a DataManager request asks the
 * server, whose reply comes back in onGet or onException; onGet saves the records, redraws, and
 * marks the night synced. setLoadStatus shows the progress bar, the data layout or the no-data
 * layout, and every redraw reports the counts to an optional listener.
 */
package com.evrebex.tracker.pedometer.main;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrebex.android.Data.DataManager;
import com.evrebex.portal.data.activeandroid.ActiveAndroid;
import com.evrebex.portal.data.cache.Exception.CloudDataException;
import com.evrebex.portal.data.cache.data.DataObserver;
import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.common.PromptUtil;
import com.evrebex.tracker.pedometer.database.DatabaseHelper;
import com.evrebex.tracker.pedometer.database.Persons;
import com.evrebex.tracker.pedometer.database.SleepQualities;
import com.evrebex.tracker.pedometer.database.SleepQualityCount;
import com.evrebex.tracker.pedometer.database.SleepQualitySyncDate;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the press listener of SleepQualityView and as the DataManager observer for
 * SleepQualities replies.
 */
public class SleepQualityFragment extends Fragment implements SleepQualityView.OnItemChangeListener,
        DataObserver<SleepQualities> {
    private static final String TAG = "SleepQualityFragment";
    private SleepQualityView mSleepQualityView;
    private Calendar mCalendar;
    /**
     * Passed back to the load listener together with mCalendar so the caller can tell which page
     * finished loading.
     */
    private int mPosition;
    private ProgressBar mProgressBarGetHistoryData;
    private RelativeLayout mRelativeLayoutSleepData, mRelativeLayoutNoSleepData;
    private TextView mTextViewSleepStartTime, mTextViewSleepStopTime, mTextViewPressTip;
    /**
     * Kept so that a second load is not started while one is running, and so onDestroyView can
     * cancel it.
     */
    private SleepDataAsyncTask mSleepDataAsyncTask;
    private SimpleDateFormat mSimpleTimeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Starts empty; if setSleepQualitiesList fills it before onResume, onResume draws it without
     * querying anything.
     */
    private List<SleepQualities> mSleepQualitiesList = new ArrayList<SleepQualities>();
    /**
     * Status values read by setLoadStatus.
     */
    public static final int LOAD_DATA_STATUS_LOADING = 1;
    public static final int LOAD_DATA_STATUS_LOAD_FAILED = 2;
    public static final int LOAD_DATA_STATUS_LOAD_SUCCEED = 3;
    private OnSleepQualitiesLoadListener mOnSleepQualitiesLoadListener;
    private DataManager mDataManager;
    /**
     * Both person fields are loaded the same way: mPersons is used for onGet and isNightSync,
     * mPerson for the local query and saveSyncState.
     */
    private Persons mPersons;
    private Persons mPerson;
    /**
     * Replaced by the view's count after each redraw; until the first load, getSleepQualityCount
     * returns this fresh object.
     */
    private SleepQualityCount mSleepQualityCount = new SleepQualityCount();

    public Calendar getCalendar() {
        return mCalendar;
    }

    /**
     * 将睡眠数据赋值给历史睡眠显示界面
     *
     * @param sleepQualitiesList
     */
    public void setSleepQualitiesList(List<SleepQualities> sleepQualitiesList) {
        // Only stores the reference; nothing is redrawn until the next onResume, and only if the
        // list is non-empty.
        mSleepQualitiesList = sleepQualitiesList;
    }

    public List<SleepQualities> getSleepQualitiesList() {
        return mSleepQualitiesList;
    }

    /**
     * The day and position go into the arguments bundle under the keys that onCreate reads back.
     */
    public static SleepQualityFragment newInstance(int position, Calendar calendar) {
        SleepQualityFragment sleepQualityFragment = new SleepQualityFragment();
        Bundle args = new Bundle();
        args.putSerializable("key_calendar", calendar);
        args.putInt("key_position", position);
        sleepQualityFragment.setArguments(args);
        return sleepQualityFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_history_night_item, null, false);
        mPerson = DatabaseHelper.getInstance().getPersonFromDataBase();

        mDataManager = new DataManager(getActivity());
        // Registering here routes the getSubData replies to onGet or onException.
        mDataManager.registerObserver(this, SleepQualities.class);
        mProgressBarGetHistoryData = (ProgressBar) view.findViewById(R.id.progressbar_get_history_sleep);
        mRelativeLayoutSleepData = (RelativeLayout) view.findViewById(R.id.linear_layout_sleep_data);
        mRelativeLayoutNoSleepData = (RelativeLayout) view.findViewById(R.id.linear_layout_no_sleep_data);

        mTextViewPressTip = (TextView) view.findViewById(R.id.text_view_press_tip);
        mTextViewSleepStartTime = (TextView) view.findViewById(R.id.text_view_start_time);
        mTextViewSleepStopTime = (TextView) view.findViewById(R.id.text_view_stop_time);
        mSleepQualityView = (SleepQualityView) view.findViewById(R.id.sleep_quality_view);
        mSleepQualityView.setOnItemChangeListener(this);

        mPersons = DatabaseHelper.getInstance().getPersonFromDataBase();
        // The page starts in the no-data state until onResume begins a load.
        setLoadStatus(LOAD_DATA_STATUS_LOAD_FAILED);
        return view;

    }

    /**
     * 具体显示时间和睡眠质量详情
     *
     * @param sleepQualityBlock
     * @return
     */
    private String getSleepDetails(SleepQualityBlock sleepQualityBlock) {
        // HH:mm keeps only the time of day, so a block from 23:30 to 01:15 of light sleep reads
        // "23:30-01:15" plus the light-sleep label.
        String startTime = mSimpleTimeFormat.format(sleepQualityBlock.getStartTime());
        String endTime = mSimpleTimeFormat.format(sleepQualityBlock.getEndTime());
        String quality = "";
        switch (sleepQualityBlock.getSleepQualityType()) {
            case NO_SLEEP:
                quality = getString(R.string.text_view_sleep_awake);
                break;
            case LIGHT_SLEEP:
                quality = getString(R.string.text_view_sleep_light);
                break;
            case DEEP_SLEEP:
                quality = getString(R.string.text_view_sleep_deep);
        }
        return startTime + "-" + endTime + " " + quality;
    }


    @Override
    public void onItemChange(SleepQualityBlock sleepQualityBlock, boolean isPressed) {
        // A press shows that block's details; on release the tip is cleared and made INVISIBLE,
        // which keeps its space in the layout.
        if (isPressed) {
            mTextViewPressTip.setText(getSleepDetails(sleepQualityBlock));
            mTextViewPressTip.setVisibility(View.VISIBLE);
        } else {
            mTextViewPressTip.setText("");
            mTextViewPressTip.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A list handed in through setSleepQualitiesList is drawn as it is; otherwise the night of
        // mCalendar is read from the local database.
        if (mSleepQualitiesList != null && !mSleepQualitiesList.isEmpty()) {
            updateHistoryData(mSleepQualitiesList);
            setLoadStatus(LOAD_DATA_STATUS_LOAD_SUCCEED);
        } else {
            getSleepDataForOneDay(mCalendar);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The values come from newInstance.
        if (getArguments() != null) {
            mCalendar = (Calendar) getArguments().getSerializable("key_calendar");
            mPosition = getArguments().getInt("key_position");
        }
    }

    /**
     * 从服务器中获取睡眠数据
     */

    private void getServerSleepQualities(Calendar startTime,Calendar endTime) {
        try {

            // Builds {"collectTime":{"$gte":start,"$lte":end}} in epoch milliseconds, so both
            // window ends are included.
            JSONObject keyJson = new JSONObject();
            JSONObject argsJson = new JSONObject();
            argsJson.put("$gte", startTime.getTimeInMillis());
            argsJson.put("$lte", endTime.getTimeInMillis());
            keyJson.put("collectTime", argsJson);
            // Asks for the SleepQualities under the person's server id; the result arrives later
            // in onGet or onException.
            mDataManager
                    .getSubData(Persons.class, DatabaseHelper.getInstance().getPersonFromDataBase().getServerId(), SleepQualities.class,
                            keyJson).execute();

        } catch (JSONException e) {
            // If the query cannot be built, no request is sent.
            e.printStackTrace();
        }

    }

    /**
     * 获取数据库中前一天下午至当天中午的数据
     */
    private void getSleepDataForOneDay(Calendar calendar) {
        Calendar endTime, startTime;
        // For day D the window runs from 18:00:00.000 on day D-1 to 12:00:00.000 on day D, which
        // is 18 hours.
        endTime = getSleepEndTime(calendar);
        startTime = getSleepStartTime(calendar);
        // A new task starts only when none exists, the last one finished, or it was cancelled; a
        // call during a running load is ignored.
        if (mSleepDataAsyncTask == null || mSleepDataAsyncTask.getStatus() == AsyncTask.Status.FINISHED || mSleepDataAsyncTask.isCancelled()) {
            setLoadStatus(LOAD_DATA_STATUS_LOADING);
            mSleepDataAsyncTask = new SleepDataAsyncTask();
            mSleepDataAsyncTask.execute(startTime, endTime);
        }
    }

    /**
     * Each known status leaves exactly one of the three views visible; any other value changes
     * nothing.
     */
    private void setLoadStatus(int status) {
        switch (status) {
            case LOAD_DATA_STATUS_LOAD_SUCCEED:
                mProgressBarGetHistoryData.setVisibility(View.GONE);
                mRelativeLayoutSleepData.setVisibility(View.VISIBLE);
                mRelativeLayoutNoSleepData.setVisibility(View.GONE);
                break;
            case LOAD_DATA_STATUS_LOAD_FAILED:
                mProgressBarGetHistoryData.setVisibility(View.GONE);
                mRelativeLayoutSleepData.setVisibility(View.GONE);
                mRelativeLayoutNoSleepData.setVisibility(View.VISIBLE);
                break;
            case LOAD_DATA_STATUS_LOADING:
                mProgressBarGetHistoryData.setVisibility(View.VISIBLE);
                mRelativeLayoutSleepData.setVisibility(View.GONE);
                mRelativeLayoutNoSleepData.setVisibility(View.GONE);
                break;
        }
    }

    private List<SleepQualities> getSleepDataFromLocalDB(Calendar calendarFrom, Calendar calendarTo) {
        // Records are filtered by the person read in onCreateView.
        return DatabaseHelper.getInstance().getSleepRecord(calendarFrom, calendarTo,
                mPerson);
    }

    private void updateHistoryData(List<SleepQualities> dataList) {
        // Null is accepted and stored as is; the view is given the same null or empty list.
        mSleepQualitiesList = dataList;
        mSleepQualityView.initDataList(mSleepQualitiesList);
        // The labels show the start of the earliest and the end of the latest sleep as computed by
        // the view, and are cleared when there is no data.
        if (dataList != null && !dataList.isEmpty()) {
            mTextViewSleepStartTime.setText(mSimpleTimeFormat.format(mSleepQualityView.getSleepStartTime()));
            mTextViewSleepStopTime.setText(mSimpleTimeFormat.format(mSleepQualityView.getSleepEndTime()));
        } else {
            mTextViewSleepStartTime.setText("");
            mTextViewSleepStopTime.setText("");
        }
        // The count is read after initDataList so that it matches what the view now draws.
        mSleepQualityCount = mSleepQualityView.getSleepQualityCount();
        if (mOnSleepQualitiesLoadListener != null) {
            mOnSleepQualitiesLoadListener.onSleepQualitiesLoadFinish(mPosition, mCalendar, mSleepQualityCount);
        }
        // Makes the view measure and draw again with the new list.
        mSleepQualityView.requestLayout();
    }

    /**
     * Rereads the local database for this page's day; it does nothing while a load is still
     * running.
     */
    public void refreshViewFromLocal() {
        getSleepDataForOneDay(mCalendar);
    }

    @Override
    public void onGet(int status, List<SleepQualities> data) {
        Log.e(TAG, "RECEIVE FROM SERVER");
        // 404 means the server holds nothing for the window, so the page shows no data.
        if (status == HttpURLConnection.HTTP_NOT_FOUND) {
            updateHistoryData(null);
            setLoadStatus(LOAD_DATA_STATUS_LOAD_FAILED);
        } else if (status == HttpURLConnection.HTTP_OK) {
            // All records are saved in one transaction; endTransaction in finally always closes
            // it, and it commits only if setTransactionSuccessful was reached.
            ActiveAndroid.beginTransaction();
            try {
                for (SleepQualities sleepQuality : data) {
                    // Tagging each record with the person's server id lets the later local query,
                    // which filters by person, find it.
                    sleepQuality.setPersonId(mPersons.getServerId());
                    sleepQuality.save();
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }

            // The server list is shown directly rather than read back from the database.
            updateHistoryData(data);
            setLoadStatus(LOAD_DATA_STATUS_LOAD_SUCCEED);
        } else {
            // A failed reply shows no data and leaves the night to be asked again.
            updateHistoryData(null);
            setLoadStatus(LOAD_DATA_STATUS_LOAD_FAILED);
        }
        // The sync mark is keyed by mCalendar, the page's day as given, not by the window bounds.
        if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_NOT_FOUND) {
            saveSyncState(mCalendar);
        }
    }

    @Override
    public void onPost(int status, SleepQualities sleepQualities) {

    }

    @Override
    public void onDelete(int status) {

    }

    @Override
    public void onPatch(int status) {

    }

    @Override
    public void onException(CloudDataException e) {
        // A network error shows a toast and the no-data state, and the night is not marked as
        // synced.
        PromptUtil.showToast(getActivity(), R.string.toast_net_exception);
        updateHistoryData(null);
        setLoadStatus(LOAD_DATA_STATUS_LOAD_FAILED);
    }

    /**
     * Takes the window start and end, in that order, as params and keeps them in fields so
     * onPostExecute can send the same window to the server.
     */
    private class SleepDataAsyncTask extends AsyncTask {
        private Calendar startTime, endTime;

        @Override
        protected Object doInBackground(Object[] params) {
            startTime = (Calendar) params[0];
            endTime = (Calendar) params[1];
            // Runs off the UI thread; the views are touched only in onPostExecute.
            return getSleepDataFromLocalDB(startTime, endTime);

        }

        @Override
        protected void onPostExecute(Object o) {
            // Unchecked cast of what doInBackground returned from getSleepRecord.
            List<SleepQualities> sleepQualitiesList = (List<SleepQualities>) o;
            if (sleepQualitiesList != null && !sleepQualitiesList.isEmpty()) {
                updateHistoryData(sleepQualitiesList);
                setLoadStatus(LOAD_DATA_STATUS_LOAD_SUCCEED);
            } else {
                // 本地无数据时，已同步过的夜晚直接显示无数据，否则向服务器请求
                if (DatabaseHelper.getInstance().isNightSync(mCalendar, mPersons)) {
                    updateHistoryData(null);
                    setLoadStatus(LOAD_DATA_STATUS_LOAD_FAILED);
                } else {
                    // The server request covers exactly the window that the local query found
                    // empty.
                    getServerSleepQualities(startTime, endTime);
                }
            }
        }
    }

    /**
     * 获取睡眠开始时间
     *
     * @param calendar
     * @return
     */
    private Calendar getSleepStartTime(Calendar calendar) {
        Calendar startTime;
        // Works on a clone so that the caller's calendar, usually mCalendar, stays unchanged.
        startTime = (Calendar) calendar.clone();
        // Adding to DAY_OF_MONTH rolls across month and year ends, so the first of a month gives
        // the last day of the month before.
        startTime.add(Calendar.DAY_OF_MONTH, -1);
        startTime.set(Calendar.HOUR_OF_DAY, 18);
        // The actual minimum of minute, second and millisecond is 0, so these lines zero the
        // fields below the hour.
        startTime.set(Calendar.MINUTE, startTime.getActualMinimum(Calendar.MINUTE));
        startTime.set(Calendar.SECOND, startTime.getActualMinimum(Calendar.SECOND));
        startTime.set(Calendar.MILLISECOND, startTime.getActualMinimum(Calendar.MILLISECOND));
        return startTime;
    }

    /**
     * 获取睡眠结束时间
     *
     * @param calendar
     * @return
     */
    private Calendar getSleepEndTime(Calendar calendar) {
        Calendar endTime;
        endTime = (Calendar) calendar.clone();
        // Unlike the start, the end keeps the same date and moves only the time to noon.
        endTime.set(Calendar.HOUR_OF_DAY, 12);
        endTime.set(Calendar.MINUTE, endTime.getActualMinimum(Calendar.MINUTE));
        endTime.set(Calendar.SECOND, endTime.getActualMinimum(Calendar.SECOND));
        endTime.set(Calendar.MILLISECOND, endTime.getActualMinimum(Calendar.MILLISECOND));
        return endTime;
    }

    /**
     * Optional; updateHistoryData skips the callback when this is null.
     */
    public void setOnSleepQualitiesLoadListener(OnSleepQualitiesLoadListener onSleepQualitiesLoadListener) {
        this.mOnSleepQualitiesLoadListener = onSleepQualitiesLoadListener;
    }


    /**
     * Records that this night has been synced for the person. It runs after a 200 or 404 reply,
     * so a later empty local lookup shows "no data" instead of querying the server again.
     */
    protected void saveSyncState(Calendar calendar) {
        SleepQualitySyncDate syncDate = new SleepQualitySyncDate();
        syncDate.setPersonId(mPerson.getServerId());
        // Stores the millis of the calendar as passed, including its time of day.
        syncDate.setSyncTime(calendar.getTimeInMillis());
        syncDate.saveToDateBase();

    }

    public SleepQualityCount getSleepQualityCount() {
        return mSleepQualityCount;
    }

    @Override
    public void onDestroyView() {
        if (mSleepDataAsyncTask != null) {
            // cancel(true) may interrupt the running query, and a cancelled AsyncTask skips
            // onPostExecute, so no view is touched after it is destroyed; getSleepDataForOneDay
            // treats the cancelled task as restartable.
            mSleepDataAsyncTask.cancel(true);
        }
        super.onDestroyView();
    }
}
