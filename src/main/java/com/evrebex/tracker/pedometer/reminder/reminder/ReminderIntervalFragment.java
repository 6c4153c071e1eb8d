/*
 * Edits the start and end times of a Reminder handed in through setReminders, using two
 * hour-minute wheels. Leaving by the title bar's left button or by the back key both run goBack.
 * goBack writes the wheel times into the reminder only when start is earlier than end, reports the
 * reminder to the edit listener if one is set, and closes the page.
 */
package com.evrebex.tracker.pedometer.reminder.reminder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.common.PromptUtil;
import com.evrebex.tracker.pedometer.database.Reminder;
import com.evrebex.tracker.pedometer.user.BaseStackFragment;
import com.evrebex.tracker.pedometer.user.TitleBarView;
import com.evrebex.tracker.pedometer.wheel.HourMinuteWheelView;

public class ReminderIntervalFragment extends BaseStackFragment implements TitleBarView.onLeftButtonClickListener {
    private TitleBarView mTitleBarViewInterval;
    private HourMinuteWheelView mWheelViewStart;
    private HourMinuteWheelView mWheelViewEnd;
    private Reminder mReminder;
    private onReminderEditListener reminderEditListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reminder_interval, null);
        mTitleBarViewInterval = (TitleBarView) view.findViewById(R.id.title_bar_interval);
        mWheelViewStart = (HourMinuteWheelView) view.findViewById(R.id.wheel_view_start);
        mWheelViewEnd = (HourMinuteWheelView) view.findViewById(R.id.wheel_view_end);
        // setReminders must run before the view is created, because the wheels are seeded from
        // mReminder here.
        mWheelViewStart.setCurrentCalendar(mReminder.getStartTime());
        mWheelViewEnd.setCurrentCalendar(mReminder.getEndTime());
        mTitleBarViewInterval.setOnLeftButtonClickListener(this);
        return view;
    }

    @Override
    public void onLeftButtonClick(View view) {
        goBack();
    }

    @Override
    public boolean onBackPressed() {
        goBack();
        return true;
    }

    private void goBack() {
        // Compares full millisecond values, so the date part of each Calendar counts as well;
        // equal times are rejected too, so 08:00 to 08:00 shows the toast.
        if (mWheelViewStart.getCurrentCalendar().getTimeInMillis() >= mWheelViewEnd.getCurrentCalendar().getTimeInMillis()) {
            PromptUtil.showToast(mActivity, R.string.toast_set_time_wrong);
        } else {
            mReminder.setStartTime(mWheelViewStart.getCurrentCalendar());
            mReminder.setEndTime(mWheelViewEnd.getCurrentCalendar());
        }
        // Runs after both branches, so after a rejected range the listener still gets the reminder
        // with its earlier times and the page still closes.
        if (reminderEditListener != null) {
            reminderEditListener.onReminderEditComplete(mReminder);
        }
        mActivity.popFragments();
    }

    public void setReminders(Reminder reminder) {
        mReminder = reminder;
    }
    public void setReminderEditListener(onReminderEditListener reminderEditListener) {
        this.reminderEditListener=reminderEditListener;
    }
}
