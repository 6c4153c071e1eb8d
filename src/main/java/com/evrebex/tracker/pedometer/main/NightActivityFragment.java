/*
 * Shows one night of sleep per page in a vertical pager covering 30 days, newest first, with a
 * header that shows the selected night's awake, deep and light sleep times and its date. The
 * fragment owns a list of Calendars, and NightHistoryAdapter turns each one into a page. Pages
 * report finished loads back through the load listener, while a page change reads counts straight
 * from that page's fragment. On resume and on a time tick at the start of a day, it checks whether
 * the date has moved and, if so, shifts every calendar and installs a fresh adapter. Pulling down
 * starts a device sync when the gateway is connected.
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.ble.common.GatewayState;
import com.evrebex.tracker.pedometer.ble.gatewaymodule.GatewayProxy;
import com.evrebex.tracker.pedometer.common.LogUtils;
import com.evrebex.tracker.pedometer.common.PromptUtil;
import com.evrebex.tracker.pedometer.common.Utils;
import com.evrebex.tracker.pedometer.database.ActivitiesStatisticHelper;
import com.evrebex.tracker.pedometer.database.SleepQualityCount;
import com.evrebex.tracker.pedometer.main.sync.SyncManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/**
 * vertical viewPager
 */
public class NightActivityFragment extends BaseActivityFragment implements ViewPager.OnPageChangeListener, View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ScrollView> {
    private static final String TAG = NightActivityFragment.class.getSimpleName();
    /**
     * Formats dates for every night except the current one, for example as year-month-day with
     * dashes.
     */
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private VerticalViewPager mVerticalViewPager;
    /**
     * The same list instance is handed to each adapter, so the in-place shift in refreshAllView is
     * seen by every page built afterwards.
     */
    private List<Calendar> mCalendarList = new LinkedList<Calendar>();
    private NightHistoryAdapter mNightHistoryAdapter;
    private TextView mTextViewCurrentNight;
    private ImageView mImageViewBackToHomeNight;
    private PullToRefreshScrollView mPullToRefreshScrollViewNightHistory;
    /**
     * The moment the list was last anchored; comparing it with now tells whether the day has
     * changed.
     */
    private Calendar mCurrentCalendar;
    /**
     * Registered in onResume and unregistered in onPause; the two calls must stay paired, because
     * unregistering a receiver that is not registered throws.
     */
    private TimeTickReceiver mReceiver = new TimeTickReceiver();

    /**
     * 睡眠质量情况
     */
    private SleepQualitiesInfoView mSleepQualityInfoView;

    /**
     * Loads can finish after the user has paged away or the fragment has paused, so a result only
     * updates the header when its position is still the shown page.
     */
    private OnSleepQualitiesLoadListener mOnSleepQualitiesLoadListener = new OnSleepQualitiesLoadListener() {
        @Override
        public void onSleepQualitiesLoadFinish(int position, Calendar calendar,
                                               SleepQualityCount sleepQualityCount) {
            if (isResumed() && mVerticalViewPager.getCurrentItem() == position) {
                updateSleepQualityInfoViewSleep(sleepQualityCount);
                mTextViewCurrentNight.setText(getDateTextForNight(calendar));
            }
        }
    };

    /**
     * Sync is only requested while the gateway reports CONNECTED; in any other state the user gets
     * a toast and nothing is sent.
     */
    private void syncData() {
        if (GatewayProxy.getInstance().getCurrentState() == GatewayState.CONNECTED) {
            SyncManager.getSyncManger(mActivity.getApplicationContext()).startSync();
        } else {
            PromptUtil.showToast(mActivity,R.string.toast_device_no_connect);
        }
    }

