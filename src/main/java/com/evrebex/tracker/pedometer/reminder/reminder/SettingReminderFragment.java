/*
 * Shows and edits the pedometer reminder: an on/off toggle, a period chosen from four fixed
 * choices, a repeat-day summary and a start-end time range. The first time the view is built, it
 * loads the stored Reminder from the database and, if the gateway is connected, asks the device
 * for its reminder. The device reply arrives in mDataHandleCompleteListener, which merges it into
 * mReminder, saves it and refreshes the views. The repeat and time rows push child pages that edit
 * the same mReminder object. The right title button sends mReminder to the device, and the
 * reminder is saved and the page closed only after the device reports success.
 */
package com.evrebex.tracker.pedometer.reminder.reminder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.evrebex.portal.data.activeandroid.query.Select;
import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.ble.common.DataHandleCompleteListener;
import com.evrebex.tracker.pedometer.ble.common.GatewayState;
import com.evrebex.tracker.pedometer.ble.datahandler.PedometerCommandFactory;
import com.evrebex.tracker.pedometer.ble.entity.PedometerEvent;
import com.evrebex.tracker.pedometer.ble.entity.PedometerEventType;
import com.evrebex.tracker.pedometer.ble.gatewaymodule.GatewayProxy;
import com.evrebex.tracker.pedometer.common.PromptUtil;
import com.evrebex.tracker.pedometer.database.Reminder;
import com.evrebex.tracker.pedometer.reminder.CheckListAdapter;
import com.evrebex.tracker.pedometer.reminder.CheckListItem;
import com.evrebex.tracker.pedometer.settings.SettingTextView;
import com.evrebex.tracker.pedometer.user.BaseStackFragment;
import com.evrebex.tracker.pedometer.user.TitleBarView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SettingReminderFragment extends BaseStackFragment implements TitleBarView.onLeftButtonClickListener,
        AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener, TitleBarView.onRightButtonClickListener {
    private TitleBarView mTitleBarViewSetReminder;
    private ToggleButton mToggleReminderEnable;
    private ListView mListViewReminderPeriod;
    /*reminder periods in minutes*/
    private final int HALF_HOUR = 30;
    private final int ONE_HOUR = 60;
    private final int ONE_AND_HALF_HOUR = 90;
    private final int TWO_HOUR = 120;
    /**
     * Runs parallel to mReminderPeriod: list position i shows mReminderPeriodTextId[i] and stands
     * for mReminderPeriod[i] minutes, so both arrays must keep the same length and order; for
     * example, position 2 is text_view_reminder_1_5_hour and 90 minutes.
     */
    private int[] mReminderPeriodTextId = new int[] {R.string.text_view_reminder_30_min, R.string.text_view_reminder_1_hour,
    R.string.text_view_reminder_1_5_hour, R.string.text_view_reminder_2_hours};
    private int[] mReminderPeriod = new int[]{HALF_HOUR, ONE_HOUR, ONE_AND_HALF_HOUR, TWO_HOUR};
    private List<CheckListItem> mCheckListItemList;
    private CheckListAdapter mCheckListAdapter;
    private LinearLayout mLinearReminderDetail;
    private SettingTextView mSettingTextViewReminderAt;
    private SettingTextView mSettingTextViewReminderOn;
    private Reminder mReminder;
    // default is 127, means repeat everyday
    private final int ALL_DAY_REPEAT = 0x7f;
    /**
     * Formats only hour and minute in 24-hour form, so an 08:00 start and a 22:00 end show as
     * 08:00~22:00.
     */
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("HH:mm");
    private DataHandleCompleteListener mDataHandleCompleteListener;
    private onReminderEditListener mEditListener;

    public SettingReminderFragment() {
        // Created once in the constructor so that the same listener instance is registered and
        // later unregistered.
        mDataHandleCompleteListener = new DataHandleCompleteListener() {

            @Override
            public void onDataHandleComplete(Object object) {
                // Replies that are not PedometerEvents, and events other than GET_REMINDER and
                // SET_REMINDER, are ignored.
                if (object != null  &&  object instanceof PedometerEvent) {
                    PedometerEvent pedometerEvent = (PedometerEvent) object;
                    if (pedometerEvent.getType() == PedometerEventType.GET_REMINDER) {
                        if (pedometerEvent.isSuccess()) {
                            Reminder reminder = (Reminder) pedometerEvent.getContent();
                            // With no local reminder, the device's object is adopted whole;
                            // otherwise only period, start and end times are copied, and the local
                            // repeat days and open flag are kept.
                            if (mReminder == null) {
                                mReminder = reminder;
                            }else{
                                mReminder.setPeriod(reminder.getPeriod());
                                mReminder.setStartTime(reminder.getStartTime());
                                mReminder.setEndTime(reminder.getEndTime());
                            }
                            // The toggle's listener is attached in onCreateView, so these
                            // setChecked calls reach onCheckedChanged whenever the state changes,
                            // and that handler sets mReminder's open flag and the detail
                            // visibility.
                            if (reminder.isOpen()) {
                                mToggleReminderEnable.setChecked(true);
                                mReminder.setPeriod(reminder.getPeriod());
                            } else {
                                mToggleReminderEnable.setChecked(false);
                                // reset repeat to every day when the device reminder is closed
                                mReminder.setRepeat(ALL_DAY_REPEAT);
                            }
                            // The merged reminder is saved to the database before the views are
                            // refilled from it.
                            mReminder.save();
                            fillViewWithReminders(mReminder);
                        } else {
                            PromptUtil.showToast(mActivity, R.string.toast_get_reminder_error);
                        }
                    } else if (pedometerEvent.getType() == PedometerEventType.SET_REMINDER) {
                        if (pedometerEvent.isSuccess()) {
                            // The reminder is saved locally and the page closed only after the
                            // device confirms the new setting; the vibrate command is sent first.
                            GatewayProxy.getInstance().writeDateToDevice(PedometerCommandFactory.getInstance()
                                    .produceMotorVibrateCommand(1));
                            mReminder.save();
                            mActivity.popFragments();
                        } else {
                            // On failure nothing is saved and the page stays open.
                            PromptUtil.showToast(mActivity, R.string.toast_set_reminder_error);
                        }
                    }
                }
            }
        };

        mEditListener=new onReminderEditListener() {
            @Override
            public void onReminderEditComplete(Reminder reminder) {
                // Child pages call back with the object they were given, which is this fragment's
                // own mReminder, so this assignment keeps that same instance.
                mReminder=reminder;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_reminder, null);
        mTitleBarViewSetReminder = (TitleBarView) view.findViewById(R.id.title_bar_set_reminder);
        mToggleReminderEnable = (ToggleButton) view.findViewById(R.id.toggle_reminder_enable);
        mListViewReminderPeriod = (ListView) view.findViewById(R.id.list_view_reminders_period);
        mTitleBarViewSetReminder.setOnLeftButtonClickListener(this);
        mTitleBarViewSetReminder.setOnRightButtonClickListener(this);
        mListViewReminderPeriod.setOnItemClickListener(this);
        mLinearReminderDetail = (LinearLayout) view.findViewById(R.id.linear_reminder_detail);
        mSettingTextViewReminderAt = (SettingTextView) view.findViewById(R.id.setting_text_view_reminder_at);
        mSettingTextViewReminderAt.setOnClickListener(this);
        mSettingTextViewReminderOn = (SettingTextView) view.findViewById(R.id.setting_text_view_reminder_on);
        mSettingTextViewReminderOn.setOnClickListener(this);
        mCheckListItemList = generateReminderItemList();
        mCheckListAdapter = new CheckListAdapter(mActivity, mCheckListItemList);
        mListViewReminderPeriod.setAdapter(mCheckListAdapter);

        // Registered on every view creation and in onResume, removed in onPause, so device replies
        // reach this page only while it is showing.
        GatewayProxy.getInstance().registerOnDataHandleCompleteListener(mDataHandleCompleteListener);
        initViewData();
        // Attached after initViewData so that its setChecked calls do not trigger
        // onCheckedChanged.
        mToggleReminderEnable.setOnCheckedChangeListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        GatewayProxy.getInstance().registerOnDataHandleCompleteListener(mDataHandleCompleteListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        GatewayProxy.getInstance().unRegisterOnDataHandleCompleteListener(mDataHandleCompleteListener);
    }

    private void initViewData(){
        // The else branch is reached only while mReminder is null; once it is set, later view
        // creations only refill from the in-memory reminder and skip both the database read and
        // the device request.
        if (mReminder!=null) {
            fillViewWithReminders(mReminder);
        } else {
            mReminder = new Select().from(Reminder.class).executeSingle();
            // With no stored reminder, the toggle is off, the details are hidden, and mReminder
            // stays null until the device reply or the toggle creates one.
            if (mReminder==null) {
                mToggleReminderEnable.setChecked(false);
                mLinearReminderDetail.setVisibility(View.GONE);
            } else {
                // stored reminder setting of database and show on screen
                mToggleReminderEnable.setChecked(mReminder.isOpen());
                mLinearReminderDetail.setVisibility(mReminder.isOpen() ? View.VISIBLE : View.INVISIBLE);
                fillViewWithReminders(mReminder);
            }
            // Sent even when nothing is stored, so a connected device can supply the reminder.
            syncWithPedometerReminder();
        }
    }

    private void syncWithPedometerReminder() {
        // read reminder setting from device and display on screen
        if (GatewayProxy.getInstance().getCurrentState()==GatewayState.CONNECTED) {
            // The reply is handled later in mDataHandleCompleteListener; when the gateway is not
            // connected, the screen keeps the database values.
            GatewayProxy.getInstance().writeDateToDevice(PedometerCommandFactory.getInstance()
                    .produceGetReminderCommand());
        }
    }

    private void fillViewWithReminders(Reminder reminder) {
        // fill the time period view
        for (int i=0; i < mReminderPeriod.length; i++) {
            // Selects the row whose minutes equal the reminder's period, so 60 selects index 1; a
            // period outside the four choices selects no row here.
            if (reminder.getPeriod() == mReminderPeriod[i]) {
                mCheckListAdapter.setUniqueCheckItem(i);
            }
        }
        // fill the repeat item view
        String repeatDay = getRepeatDayString(reminder);
        mSettingTextViewReminderOn.setTextViewDetailRight(repeatDay);
        // fill the start and end time view
        String repeatInterval = mSimpleDateFormat.format(reminder.getStartTime().getTimeInMillis())
                + "~" + mSimpleDateFormat.format(reminder.getEndTime().getTimeInMillis());
        mSettingTextViewReminderAt.setTextViewDetailRight(repeatInterval);
    }

    private String getRepeatDayString(Reminder reminder){
        List<WeekRepeatItem> weekRepeatItems = reminder.getWeekRepeatList();
        int count = 0;
        int weekTotal = 7;
        StringBuilder repeatDay = new StringBuilder();
        // Each checked day appends its localized name and a space, so two checked days give both
        // names, each followed by a space, and no checked day gives an empty string.
        for (WeekRepeatItem weekRepeatItem : weekRepeatItems) {
            if (weekRepeatItem.isCheck()) {
                count ++;
                repeatDay.append(mActivity.getString(weekRepeatItem.getRepeatItem().getResourceIdOfName()) + " ");
            }
        }

        // Exactly seven checked days are shown as the single all-week text instead of the list of
        // names.
        if (count == weekTotal) {
            return mActivity.getString(R.string.toast_repeat_all_week);
        } else {
            return repeatDay.toString();
        }

    }

    @Override
    public void onLeftButtonClick(View view) {
        // Leaves without sending anything to the device or saving; any edits stay only on the
        // in-memory mReminder.
        mActivity.popFragments();
    }

    /* generate item list to show reminder frequency */
    private List<CheckListItem> generateReminderItemList() {
        // Builds the rows in mReminderPeriodTextId order, all unchecked; fillViewWithReminders or
        // a tap sets the check later.
        List<CheckListItem> checkListItemList = new ArrayList<CheckListItem>();
        for (int i=0; i<mReminderPeriodTextId.length; ++i) {
            CheckListItem checkListItem = new CheckListItem();
            checkListItem.setCheck(false);
            checkListItem.setReminderTextId(mReminderPeriodTextId[i]);
            checkListItemList.add(checkListItem);
        }
        return checkListItemList;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Selects only the tapped period; the new value lives only in mReminder until the right
        // button sends it.
        mCheckListAdapter.setUniqueCheckItem(position);
        mCheckListAdapter.notifyDataSetChanged();
        // set reminder period as user click
        mReminder.setPeriod(mReminderPeriod[position]);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            if (mReminder==null) {
                // The first switch-on with no reminder at all creates the default one and shows
                // its values.
                mReminder = getDefaultReminders();
                fillViewWithReminders(mReminder);
            }
            mReminder.setOpen(true);
            mLinearReminderDetail.setVisibility(View.VISIBLE);
        } else{
            // Turning off only clears the open flag and hides the details; nothing reaches the
            // device until the right button is pressed.
            mReminder.setOpen(false);
            mLinearReminderDetail.setVisibility(View.INVISIBLE);
        }
    }

    private Reminder getDefaultReminders() {
        Reminder reminder = new Reminder();
        reminder.setRepeat(ALL_DAY_REPEAT);
        // Both times keep today's date and the current seconds from Calendar.getInstance, with
        // only hour and minute set, giving 08:00 to 22:00 every 30 minutes with repeat 0x7f. The
        // open flag is set by onCheckedChanged, not here.
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.set(Calendar.HOUR_OF_DAY, 8);
        startCalendar.set(Calendar.MINUTE, 0);
        reminder.setStartTime(startCalendar);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.set(Calendar.HOUR_OF_DAY, 22);
        endCalendar.set(Calendar.MINUTE, 0);
        reminder.setEndTime(endCalendar);
        reminder.setPeriod(HALF_HOUR);
        return reminder;
    }

    @Override
    public void onClick(View v) {
        // Both child pages receive the same mReminder object and report back through
        // mEditListener; clicks on any other view id are ignored.
        switch (v.getId()) {
            case R.id.setting_text_view_reminder_on:
                ReminderRepeatFragment reminderRepeatFragment = new ReminderRepeatFragment();
                reminderRepeatFragment.setReminders(mReminder);
                reminderRepeatFragment.setReminderEditListener(mEditListener);
                mActivity.pushFragments(reminderRepeatFragment, true);
                break;
            case R.id.setting_text_view_reminder_at:
                ReminderIntervalFragment reminderIntervalFragment = new ReminderIntervalFragment();
                reminderIntervalFragment.setReminders(mReminder);
                reminderIntervalFragment.setReminderEditListener(mEditListener);
                mActivity.pushFragments(reminderIntervalFragment, true);
                break;
        }
    }

    @Override
    public void onRightButtonClick(View view) {
        // The result arrives later as a SET_REMINDER event in mDataHandleCompleteListener; without
        // a connection only a toast is shown and nothing is sent or saved.
        if (GatewayProxy.getInstance().getCurrentState()==GatewayState.CONNECTED) {
            GatewayProxy.getInstance().writeDateToDevice(PedometerCommandFactory.getInstance()
                    .produceSetReminderCommand(mReminder));
        } else {
            PromptUtil.showToast(mActivity, R.string.toast_device_no_connect);
        }
    }
}
