/*
 * Shows the week-day list of one alarm, and each tap on a row goes to the adapter's setCheckItem.
 * Leaving by the title-bar button or by Back copies the adapter's list into the alarm, reports it
 * as an edit through OnAlarmEditFinish, and pops the fragment. setAlarms must be called before the
 * view is created, because onCreateView reads mAlarm.
 */
package com.evrebex.tracker.pedometer.reminder.alarm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.database.Alarm;
import com.evrebex.tracker.pedometer.reminder.reminder.WeekRepeatAdapter;
import com.evrebex.tracker.pedometer.reminder.reminder.WeekRepeatItem;
import com.evrebex.tracker.pedometer.user.BaseStackFragment;
import com.evrebex.tracker.pedometer.user.TitleBarView;

import java.util.List;

/**
 * The AlarmRepeatFragment lets the user pick the week days an alarm repeats on.
 */
public class AlarmRepeatFragment extends BaseStackFragment implements TitleBarView.onLeftButtonClickListener, AdapterView.OnItemClickListener {
    private TitleBarView mTitleBarRepeat;
    private ListView mListViewAlarmRepeat;
    private Alarm mAlarm;
    private WeekRepeatAdapter mWeekRepeatAdapter;
    private List<WeekRepeatItem> mWeekRepeatItemList;
    private OnAlarmEditFinish mAlarmEditListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alarm_repeat, null);
        mTitleBarRepeat = (TitleBarView) view.findViewById(R.id.title_bar_alarm_repeat);
        mTitleBarRepeat.setOnLeftButtonClickListener(this);
        mListViewAlarmRepeat = (ListView) view.findViewById(R.id.list_view_alarm_repeat);
        mWeekRepeatItemList = mAlarm.getWeekRepeatList();
        // The adapter works on the alarm's own list object, which goBack stores back into the
        // alarm.
        mWeekRepeatAdapter = new WeekRepeatAdapter(mActivity, mWeekRepeatItemList);
        mListViewAlarmRepeat.setAdapter(mWeekRepeatAdapter);
        mListViewAlarmRepeat.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onLeftButtonClick(View view) {
        goBack();
    }

    @Override
    public boolean onBackPressed() {
        goBack();
        // Returning true marks Back as handled, so goBack alone closes the page.
        return true;
    }

    private void goBack() {
        mAlarm.setWeekRepeatList(mWeekRepeatAdapter.getWeekRepeatItemList());
        if (mAlarmEditListener != null) {
            // Always reports EDIT_TYPE_EDIT, whether the alarm is being added or edited.
            mAlarmEditListener.onEditFinish(AddOrEditAlarmFragment.EDIT_TYPE_EDIT, mAlarm);
        }
        mActivity.popFragments();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mWeekRepeatAdapter.setCheckItem(position);
        mWeekRepeatAdapter.notifyDataSetChanged();
    }

    /**
     * Must come before onCreateView, which reads mAlarm without a null check.
     */
    public void setAlarms(Alarm alarm) {
        mAlarm = alarm;
        mWeekRepeatItemList = mAlarm.getWeekRepeatList();
    }

    public void setAlarmEditListener(OnAlarmEditFinish onAlarmEditFinish) {
        mAlarmEditListener = onAlarmEditFinish;
    }
}
