/*
 * Lists the alarms stored for the bound device. On the first view creation while connected, it
 * asks the pedometer for its alarms, shows a loading dialog, and merges each GET_ALARM reply into
 * the database by serial number. When the received count matches the reported total, or a reply
 * fails, it shows the stored alarms ordered by serial number. Tapping a row opens the editor on a
 * clone, adding opens it on a new alarm, and onEditFinish puts the result into the adapter. A long
 * press asks for confirmation and sends a delete, and the DELETE_ALARM reply removes the alarm
 * from both the database and the list.
 */
package com.evrebex.tracker.pedometer.reminder.alarm;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evrebex.portal.data.activeandroid.query.Select;
import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.ble.common.DataHandleCompleteListener;
import com.evrebex.tracker.pedometer.ble.common.GatewayState;
import com.evrebex.tracker.pedometer.ble.datahandler.PedometerCommandFactory;
import com.evrebex.tracker.pedometer.ble.entity.PedometerEvent;
import com.evrebex.tracker.pedometer.ble.entity.PedometerEventType;
import com.evrebex.tracker.pedometer.ble.gatewaymodule.GatewayProxy;
import com.evrebex.tracker.pedometer.common.AlertDialog;
import com.evrebex.tracker.pedometer.common.LoadingDialog;
import com.evrebex.tracker.pedometer.common.PromptUtil;
import com.evrebex.tracker.pedometer.database.Alarm;
import com.evrebex.tracker.pedometer.database.DatabaseHelper;
import com.evrebex.tracker.pedometer.user.BaseStackFragment;
import com.evrebex.tracker.pedometer.user.TitleBarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/**
 * The SettingAlarmFragment describes the alarm clock setting information of pedometer
 * <p/>
 * It provide a set of interface interact with pedometer,It encapsulates
 * specifics of information display,Caller don't have to touch that.
 * </p>
 */
