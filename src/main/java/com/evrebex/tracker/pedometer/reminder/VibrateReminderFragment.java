/*
 * Menu page with two setting rows that lead to the alarm list and to the sitting reminder
 * settings. Each row click pushes a new fragment onto the host activity's stack through mActivity,
 * and the title bar's left button pops the current page.
 */
package com.evrebex.tracker.pedometer.reminder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.reminder.alarm.SettingAlarmFragment;
import com.evrebex.tracker.pedometer.reminder.reminder.SettingReminderFragment;
import com.evrebex.tracker.pedometer.settings.SettingTextView;
import com.evrebex.tracker.pedometer.user.BaseStackFragment;
import com.evrebex.tracker.pedometer.user.TitleBarView;

/**
 * 震动提醒界面
 */
public class VibrateReminderFragment extends BaseStackFragment
        implements View.OnClickListener, TitleBarView.onLeftButtonClickListener {
    /**
     * 标题栏
     */
    private TitleBarView mTitleBarVibrateReminder;

    /**
     * 震动闹钟设置项
     */
    private SettingTextView mSettingVibrateAlarm;

    /**
     * 久坐提醒设置项
     */
    private SettingTextView mSettingSitAlarm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout root gets no parent layout params; the returned
        // view is attached by the fragment machinery.
        View view = inflater.inflate(R.layout.fragment_vibrate_reminder, null);

        mTitleBarVibrateReminder = (TitleBarView) view.findViewById(R.id.title_bar_vibrate_reminder);
        mTitleBarVibrateReminder.setOnLeftButtonClickListener(this);

        // 震动闹钟
        mSettingVibrateAlarm = (SettingTextView) view.findViewById(R.id.setting_vibrating_alarm);
        mSettingVibrateAlarm.setOnClickListener(this);

        // 久坐提醒
        mSettingSitAlarm = (SettingTextView) view.findViewById(R.id.setting_sit_alarm);
        mSettingSitAlarm.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Rows are told apart by view id; both ids are registered in onCreateView, and any other
        // id falls to default and does nothing.
        switch (v.getId()) {
            case R.id.setting_vibrating_alarm:
                // 设置闹钟列表
                mActivity.pushFragments(new SettingAlarmFragment(), true);
                break;
            case R.id.setting_sit_alarm:
                // 久坐提醒设置
                mActivity.pushFragments(new SettingReminderFragment(), true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLeftButtonClick(View view) {
        // Leaves this page by popping the host activity's fragment stack.
        mActivity.popFragments();
    }
}
