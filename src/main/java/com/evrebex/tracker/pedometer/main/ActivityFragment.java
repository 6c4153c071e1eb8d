/*
 * Shows one day's step total as a circular progress view inside a pager page, and page 0 also
 * shows the goal and its edit button. On each resume it reads the person and goal from the local
 * database and then fills the circle in one of three ways: from the total saved in instance state,
 * from the day's local records summed together, or by asking the server through its DataManager.
 * The server reply arrives in onGet, which replaces that day's local records, shows their sum and
 * marks the day as synced. Each total that is shown is also passed to an optional load listener
 * with the page position and date.
 */
package com.evrebex.tracker.pedometer.main;

import static com.evrebex.tracker.pedometer.common.LogUtils.LOGD;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrebex.android.Data.DataManager;
import com.evrebex.portal.data.activeandroid.ActiveAndroid;
import com.evrebex.portal.data.cache.Exception.CloudDataException;
import com.evrebex.portal.data.cache.data.DataObserver;
import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.chart.ChartCardUtils;
import com.evrebex.tracker.pedometer.chart.HistoryChartActivity;
import com.evrebex.tracker.pedometer.chart.HistoryRecordType;
import com.evrebex.tracker.pedometer.common.LogUtils;
import com.evrebex.tracker.pedometer.common.PromptUtil;
import com.evrebex.tracker.pedometer.database.Activities;
import com.evrebex.tracker.pedometer.database.ActivitiesStatisticHelper;
import com.evrebex.tracker.pedometer.database.ActivitySyncDate;
import com.evrebex.tracker.pedometer.database.DatabaseHelper;
import com.evrebex.tracker.pedometer.database.Persons;
import com.evrebex.tracker.pedometer.main.sync.SyncManager;
import com.evrebex.tracker.pedometer.user.profile.UserProfileActivity;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered in onCreateView as an observer of Activities on its own DataManager, so replies to
 * getServerActivities come back through onGet or onException.
 */
public class ActivityFragment extends Fragment implements DataObserver<Activities>, OnClickListener {
    private static final String TAG = LogUtils.makeLogTag(ActivityFragment.class);
    /**
     * Bundle key under which the shown day total survives recreation, which lets initActivities
     * skip both the database and the network.
     */
    private static final String KEY_ACTIVITIES = "key_activities";

    private CircleProgressView mCircleProgressView;
    private Calendar mCalendar;
    private TextView mTextViewGoal;
    /**
     * Last total shown on the circle; non-null means this day is already loaded.
     */
    private Activities mActivities;
    private ProgressBar mProgressBar;
    private Persons mPersons;
    private ImageView mImageViewEditGoal;
    private RelativeLayout mRelativeLayoutEditGoal;
    private OnActivitiesLoadListener mOnActivitiesLoadListener;
    private DataManager mDataManager;
    private ImageView mImageViewNextDay;
    /**
     * Page index from the arguments; 0 shows the goal editor and the next-day arrow, enables the
     * checkHasSync shortcut and is never fetched from the server.
     */
    private int mPosition;

    /**
     * Date and position go into the arguments so the framework restores them on recreation;
     * onCreate reads them back under the same keys.
     */
    public static ActivityFragment newInstance(Calendar calendar, int position) {
        ActivityFragment f = new ActivityFragment();

        Bundle args = new Bundle();
        args.putSerializable("key_calendar", calendar);
        args.putInt("key_position", position);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores a cached total only when there is saved state; otherwise mActivities stays null
        // and initActivities loads the day.
        if (savedInstanceState != null) {
            mActivities = (Activities) savedInstanceState.getSerializable(KEY_ACTIVITIES);
        }

        if (getArguments() != null) {
            mCalendar = (Calendar) getArguments().getSerializable("key_calendar");
            mPosition = getArguments().getInt("key_position");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.layout_history_day_item, null);
        mCircleProgressView = (CircleProgressView) rootView.findViewById(
                R.id.circle_progress_view_activity);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar_loading);

        // A new DataManager is created and registered each time the view is built, so a server
        // request made from this view reports back to this fragment.
        mDataManager = new DataManager(getActivity());
        mDataManager.registerObserver(this, Activities.class);