public class SettingAlarmFragment extends BaseStackFragment implements
        TitleBarView.onLeftButtonClickListener, TitleBarView.onRightButtonClickListener,
        OnAlarmEditFinish, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {


    /**
     * The "add now" Button
     */
    private Button mButtonAddNow;

    /**
     * The custom TitleBarView
     */
    private TitleBarView mTitleBarView;
    /**
     * The alarm ListView
     */
    private ListView mListViewAlarms;

    /**
     * Shared by reference with mAlarmListAdapter, so both see the same alarms.
     * displayWithNoVibrate replaces it with a fresh list.
     */
    private List<Alarm> mAlarmList = new LinkedList<>();

    /**
     * The AlarmListAdapter instance
     */
    private AlarmListAdapter mAlarmListAdapter = null;

    /**
     * The number of alarms received from the pedometer during sync
     */
    private int mReceivedAlarmCount = 0;

    /**
     * The indicates whether there have been a copy of the data synchronization
     */
    private boolean hasSyncWithPedometer = false;

    /**
     * The indicates current edit position
     */
    private int mCurrentEditPosition = 0;
    /**
     * Set by a long press and read twice: when the delete is confirmed and when the reply arrives.
     * Both must refer to the same row.
     */
    private int mCurrentDeletePosition = 0;
    /**
     * When connected, it stays open until the DELETE_ALARM reply arrives; either branch of that
     * reply dismisses it.
     */
    private AlertDialog mDeleteAlertDialog;
    /**
     * The layout shown when there is no alarm
     */
    private LinearLayout mLinearLayoutNoAlarm;
    private LinearLayout mLinearListContent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vibrate_alarm, null);
        mTitleBarView = (TitleBarView) view.findViewById(
                R.id.title_bar_vibrate_settings);
        mTitleBarView.setOnLeftButtonClickListener(this);
        mTitleBarView.setOnRightButtonClickListener(this);
        mListViewAlarms = (ListView) view.findViewById(R.id.list_view_vibrate);

        mLinearLayoutNoAlarm = (LinearLayout) view.findViewById(R.id.linear_no_vibrate);
        mLinearListContent = (LinearLayout) view.findViewById(R.id.linear_list_content);
        mButtonAddNow = (Button) view.findViewById(R.id.button_add_alarm_now);
        mButtonAddNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addVibrateAlarm();
            }
        });
        mListViewAlarms.setOnItemClickListener(this);
        mListViewAlarms.setOnItemLongClickListener(this);
        mDeleteAlertDialog = AlertDialog.getInstance(getString(R.string.dialog_title_delete_alarm),
                getString(R.string.dialog_content_confirm_delete_alarm));
        mDeleteAlertDialog.setOnAlertDialogListener(new AlertDialog.OnAlertDialogClickListener() {

            @Override
            public void onLeftButtonClick(DialogFragment dialogFragment) {
                mDeleteAlertDialog.dismiss();
            }

            @Override
            public void onRightButtonClick(DialogFragment dialogFragment) {
                if (GatewayProxy.getInstance().getCurrentState() == GatewayState.CONNECTED) {
                    // The dialog is not dismissed here; the listener closes it once the band
                    // answers.
                    GatewayProxy.getInstance().writeDateToDevice(PedometerCommandFactory.getInstance().produceDeleteAlarmCommand(mAlarmListAdapter.getDataList().get(mCurrentDeletePosition).getSerialNumber()));
                } else {
                    PromptUtil.showToast(mActivity, R.string.toast_device_no_connect);
                    mDeleteAlertDialog.dismiss();
                }
            }
        });

        // Registered here and in onResume, removed in onPause, so replies that arrive while paused
        // are not handled.
        GatewayProxy.getInstance().registerOnDataHandleCompleteListener(mDataHandleCompleteListener);

        // hasSyncWithPedometer limits the device query to one per fragment instance. Later view
        // creations show local data even while connected.
        if (shouldSyncWithPedometer()) {
            getAlarmFromPedometer();
            LoadingDialog.getInstance().show(getFragmentManager(), "dialog");
            // Set as soon as the request is sent, not when the sync finishes.
            hasSyncWithPedometer = true;
        } else {
            displayLocalVibrateAlarms();
        }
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

    private boolean shouldSyncWithPedometer() {
        return (GatewayProxy.getInstance().getCurrentState() == GatewayState.CONNECTED) && !hasSyncWithPedometer;
    }

    /**
     * If the adapter already holds alarms, it is reattached so pending toggles and edits survive.
     * Otherwise the alarms are reloaded from the database, and an empty result shows the no-alarm
     * layout.
     */
    private void displayLocalVibrateAlarms() {
        if (mAlarmListAdapter == null || mAlarmListAdapter.getDataList().isEmpty()) {
            List<Alarm> vibrateAlarms = getPedometerAlarmFromDB();
            if (vibrateAlarms.size() == 0) {
                displayWithNoVibrate();
            } else {
                displayWithVibrate(vibrateAlarms);
            }
        } else {
            mListViewAlarms.setAdapter(mAlarmListAdapter);
        }
    }

    private DataHandleCompleteListener mDataHandleCompleteListener = new DataHandleCompleteListener() {

        @Override
        public void onDataHandleComplete(Object result) {
            if (result != null && result instanceof PedometerEvent) {
                PedometerEvent pedometerEvent = (PedometerEvent) result;
                if (pedometerEvent.getType() == PedometerEventType.GET_ALARM) {
                    Alarm pedometerAlarm = (Alarm) pedometerEvent.getContent();
                    if (pedometerEvent.isSuccess()) {
                        // A total of zero means the device has no alarms, so nothing is counted.
                        // The check below then matches at zero and ends the sync. With three
                        // alarms, each reply carries total 3, and the third reply brings the count
                        // to 3 and shows the list.
                        if (pedometerAlarm.getTotalCount() != 0) {
                            ++mReceivedAlarmCount;
                            updateAlarm(pedometerAlarm);
                        }

                        // All alarms of the pedometer have been received
                        if (mReceivedAlarmCount == pedometerAlarm.getTotalCount()) {
                            LoadingDialog.getInstance().dismiss();
                            displayLocalVibrateAlarms();
                        }
                    } else {
                        // A failed reply ends the sync early and shows whatever is already stored.
                        LoadingDialog.getInstance().dismiss();
                        displayLocalVibrateAlarms();
                    }


                } else if (pedometerEvent.getType() == PedometerEventType.DELETE_ALARM) {
                    if (pedometerEvent.isSuccess()) {
                        // The database row is deleted before the list entry is removed; after the
                        // removal, this index would point to the next alarm.
                        mAlarmListAdapter.getDataList().get(mCurrentDeletePosition).delete();
                        mAlarmListAdapter.deleteAlarm(mCurrentDeletePosition);
                        mAlarmListAdapter.notifyDataSetChanged();
                        mDeleteAlertDialog.dismiss();
                    } else {
                        mDeleteAlertDialog.dismiss();
                        PromptUtil.showToast(mActivity, R.string.toast_set_alarm_fail);
                    }
                }
            }

        }
    };


    private void updateAlarm(Alarm pedometerAlarm) {
        // Looks up the stored alarm by serial number alone. A new alarm is inserted with the bound
        // device name. For a stored one, only its on/off state, repeat and time are overwritten,
        // and its label is kept.
        Alarm alarm = new Select().from(Alarm.class).
                where("serial_number = ?", pedometerAlarm.getSerialNumber()).
                executeSingle();
        String bindPedometerName = DatabaseHelper.getInstance().getBindDeviceName();
        pedometerAlarm.setDeviceName(bindPedometerName);

        if (null == alarm) {
            pedometerAlarm.save();
        } else {
            alarm.setOpen(pedometerAlarm.isOpen());
            alarm.setRepeat(pedometerAlarm.getRepeat());
            alarm.setTime(pedometerAlarm.getTime());
            alarm.save();
        }
    }

    private void getAlarmFromPedometer() {
        GatewayProxy.getInstance().writeDateToDevice((PedometerCommandFactory.getInstance().produceGetAlarmCommand()));
    }

    @Override
    public void onLeftButtonClick(View view) {
        mActivity.popFragments();
    }

    @Override
    public void onRightButtonClick(View view) {
        addVibrateAlarm();
    }

    private void addVibrateAlarm() {
        // Adding is refused when the attached adapter counts exactly eight rows. With no adapter
        // attached, the add goes ahead.
        if (mListViewAlarms.getAdapter() != null && mListViewAlarms.getAdapter().getCount() == 8) {
            PromptUtil.showToast(getActivity(), R.string.toast_out_of_vibrate_number);
        } else {
            // New alarms start switched on, with repeat 0, the bound device name and the current
            // time. Nothing is saved here.
            Alarm alarm = new Alarm();
            alarm.setOpen(true);
            alarm.setRepeat(0);
            String bindPedometerName = DatabaseHelper.getInstance().getBindDeviceName();
            alarm.setDeviceName(bindPedometerName);
            alarm.setCalendarTime(Calendar.getInstance());

            AddOrEditAlarmFragment addOrEditAlarmFragment =
                    AddOrEditAlarmFragment.newInstance(AddOrEditAlarmFragment.EDIT_TYPE_ADD, alarm);
            addOrEditAlarmFragment.setVibrateAlarmEditFinishListener(this);
            mActivity.pushFragments(addOrEditAlarmFragment, true);
        }
    }

    private void editVibrateAlarm(Alarm alarm) {
        AddOrEditAlarmFragment addOrEditAlarmFragment =
                AddOrEditAlarmFragment.newInstance(AddOrEditAlarmFragment.EDIT_TYPE_EDIT, alarm);
        addOrEditAlarmFragment.setVibrateAlarmEditFinishListener(this);
        mActivity.pushFragments(addOrEditAlarmFragment, true);
    }

    private void displayWithNoVibrate() {
        // A fresh list shared with the new adapter, so later additions reach both.
        mAlarmList = new ArrayList<>();
        mAlarmListAdapter = new AlarmListAdapter(mActivity, mAlarmList);
        mListViewAlarms.setAdapter(mAlarmListAdapter);
        mLinearLayoutNoAlarm.setVisibility(View.VISIBLE);
        mLinearListContent.setVisibility(View.GONE);
    }

    private void displayWithVibrate(List<Alarm> vibrateAlarms) {
        mLinearLayoutNoAlarm.setVisibility(View.GONE);
        mLinearListContent.setVisibility(View.VISIBLE);
        // Reached only when the adapter is missing or empty, and the adapter's list is mAlarmList,
        // so the append starts from an empty list.
        mListViewAlarms.setAdapter(getVibrateAlarmListAdapter(vibrateAlarms));
        mAlarmListAdapter.notifyDataSetChanged();
    }

    private AlarmListAdapter getVibrateAlarmListAdapter(List<Alarm> alarms) {
        mAlarmList.addAll(alarms);
        mAlarmListAdapter = new AlarmListAdapter(mActivity, mAlarmList);
        return mAlarmListAdapter;
    }

    private List<Alarm> getPedometerAlarmFromDB() {
        String bindPedometerName = DatabaseHelper.getInstance().getBindDeviceName();
        // Only alarms of the currently bound device, ordered by ascending serial number.
        return new Select().from(Alarm.class)
                .where("device_name = ?", bindPedometerName)
                .orderBy("serial_number asc")
                .execute();
    }

    @Override
    public void onEditFinish(int type, Alarm alarm) {
        // An add is appended and redrawn by addAlarm. An edit replaces the row recorded by
        // onItemClick.
        if (type == AddOrEditAlarmFragment.EDIT_TYPE_ADD) {
            mAlarmListAdapter.addAlarm(alarm);
        } else {
            mAlarmListAdapter.replaceAlarm(alarm, mCurrentEditPosition);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Remembered so that onEditFinish can replace this same row.
        mCurrentEditPosition = position;

        // Edit a copy; the list item is replaced once editing finishes.
        Alarm alarm = mAlarmListAdapter.getDataList().get(position).clone();
        editVibrateAlarm(alarm);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        mCurrentDeletePosition = position;
        mDeleteAlertDialog.show(getFragmentManager(), "dialog");
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }


}
