/*
 * A screen with a radio group that switches between daily, weekly and monthly history chart views,
 * placing the chosen one into a single container. The daily view is built in onCreate, for the
 * Calendar passed as EXTRA_CALENDAR when one is given. Weekly and monthly views are created the
 * first time they are selected and refreshed on later selections. All views report loading start
 * and end through one listener that shows and hides a loading dialog. The title bar's right button
 * captures the content view, then a Handler starts sharing after a short delay and re-enables the
 * button later.
 */
package com.evrebex.tracker.pedometer.chart;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.common.LoadingDialog;
import com.evrebex.tracker.pedometer.common.PedometerApplication;
import com.evrebex.tracker.pedometer.main.ShareHelper;
import com.evrebex.tracker.pedometer.user.BaseStackFragmentActivity;
import com.evrebex.tracker.pedometer.user.TitleBarView;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

/**
 * 历史趋势Activity
 */
public class HistoryChartActivity extends BaseStackFragmentActivity
        implements RadioGroup.OnCheckedChangeListener,
        TitleBarView.onRightButtonClickListener {

    private TitleBarView mTitleBarView;
    private RadioGroup mRadioGroup;
    private LinearLayout mLinearLayoutChartContent;

    private HistoryChartDailyLineView mChartViewDaily;
    private HistoryChartWeeklyView mChartViewWeekly;
    private HistoryChartMonthlyView mChartViewMonthly;

    /**
     * Key for a Serializable Calendar; without it the daily view is built with its own default
     * date.
     */
    public static final String EXTRA_CALENDAR = "calendar";

    /**
     * 按日、按周、按月的分享按钮
     */
    private final static int MSG_SHARE_DAILY = 0x10010;
    private final static int MSG_SHARE_WEEKLY = 0x10011;
    private final static int MSG_SHARE_MONTHLY = 0x10012;
    /**
     * Re-enables the share button; it is posted 1500 ms after each press.
     */
    private final static int MSG_SET_SHARE_STATUS = 0x10014;

    //加载数据的loading框
    private LoadingDialog mLoadingDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_chart);
        mLoadingDialog = LoadingDialog.getInstance();
        mTitleBarView = (TitleBarView) findViewById(R.id.title_bar_trend);
        mTitleBarView.setOnLeftButtonClickListener(new TitleBarView.onLeftButtonClickListener() {
            @Override
            public void onLeftButtonClick(View v) {
                HistoryChartActivity.this.finish();
            }
        });
        mTitleBarView.setOnRightButtonClickListener(this);

        mRadioGroup = (RadioGroup) findViewById(R.id.radio_group_history_chart);
        mRadioGroup.setOnCheckedChangeListener(this);
        mLinearLayoutChartContent = (LinearLayout) findViewById(R.id.linear_history_chart);
        // getSerializableExtra gives null when the key is absent; a value of another type would
        // fail the cast with ClassCastException.
        Calendar calendar = getIntent() != null
                ? (Calendar) getIntent().getSerializableExtra(EXTRA_CALENDAR) : null;
        if (calendar != null) {
            // The views get the application context, not the activity.
            mChartViewDaily = new HistoryChartDailyLineView(getApplicationContext(), calendar,
                    mListener);
        } else {
            mChartViewDaily = new HistoryChartDailyLineView(getApplicationContext(), mListener);
        }

        // The daily view is added directly here, because onCheckedChanged does not run at
        // creation.
        updateChartViewWhenSelectDifferentButton(mChartViewDaily);
        PedometerApplication.getInstance().addActivity(this);
    }

    /**
     * A Handler with no Looper argument binds to the constructing thread's looper, which is the UI
     * thread for an activity, so share calls run on the UI thread.
     */
    private Handler mShareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                //按日分享
                case MSG_SHARE_DAILY:
                    ShareHelper.share(HistoryChartActivity.this, ShareHelper.ViewType.daily);
                    break;
                //按周分享
                case MSG_SHARE_WEEKLY:
                    ShareHelper.share(HistoryChartActivity.this, ShareHelper.ViewType.weekly);
                    break;
                //按月分享
                case MSG_SHARE_MONTHLY:
                    ShareHelper.share(HistoryChartActivity.this, ShareHelper.ViewType.monthly);
                    break;
                //恢复初始状态
                case MSG_SET_SHARE_STATUS:
                    mTitleBarView.getRightButton().setClickable(true);
                    break;
            }
        }
    };

    /**
     * The same listener goes to every chart view, so they all drive one shared loading dialog.
     */
    private OnGetHistoryActivityListener mListener = new OnGetHistoryActivityListener() {
        @Override
        public void startToGetActivity() {
            showTheDialog(mLoadingDialog);
        }

        @Override
        public void getActivityFinished() {
            dismissTheDialog(mLoadingDialog);
        }
    };

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Reads the group's current checked id rather than the checkedId argument; the two match
        // when the listener fires.
        switch (group.getCheckedRadioButtonId()) {
            case R.id.radio_button_daily:
                // The daily view always exists from onCreate, so it is only refreshed; the weekly
                // and monthly views are created on first use.
                mChartViewDaily.updateView();
                updateChartViewWhenSelectDifferentButton(mChartViewDaily);
                break;

            case R.id.radio_button_weekly:
                if (mChartViewWeekly == null) {
                    mChartViewWeekly = new HistoryChartWeeklyView(getApplicationContext(),
                            mListener);
                } else {
                    mChartViewWeekly.updateView();
                }
                updateChartViewWhenSelectDifferentButton(mChartViewWeekly);
                break;
            case R.id.radio_button_monthly:
                if (mChartViewMonthly == null) {
                    mChartViewMonthly = new HistoryChartMonthlyView(getApplicationContext(),
                            mListener);
                } else {
                    mChartViewMonthly.updateView();
                }
                updateChartViewWhenSelectDifferentButton(mChartViewMonthly);
                break;
        }
    }

    public void updateChartViewWhenSelectDifferentButton(HistoryChartParentView chartParentView) {
        // Removing all views first keeps one chart attached at a time. It also lets a previously
        // shown view be added again, since a view that still has a parent cannot be added.
        mLinearLayoutChartContent.removeAllViews();
        mLinearLayoutChartContent.addView(chartParentView);
        mLinearLayoutChartContent.invalidate();
    }

    @Override
    public void onRightButtonClick(View v) {
        //避免连续点击button
        mTitleBarView.getRightButton().setClickable(false);
        // The re-enable message is queued before the switch, so it is sent for every checked
        // button.
        mShareHandler.sendEmptyMessageDelayed(MSG_SET_SHARE_STATUS, 1500);
        switch (mRadioGroup.getCheckedRadioButtonId()) {
            case R.id.radio_button_daily:
                // Captures the whole content view, including the title bar and current chart; the
                // matching share message follows 200 ms after the capture call.
                new ShareHelper().saveViewToSdCard(findViewById(android.R.id.content), ShareHelper.ViewType.daily);
                mShareHandler.sendEmptyMessageDelayed(MSG_SHARE_DAILY, 200);
                break;
            case R.id.radio_button_weekly:
                new ShareHelper().saveViewToSdCard(findViewById(android.R.id.content), ShareHelper.ViewType.weekly);
                mShareHandler.sendEmptyMessageDelayed(MSG_SHARE_WEEKLY, 200);
                break;
            case R.id.radio_button_monthly:
                new ShareHelper().saveViewToSdCard(findViewById(android.R.id.content), ShareHelper.ViewType.monthly);
                mShareHandler.sendEmptyMessageDelayed(MSG_SHARE_MONTHLY, 200);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng analytics session tracking, paired with onPause.
        MobclickAgent.onResume(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the addActivity registration made in onCreate.
        PedometerApplication.getInstance().removeActivity(this);
    }

    @Override
    public void onBackPressed() {
        // Back just finishes the activity, the same as the title bar's left button.
        finish();
    }
}
