/*
 * Shows a vertical pager of the last 30 days of activity, one page per day, with a header of
 * calories, steps and distance and a label for the selected day. Pages report their loaded values
 * through mOnActivitiesLoadListener, and the header follows only the page that is currently
 * selected. onPause stores the selected page's values as JSON per account, and onResume feeds them
 * back into the page of the matching day through the adapter. While resumed, a minute-tick
 * receiver watches for midnight and then saves and shifts the day list. A pull-down starts a sync
 * through a delayed handler message.
 */
package com.evrebex.tracker.pedometer.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.ble.common.GatewayState;
import com.evrebex.tracker.pedometer.ble.gatewaymodule.GatewayProxy;
import com.evrebex.tracker.pedometer.common.LogUtils;
import com.evrebex.tracker.pedometer.common.PromptUtil;
import com.evrebex.tracker.pedometer.common.SharedPreferencesManager;
import com.evrebex.tracker.pedometer.common.TodayActivityHolder;
import com.evrebex.tracker.pedometer.common.Utils;
import com.evrebex.tracker.pedometer.database.Activities;
import com.evrebex.tracker.pedometer.database.DatabaseHelper;
import com.evrebex.tracker.pedometer.database.Persons;
import com.evrebex.tracker.pedometer.main.sync.SyncManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class DayActivityFragment extends BaseActivityFragment implements PullToRefreshBase.OnRefreshListener2<ScrollView>, ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Created eagerly when the class loads; getInstance always returns this same object.
     */
    private static DayActivityFragment sDayActivityFragment = new DayActivityFragment();

    private ActivityInfoView mActivityInfoDetails;

    private VerticalViewPager mVerticalViewPager;
    private PullToRefreshScrollView mPullToRefreshScrollViewDayHistory;

    /**
     * Midnight calendars, index 0 being today and each later index one day earlier; the adapter
     * holds this same list, so changes made here in place are visible to it.
     */
    private LinkedList<Calendar> mActivitiesCalendarList = new LinkedList<>();

    private DayHistoryAdapter mDayHistoryAdapter;

    private LinearLayout mLinearLayoutRoot;

    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private TextView mTextViewCurrentDay;
    private ImageView mImageViewBackToHome;
    /**
     * Time the day list was last built or shifted; shouldRefresh compares it with the current
     * time.
     */
    private Calendar mCurrentCalendar;

    private TimeTickReceiver mReceiver = new TimeTickReceiver();

    private Persons mPersons;

    /**
     * Values reported by a page that is not the selected one are ignored; index is the position
     * the adapter gave that page.
     */
    private OnActivitiesLoadListener mOnActivitiesLoadListener = new OnActivitiesLoadListener() {
        @Override
        public void onActivitiesLoadFinish(int index , Calendar calendar ,Activities activities) {
            if (mVerticalViewPager.getCurrentItem() == index) {
                mActivityInfoDetails.updateActivityInfo(activities.getCalories(), activities.getSteps(), activities.getDistance());
                mTextViewCurrentDay.setText(getDateTextForDay(calendar));
            }
        }
    };

    /**
     * Message content is ignored; any message runs syncData.
     */
    private Handler mSyncHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            syncData();
        }
    };

    private void syncData(){
        // Sync runs only with the gateway CONNECTED; in any other state the user gets a toast
        // instead.
        if (GatewayProxy.getInstance().getCurrentState() == GatewayState.CONNECTED){
            SyncManager.getSyncManger(mActivity.getApplicationContext()).startSync();
        } else {
            PromptUtil.showToast(mActivity, R.string.toast_device_no_connect);
        }
    }

    public static DayActivityFragment getInstance() {
        return sDayActivityFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_day_activity, null);
        mActivityInfoDetails = (ActivityInfoView)v.findViewById(R.id.activity_info_view);
        mPullToRefreshScrollViewDayHistory = (PullToRefreshScrollView) v.findViewById(R.id.pull_to_refresh_view_day_history);
        mLinearLayoutRoot = (LinearLayout)v.findViewById((R.id.ptr_layout));
        mTextViewCurrentDay = (TextView)v.findViewById((R.id.text_view_current_day));
        mImageViewBackToHome = (ImageView)v.findViewById(R.id.image_view_back_to_home_day);

        mImageViewBackToHome.setOnClickListener(this);

        mCurrentCalendar = Calendar.getInstance();

        // The person's account id keys the stored activity JSON.
        mPersons = DatabaseHelper.getInstance().getPersonFromDataBase();
        // The list must be filled before the adapter is created, because the adapter's count is
        // the list size.
        initActivitiesCalendar(mCurrentCalendar);

        mDayHistoryAdapter = new DayHistoryAdapter(getChildFragmentManager(), mActivitiesCalendarList);
        mVerticalViewPager = (VerticalViewPager) v.findViewById(R.id.vertical_view_pager_day);

        mVerticalViewPager.setAdapter(mDayHistoryAdapter);

        mTextViewCurrentDay.setText(getDateTextForDay(mCurrentCalendar));

        mDayHistoryAdapter.setOnActivitiesLoadListener(mOnActivitiesLoadListener);
        mVerticalViewPager.setOnPageChangeListener(this);
        mPullToRefreshScrollViewDayHistory.setOnRefreshListener(this);
        mPullToRefreshScrollViewDayHistory.getLoadingLayoutProxy().setRefreshingLabel(null);
        // Only pull-down is enabled, so onPullUpToRefresh is not expected to fire.
        mPullToRefreshScrollViewDayHistory.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullToRefreshScrollViewDayHistory.setScrollingWhileRefreshingEnabled(false);

        return v;
    }

    @Override
    int getType() {
        return TYPE_DAY_ACTIVITY;
    }

    private void initActivitiesCalendar(Calendar startTime) {

        if(mActivitiesCalendarList!=null && !mActivitiesCalendarList.isEmpty())
            mActivitiesCalendarList.clear();

        LogUtils.LOGD("test init", "call this");
        // Cloned so the caller's calendar keeps its time of day.
        Calendar tmp = (Calendar) startTime.clone();

        tmp.set(Calendar.HOUR_OF_DAY, 0);
        tmp.set(Calendar.MINUTE, 0);
        tmp.set(Calendar.SECOND, 0);
        tmp.set(Calendar.MILLISECOND, 0);

        // 添加30天内的数据
        for (int days = 30; days > 0; days--) {
            // Each loop adds the current object and continues on a clone, so every entry is a
            // distinct Calendar. For example, from today's midnight the entries run back to 29
            // days earlier, and the 31st clone made in the last loop is dropped.
            mActivitiesCalendarList.add(tmp);
            tmp = (Calendar) tmp.clone();
            tmp.add(Calendar.DAY_OF_YEAR, -1);
        }
    }

    public void updateTodayActivityInfo(Activities activities) {

        // Live values reach the today page only while it is the selected page.
        if (mVerticalViewPager.getCurrentItem() == 0)
            mDayHistoryAdapter.getTodayActivityFragment().setActivity(activities);

        // The holder takes today's live values whether or not the today page is selected.
        TodayActivityHolder.getInstance().updateTodayActivity(activities);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded so save and restore use the current account.
        mPersons = DatabaseHelper.getInstance().getPersonFromDataBase();
        mActivityInfoDetails.updateDistanceUnit();
        // ACTION_TIME_TICK arrives once a minute; the receiver is registered only between onResume
        // and onPause.
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        mActivity.registerReceiver(mReceiver,filter);
        refreshAllView();
    }

    /**
     * When the day has changed since the last view, every list entry moves forward by the days
     * passed so index 0 is today again. A new adapter is set so cached page fragments built for
     * the old dates are dropped.
     */
    private void refreshAllView(){

        if (shouldRefresh()) {
            LogUtils.LOGD("test refresh","should refresh");
            // The interval is measured before mCurrentCalendar is reset, and every shared calendar
            // is shifted by it in place.
            int days = Utils.dateInterval(Calendar.getInstance().getTimeInMillis(), mCurrentCalendar.getTimeInMillis());
            mCurrentCalendar = Calendar.getInstance();
            for (Calendar calendar:mActivitiesCalendarList) {
                calendar.add(Calendar.DAY_OF_YEAR,days);
            }
            mDayHistoryAdapter = new DayHistoryAdapter(getChildFragmentManager(), mActivitiesCalendarList);
            mDayHistoryAdapter.setOnActivitiesLoadListener(mOnActivitiesLoadListener);
            mVerticalViewPager.setAdapter(mDayHistoryAdapter);
            mTextViewCurrentDay.setText(getDateTextForDay(mCurrentCalendar));
            // The header is zeroed until a page reports its values.
            mActivityInfoDetails.updateActivityInfo(0,0,0);
        }

        // Runs whether or not the days shifted, so the stored values reach a page after every
        // resume.
        updateActivityInfo();
    }

    private boolean shouldRefresh(){
        // Any nonzero day interval from Utils.dateInterval counts as a day change.
        return Utils.dateInterval(mCurrentCalendar.getTimeInMillis(),Calendar.getInstance().getTimeInMillis())!=0;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves before unregistering, while the view and selection still hold the values to store.
        saveDayActivityInfo();
        mActivity.unregisterReceiver(mReceiver);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        mPersons = null;
    }

    /**
     * The keys written here must match the ones read back in updateActivityInfo. Time is in epoch
     * milliseconds: the midnight of the selected page, whose values the header shows.
     */
    public void saveDayActivityInfo() {
        JSONObject jsonObject = new JSONObject();
        try {
            Activities activities = mActivityInfoDetails.getCurrentActivities();
            jsonObject.put("steps", activities.getSteps());
            jsonObject.put("calories", activities.getCalories());
            jsonObject.put("distance", activities.getDistance());
            // Midnight of the selected page, so updateActivities can later match it to a day in
            // the list.
            jsonObject.put("time", mActivitiesCalendarList.get(mVerticalViewPager.getCurrentItem()).getTimeInMillis());
            // Stored under the account id.
            SharedPreferencesManager.getInstance(mActivity).saveLatestActivityData(mPersons.getAccountId(), jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void updateActivityInfo(){
        try {
            String acitityInfo = SharedPreferencesManager.getInstance(mActivity).getLatestActivityData(mPersons.getAccountId());
            // An empty string means nothing is stored, and the restore is skipped.
            if(!"".equals(acitityInfo)) {
                JSONObject object = new JSONObject(acitityInfo);
                Activities activities = new Activities();
                // Data without a time cannot be matched to a day, so nothing is applied.
                if (object.has("time")) {
                    activities.setCollectTime(object.getLong("time"));
                    activities.setCalories(object.getDouble("calories"));
                    activities.setSteps(object.getInt("steps"));
                    activities.setDistance(object.getInt("distance"));
                    mDayHistoryAdapter.updateActivities(activities);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public LinearLayout getBackgroundLayout() {
        return mLinearLayoutRoot;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
        // The pull indicator is closed at once; the sync starts 200 ms later through mSyncHandler.
        mPullToRefreshScrollViewDayHistory.onRefreshComplete();
        LogUtils.LOGD("test sync", "day activity call start sync");
        mSyncHandler.sendEmptyMessageDelayed(0,200);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
        mPullToRefreshScrollViewDayHistory.onRefreshComplete();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The back button shows on every page except today's.
        if (position != 0) {
            mImageViewBackToHome.setVisibility(View.VISIBLE);
        } else {
            mImageViewBackToHome.setVisibility(View.INVISIBLE);
        }

        // The last index is the oldest day in the list.
        if (position == (mDayHistoryAdapter.getCount() - 1)) {
            PromptUtil.showToast(getActivity(), R.string.toast_last_page);
        }

        Activities activities = null;
        Calendar date = null;

        // getActivityFragment builds a new fragment when the page is not cached, and its
        // activities may still be null, in which case the header shows zeros.
        if (mDayHistoryAdapter.getActivityFragment(position) != null) {
            activities = mDayHistoryAdapter.getActivityFragment(position).getActivities();
            date = mDayHistoryAdapter.getActivityFragment(position).getDate();
        }

        if (activities != null) {
            mActivityInfoDetails.updateActivityInfo(activities.getCalories(), activities.getSteps(), activities.getDistance());
        } else {
            mActivityInfoDetails.updateActivityInfo(0, 0, 0);
        }

        // With no date, the previous label stays.
        if (date != null) {
            mTextViewCurrentDay.setText(getDateTextForDay(date));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    //获取ViewPager中某页日期的显示字符串
    private String getDateTextForDay(Calendar calendar) {
        String dateText = "";

        // Only the day of year is compared, not the year.
        boolean stillToday = calendar.get(Calendar.DAY_OF_YEAR)
                == Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

        if (stillToday) {
            dateText = getResources().getString(R.string.text_view_today);
        } else {
            // Other days show year, month and day joined by hyphens.
            dateText = mDateFormat.format(calendar.getTimeInMillis());
        }

        return dateText;
    }

    private class TimeTickReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_TIME_TICK)){
                if(isBeginOfADay()) {
                    // Saving first records the old selected midnight before refreshAllView shifts
                    // the calendars.
                    saveDayActivityInfo();
                    refreshAllView();
                }
            }
        }

        /**
         * The second is read from the same calendar it is checked against, so the hour and minute
         * decide: only the tick at 00:00 returns true.
         */
        public boolean isBeginOfADay(){
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int min = calendar.get(Calendar.MINUTE);
            int sec = calendar.get(Calendar.SECOND);

            // getActualMinimum is 0 for both hour of day and minute.
            int beginHour = calendar.getActualMinimum(Calendar.HOUR_OF_DAY);

            int beginmin = calendar.getActualMinimum(Calendar.MINUTE);

            int beginSec = calendar.get(Calendar.SECOND);

            return hour == beginHour && min == beginmin && sec == beginSec;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.image_view_back_to_home_day:
                // Animates back to today's page.
                mVerticalViewPager.setCurrentItem(0,true);
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // Clears the support Fragment's private child manager by reflection, so the next
            // getChildFragmentManager call builds a new one; a missing field or denied access is
            // rethrown as a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