    /**
     * Receives the delayed message from onPullDownToRefresh, so the sync starts only after the
     * pull indicator has already closed.
     */
    private Handler mSyncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            syncData();
        }
    };

    /**
     * 更新夜晚睡眠情况
     * @param sleepQualityCount 睡眠信息
     */
    private void updateSleepQualityInfoViewSleep(SleepQualityCount sleepQualityCount) {
        // Each of the three values picks its unit on its own: 60 minutes or more uses the hour
        // label, anything less uses the minute label. For example, 90 deep minutes and 45 awake
        // minutes give hours for deep and minutes for awake. SleepQualitiesInfoView applies the
        // same 60-minute threshold when it turns the numbers into text.
        int hourUnitResource = R.string.text_view_unit_hour;
        int awakeUnitResource;
        int deepUnitResource;
        int lightUnitResource;
        int timeOfDeepSleepInMinute = sleepQualityCount.getDeepSleepMinute();
        int timeOfLightSleepInMinute = sleepQualityCount.getLightSleepMinute();
        int timeOfNoSleepInMinute = sleepQualityCount.getWakeSleepMinute();
        deepUnitResource = timeOfDeepSleepInMinute >= 60 ? hourUnitResource : R.string.text_view_unit_minute;
        lightUnitResource = timeOfLightSleepInMinute >= 60 ? hourUnitResource : R.string.text_view_unit_minute;
        awakeUnitResource = timeOfNoSleepInMinute >= 60 ? hourUnitResource : R.string.text_view_unit_minute;
        // The view takes awake, deep, light in that order, which differs from the order the counts
        // are read above.
        mSleepQualityInfoView.updateSleepQualityInfo(timeOfNoSleepInMinute, timeOfDeepSleepInMinute, timeOfLightSleepInMinute);
        mSleepQualityInfoView.updateSleepQualityUnit(getResources().getString(awakeUnitResource),
                getResources().getString(deepUnitResource), getResources().getString(lightUnitResource));
    }

    /**
     * Returns the single instance created when the class loads, so every caller shares one
     * fragment and its state.
     */
    public static NightActivityFragment getInstance() {
        return sNightActivityFragment;
    }

    private static NightActivityFragment sNightActivityFragment = new NightActivityFragment();

    /**
     * Rebuilds the calendar list from the current time each time the view is created, then wires
     * the adapter, the pager and the pull-to-refresh container to this fragment.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_night_activity, null);
        mCurrentCalendar = Calendar.getInstance();
        initCalendarList(mCurrentCalendar);
        mTextViewCurrentNight = (TextView) view.findViewById(R.id.text_view_current_night);
        mSleepQualityInfoView = (SleepQualitiesInfoView) view.findViewById(R.id.sleep_quality_info_view_statistical);
        mPullToRefreshScrollViewNightHistory = (PullToRefreshScrollView) view.findViewById(R.id.pull_to_refresh_view_night_history);
        mNightHistoryAdapter = new NightHistoryAdapter(getChildFragmentManager(), mCalendarList);
        mNightHistoryAdapter.setOnSleepQualitiesLoadListener(mOnSleepQualitiesLoadListener);
        mVerticalViewPager = (VerticalViewPager) view.findViewById(R.id.vertical_view_pager_night);
        mVerticalViewPager.setAdapter(mNightHistoryAdapter);
        mVerticalViewPager.setOnPageChangeListener(this);
        // Keeps up to four pages on each side of the current one alive, so nearby nights keep
        // their loaded data while the user scrolls.
        mVerticalViewPager.setOffscreenPageLimit(4);
        mPullToRefreshScrollViewNightHistory.getLoadingLayoutProxy().setRefreshingLabel(null);
        // Only pulling from the top is enabled, so onPullUpToRefresh is never the path that starts
        // a sync.
        mPullToRefreshScrollViewNightHistory.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullToRefreshScrollViewNightHistory.setScrollingWhileRefreshingEnabled(false);
        mPullToRefreshScrollViewNightHistory.setOnRefreshListener(this);
        mImageViewBackToHomeNight = (ImageView) view.findViewById(R.id.image_view_back_to_home_night);
        mImageViewBackToHomeNight.setOnClickListener(this);
        return view;
    }

    /**
     * Refills the list with 30 days, counting back from a copy of startTime. Each entry is its
     * own clone, so the in-place shift in refreshAllView moves each day exactly once. For example,
     * a start on the 10th gives the 10th, 9th, and so on back to 29 days earlier.
     */
    private void initCalendarList(Calendar startTime) {
        if (null != mCalendarList && !mCalendarList.isEmpty()) {
            mCalendarList.clear();
        }
        Calendar tempCalendar = (Calendar) startTime.clone();
        for (int i = 30; i > 0; i--) {
            mCalendarList.add(tempCalendar);
            tempCalendar = (Calendar) tempCalendar.clone();
            tempCalendar.add(Calendar.DAY_OF_YEAR, -1);
        }

    }

    /**
     * Both times are cut to the start of their day before comparing, so any time on today's date
     * gets the last-night label and every other day gets the formatted date.
     */
    private String getDateTextForNight(Calendar startTime) {
        Calendar today = Calendar.getInstance();
        today = ActivitiesStatisticHelper.getInstance().getDayMinimumTime(today);
        if (today.equals(ActivitiesStatisticHelper.getInstance().getDayMinimumTime(startTime))) {
            return getResources().getString(R.string.text_view_last_night);
        } else {
            return mSimpleDateFormat.format(startTime.getTime());
        }
    }

    @Override
    int getType() {
        return BaseActivityFragment.TYPE_NIGHT_ACTIVITY;
    }

    /**
     * Reloads only page 0 from local data. If page 0 is not cached, getSleepQualityFragment builds
     * it through getItem.
     */
    public void refreshView() {
        mNightHistoryAdapter.getSleepQualityFragment(0).refreshViewFromLocal();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Hides the back-to-top button on page 0 and shows it on every other page. On the last index
     * (29 with a 30-day list) it also warns that there are no older nights, then fills the header
     * from the selected page's fragment.
     */
    @Override
    public void onPageSelected(int position) {
        if (position != 0) {
            mImageViewBackToHomeNight.setVisibility(View.VISIBLE);
        } else {
            mImageViewBackToHomeNight.setVisibility(View.INVISIBLE);
        }
        if (position == (mNightHistoryAdapter.getCount() - 1)) {
            PromptUtil.showToast(mActivity,R.string.toast_last_page);
        }
        SleepQualityCount sleepQualityCount = mNightHistoryAdapter.getSleepQualityFragment(position).getSleepQualityCount();
        updateSleepQualityInfoViewSleep(sleepQualityCount);
        Calendar currentDate = mNightHistoryAdapter.getSleepQualityFragment(position).getCalendar();
        mTextViewCurrentNight.setText(getDateTextForNight(currentDate));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * The back button scrolls the pager to page 0 with animation.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_view_back_to_home_night:
                mVerticalViewPager.setCurrentItem(0, true);
                break;
            default:
                break;
        }
    }

    /**
     * Closes the pull indicator at once and asks for a sync 200 ms later through mSyncHandler, so
     * the UI never waits on the sync itself.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
        mPullToRefreshScrollViewNightHistory.onRefreshComplete();
        mSyncHandler.sendEmptyMessageDelayed(0, 200);
    }

    /**
     * Only dismisses the indicator; no data is loaded.
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
        mPullToRefreshScrollViewNightHistory.onRefreshComplete();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, this sets the support Fragment's private child-manager field to null by
        // reflection. If the field is missing or cannot be written, the failure is rethrown as an
        // unchecked exception.
        try {
            // 通过反射清空mChildFragmentManager
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Listens for the system's once-a-minute time tick while resumed, and checks at once whether
     * the date changed while the fragment was away.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        mActivity.registerReceiver(mReceiver, intentFilter);
        refreshAllView();
    }

    @Override
    public void onPause() {
        super.onPause();
        mActivity.unregisterReceiver(mReceiver);
    }

    /**
     * When the day has changed, every list entry moves forward by the days passed, in place. A new
     * adapter over the same list replaces the old one, and the header is reset before the pager
     * shows it.
     */
    private void refreshAllView() {
        if (shouldRefresh()) {
            LogUtils.LOGD("test refresh", "should refresh");
            // The number of days between the stored anchor and now is added to every calendar in
            // the list, so each page moves forward by the same amount.
            int days = Utils.dateInterval(Calendar.getInstance().getTimeInMillis(), mCurrentCalendar.getTimeInMillis());
            mCurrentCalendar = Calendar.getInstance();
            for (Calendar calendar : mCalendarList) {
                calendar.add(Calendar.DAY_OF_YEAR, days);
            }
            mNightHistoryAdapter = new NightHistoryAdapter(getChildFragmentManager(), mCalendarList);
            mNightHistoryAdapter.setOnSleepQualitiesLoadListener(mOnSleepQualitiesLoadListener);
            // An empty count clears the header before the new adapter loads real data.
            SleepQualityCount sleepQualityCount = new SleepQualityCount();
            updateSleepQualityInfoViewSleep(sleepQualityCount);
            mTextViewCurrentNight.setText(getDateTextForNight(mCurrentCalendar));
            mVerticalViewPager.setAdapter(mNightHistoryAdapter);
        }
    }

    /**
     * A nonzero day interval between the stored anchor and now means the list is stale and
     * refreshAllView must rebuild.
     */
    private boolean shouldRefresh() {
        return Utils.dateInterval(mCurrentCalendar.getTimeInMillis(), Calendar.getInstance().getTimeInMillis()) != 0;
    }

    /**
     * Refreshes on a tick only when isBeginOfADay says it is the first minute of a day.
     */
    private class TimeTickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                if (isBeginOfADay()) {
                    refreshAllView();
                }
            }
        }

        /**
         * 判断是否为一天的开始
         *
         * @return true：表示是一天开始
         */
        public boolean isBeginOfADay() {
            // Compares the current time with the first minute of the day; the second is read from
            // the same calendar, so it always matches.
            Calendar calendar = Calendar.getInstance();
            int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);

            // getActualMinimum gives the first hour and minute of the day, so a match means the
            // tick arrived at the very start of a day.
            int beginHourOfDay = calendar.getActualMinimum(Calendar.HOUR_OF_DAY);
            int beginMinute = calendar.getActualMinimum(Calendar.MINUTE);
            int beginSecond = calendar.get(Calendar.SECOND);

            return (hourOfDay == beginHourOfDay) && (minute == beginMinute)
                    && (second == beginSecond);
        }
    }

}