        mRelativeLayoutEditGoal = (RelativeLayout) rootView.findViewById(R.id.linear_edit_goal);
        mTextViewGoal = (TextView) rootView.findViewById(R.id.text_view_goal);
        mImageViewEditGoal = (ImageView) rootView.findViewById(R.id.image_view_edit_goal);
        mImageViewEditGoal.setOnClickListener(this);

        mImageViewNextDay = (ImageView) rootView.findViewById(R.id.image_view_arrow_down_day);
        // Only page 0 makes the arrow visible; other pages keep the layout's own visibility for
        // it.
        if (mPosition == 0) {
            mImageViewNextDay.setVisibility(View.VISIBLE);
        }

        // Tapping the circle opens the history chart for this fragment's date.
        mCircleProgressView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HistoryChartActivity.class);
                intent.putExtra("calendar", mCalendar);
                startActivity(intent);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("activity fragment resume: " + new SimpleDateFormat("yyyy-MM-dd").format(mCalendar.getTimeInMillis()).toString());

        // The person is read again on every resume, so a goal changed in the profile screen
        // updates the circle maximum and the goal text on return.
        mPersons = DatabaseHelper.getInstance().getPersonFromDataBase();
        mCircleProgressView.initMaxValue(mPersons.getGoal());

        if (mPosition == 0) {
            mRelativeLayoutEditGoal.setVisibility(View.VISIBLE);
            mImageViewEditGoal.setOnClickListener(this);

            mTextViewGoal.setText(String.format(getString(R.string.text_view_person_goal),
                    mPersons.getGoal()));
        }

        initActivities();
    }

    /**
     * A cached total takes priority; only without one is the day queried locally or from the
     * server.
     */
    private void initActivities() {
        if (mActivities != null) {
            setActivity(mActivities);
            enableLoading(false);
        } else {
            getActivitiesOfOneDay(mCalendar);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps both views' space in the layout, so swapping them does not
     * shift the page.
     */
    private void enableLoading(boolean enable) {
        if (enable) {
            mCircleProgressView.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mCircleProgressView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivities != null) {
            outState.putSerializable(KEY_ACTIVITIES, mActivities);
        }
    }

    /**
     * Null is ignored. Otherwise the circle value is set to the step count, the spinner is hidden
     * and the listener gets position, date and total; with no listener set, the result is only
     * shown.
     */
    public void setActivity(final Activities activity) {
        if (activity != null) {
            mActivities = activity;
            mCircleProgressView.setValue(mActivities.getSteps());
            enableLoading(false);

            if (mOnActivitiesLoadListener != null) {
                mOnActivitiesLoadListener.onActivitiesLoadFinish(mPosition, mCalendar, mActivities);
            }
        }
    }

    /**
     * Local records for the day give their sum. With no local records, a day not yet marked synced
     * and a page other than 0, the spinner is shown and the server is asked. In every other case
     * an empty Activities is shown. checkHasSync is checked again before each display step, so
     * page 0 stops once the main screen has synced data.
     */
    private void getActivitiesOfOneDay(Calendar calendarFrom) {

        if(!checkHasSync()) {
            // The day's minimum and maximum times bound the local query to the given calendar
            // date.
            Calendar to = ActivitiesStatisticHelper.getInstance().getDayMaximumTime(calendarFrom);
            Calendar from = ActivitiesStatisticHelper.getInstance().getDayMinimumTime(calendarFrom);
            Activities activities;
            List<Activities> lsActivities = DatabaseHelper.getInstance().getActivityRecords(from.getTime(), to.getTime(), mPersons);
            if (lsActivities != null && !lsActivities.isEmpty()) {
                LOGD(TAG, "local has one day activities");
                activities = sumActivitiesList(lsActivities);

                if(!checkHasSync()) {
                    setActivity(activities);
                }

            } else if (!DatabaseHelper.getInstance().isDaySync(mCalendar, mPersons) && mPosition != 0) {
                LOGD(TAG, "local has no one day activities ,will sync with server");
                if(!checkHasSync()) {
                    enableLoading(true);
                    getServerActivities(from);
                }

            } else {
                LOGD(TAG, "local has sync with server");
                activities = new Activities();
                if(!checkHasSync()) {
                    setActivity(activities);
                }
            }
        }
    }

    /**
     * Adds calories, distance and steps of every record into a fresh Activities; for example,
     * records of 300 and 450 steps give 750. An empty list gives a fresh Activities unchanged.
     */
    private Activities sumActivitiesList(List<Activities> lsActivities) {
        Activities activities = new Activities();
        for (Activities item : lsActivities) {
            activities.setCalories(activities.getCalories() + item.getCalories());
            activities.setDistance(activities.getDistance() + item.getDistance());
            activities.setSteps(activities.getSteps() + item.getSteps());
        }
        return activities;
    }

    /**
     * The filter carries the day as a yyyy-MM-dd string and the request is made under the current
     * person's server id with day-range headers. The result arrives later in onGet.
     */
    private void getServerActivities(Calendar from) {
        try {
            JSONObject where = new JSONObject();
            where.put("time", new SimpleDateFormat("yyyy-MM-dd").format(from.getTimeInMillis()));
            mDataManager.getSubData(Persons.class, DatabaseHelper.getInstance().getPersonFromDataBase().getServerId(),
                    Activities.class, where)
                    .heads(ChartCardUtils.getRequestHeader(HistoryRecordType.day)).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onGet(int code, List<Activities> list) {
        LOGD(TAG, "sync with server end");


        Activities activities;

        if(!checkHasSync()) {
            if (code == HttpURLConnection.HTTP_OK && !list.isEmpty()) {
                // The day to clear comes from the first record's collect time. That day's stored
                // records for the person are deleted before the new ones are saved, so fetching
                // again does not duplicate them.
                Activities firstActivities = list.get(0);
                Calendar serverCalendar = Calendar.getInstance();
                serverCalendar.setTimeInMillis(firstActivities.getCollectTime());

                ActivitiesStatisticHelper.getInstance().deleteDayActivities(serverCalendar, mPersons.getServerId());

                // All records are saved inside one transaction, and endTransaction sits in finally
                // so the transaction is closed even if a save throws.
                ActiveAndroid.beginTransaction();
                try {
                    for (Activities item : list) {
                        item.saveToDataBase();
                    }
                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }
                activities = sumActivitiesList(list);
            } else {
                activities = new Activities();
            }
            setActivity(activities);
            // The sync entry uses this fragment's date, not the collect time from the server. Only
            // a day the server answered, with records or with none (404), counts as synced.
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_NOT_FOUND) {
                saveSyncState(mCalendar);
            }
        }

    }

    @Override
    public void onPost(int code, Activities activities) {

    }

    @Override
    public void onDelete(int code) {

    }

    @Override
    public void onPatch(int code) {

    }

    @Override
    public void onException(CloudDataException e) {
        // The toast is skipped once the fragment is detached, when getActivity returns null.
        if (getActivity() != null) {
            PromptUtil.showToast(getActivity(), R.string.network_error);
        }
    }

    /**
     * Saves a row with the person's server id and the given day's time, which marks that day as
     * fetched for this person.
     */
    protected void saveSyncState(Calendar calendar) {
        ActivitySyncDate date = new ActivitySyncDate();
        date.setPersonId(mPersons.getServerId());
        date.setSyncTime(calendar.getTimeInMillis());
        date.saveToDateBase();
    }

    public Activities getActivities() {
        return mActivities;
    }

    public Calendar getDate() {
        return mCalendar;
    }

    /**
     * Only totals shown after this is set reach the listener; earlier ones are not replayed.
     */
    public void setOnActivitiesLoadListener(OnActivitiesLoadListener onActivitiesLoadListener) {
        mOnActivitiesLoadListener = onActivitiesLoadListener;
    }

    @Override
    public void onClick(View v) {
        // Only the edit-goal image is routed here; the circle has its own anonymous listener.
        switch (v.getId()) {
            case R.id.image_view_edit_goal:
                gotoEditGoalActivity();
                break;
        }
    }

    /**
     * Opens the profile screen with extra "field" set to 1. The new goal shows because onResume
     * reads the person again on return.
     */
    private void gotoEditGoalActivity() {
        Intent intent = new Intent();
        intent.putExtra("field", 1);
        intent.setClass(getActivity(), UserProfileActivity.class);
        getActivity().startActivity(intent);
    }
    /**
     * 检查是否已经在主界面更新同步的数据
     */
    private boolean checkHasSync() {
        // Returns true only for page 0 once the SyncManager reports pedometer info as synced; it
        // also hides the spinner as a side effect, so callers need not do it.
        if(mPosition == 0 && SyncManager.getSyncManger(getActivity()).isHasSyncPedometerInfo()) {
            enableLoading(false);
           return true;
        }
        return false;
    }
}
