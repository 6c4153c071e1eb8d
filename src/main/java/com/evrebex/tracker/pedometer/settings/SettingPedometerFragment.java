/*
 * Provides the pedometer band settings screen. It shows either a bind entry or the bound device's
 * details, depending on whether DatabaseHelper holds a non-empty bound device name, and offers
 * unbinding and clearing the device's records. Clearing is a chain of commands. Confirming the
 * dialog sends a delete command for day 0. Each successful DELETE_RECORD event that reaches the
 * listener then advances dayCount and schedules the next day's command through mHandler after
 * DELETE_PERIOD. The chain ends after 30 days or at the first failure. The listener is registered
 * in onResume and removed in onPause, so results are handled only while the screen is resumed.
 */
package com.evrebex.tracker.pedometer.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.ble.common.DataHandleCompleteListener;
import com.evrebex.tracker.pedometer.ble.datahandler.PedometerCommandFactory;
import com.evrebex.tracker.pedometer.ble.entity.PedometerEvent;
import com.evrebex.tracker.pedometer.ble.entity.PedometerEventType;
import com.evrebex.tracker.pedometer.ble.gatewaymodule.GatewayProxy;
import com.evrebex.tracker.pedometer.common.AlertDialog;
import com.evrebex.tracker.pedometer.common.LoadingDialog;
import com.evrebex.tracker.pedometer.common.PromptUtil;
import com.evrebex.tracker.pedometer.database.DatabaseHelper;
import com.evrebex.tracker.pedometer.main.MainActivity;
import com.evrebex.tracker.pedometer.main.sync.SyncManager;
import com.evrebex.tracker.pedometer.user.BaseStackFragment;
import com.evrebex.tracker.pedometer.user.TitleBarView;
import com.evrebex.tracker.pedometer.user.band.SearchBandFragment;
import com.evrebex.tracker.pedometer.user.band.UserBondActivity;

public class SettingPedometerFragment extends BaseStackFragment implements View.OnClickListener, TitleBarView.onLeftButtonClickListener {

    private TitleBarView mTitleBarView;

    private SettingTextView mSettingTextViewBindPedometer;

    private SettingTextView mPedometerInfo;

    private SettingTextView mUnbindPedometer;

    private SettingTextView mClearPedometerData;

    private AlertDialog mAlertDialogDeleteRecord;

    private AlertDialog mAlertDialogUnbindDevice;

    /**
     * The delay in milliseconds between a successful delete response and the command for the next
     * day.
     */
    private static final long DELETE_PERIOD = 500;

    private LinearLayout mLinearPedometerInfo;

    /**
     * Index of the day whose delete command was last sent. The confirm button in deleteRecord
     * resets it to 0, and only a successful DELETE_RECORD event moves it forward.
     */
    private int dayCount = 0;

    //sends the delete record command for the day in msg.arg1
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The device's reply to this command comes back through mDataHandleCompleteListener,
            // which decides whether to schedule another day.
            GatewayProxy.getInstance().writeDateToDevice(PedometerCommandFactory.getInstance().produceDeleteRecordCommand(msg.arg1));
        }
    };

    private DataHandleCompleteListener mDataHandleCompleteListener = new DataHandleCompleteListener() {
        @Override
        public void onDataHandleComplete(Object result) {
            // The instanceof test is already false for null. Results that are not pedometer
            // events, and events of any other type, are ignored.
            if (null != result && result instanceof PedometerEvent) {
                PedometerEvent pedometerEvent = (PedometerEvent) result;
                if (pedometerEvent.getType() == PedometerEventType.DELETE_RECORD) {
                    if (pedometerEvent.isSuccess()) {
                        dayCount++;
                        // Stops after 30 successful days (0 to 29), or at the first failure;
                        // either way the loading dialog is dismissed.
                        if (dayCount < 30) {
                            Message message = Message.obtain();
                            // The handler reads the day to delete from arg1. After day 0 succeeds,
                            // dayCount becomes 1 and day 1 is scheduled 500 ms later. After day 29
                            // succeeds, dayCount reaches 30 and the else branch ends the chain.
                            message.arg1 = dayCount;
                            mHandler.sendMessageDelayed(message, DELETE_PERIOD);
                        } else {
                            LoadingDialog.getInstance().dismiss();
                            PromptUtil.showToast(mActivity, R.string.toast_record_clear_success);
                        }

                    } else {
                        // A failed delete ends the chain without retrying that day, and the toast
                        // reports the failure.
                        LoadingDialog.getInstance().dismiss();
                        PromptUtil.showToast(mActivity, R.string.toast_record_clear_fail);
                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_pedometer, null);
        mTitleBarView = (TitleBarView) view.findViewById(R.id.title_bar_device_settings);
        mSettingTextViewBindPedometer = (SettingTextView) view.findViewById(R.id.setting_text_view_bind_pedometer);
        mPedometerInfo = (SettingTextView) view.findViewById(R.id.setting_text_view_pedometer_info);
        mUnbindPedometer = (SettingTextView) view.findViewById(R.id.setting_text_view_unbind_pedometer);
        mClearPedometerData = (SettingTextView) view.findViewById(R.id.setting_text_view_clear_data);

        mLinearPedometerInfo = (LinearLayout) view.findViewById(R.id.linear_pedometer_info);

        mUnbindPedometer.setOnClickListener(this);
        mClearPedometerData.setOnClickListener(this);
        //check whether a device is bound
        if (!("".equals(DatabaseHelper.getInstance().getBindDeviceName()))) {
            // Only an empty name counts as unbound; any other value shows the bound-device view.
            showBindPedometerInfoView();
        } else {
            showUnBindPedometerInfoView();
        }
        mSettingTextViewBindPedometer.setOnClickListener(this);
        mTitleBarView.setOnLeftButtonClickListener(this);
        return view;
    }

    private void showUnBindPedometerInfoView() {
        mSettingTextViewBindPedometer.setVisibility(View.VISIBLE);
        mLinearPedometerInfo.setVisibility(View.GONE);
    }

    private void showBindPedometerInfoView() {
        mSettingTextViewBindPedometer.setVisibility(View.GONE);
        mLinearPedometerInfo.setVisibility(View.VISIBLE);
        mPedometerInfo.setContentText(mActivity.getString(R.string.text_view_device_binded));
        // The right-hand detail shows the stored name of the bound device.
        mPedometerInfo.setTextViewDetailRight(DatabaseHelper.getInstance().getBindDeviceName());
    }


    @Override
    public void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so the listener is registered only while this screen
        // is in front.
        GatewayProxy.getInstance().registerOnDataHandleCompleteListener(mDataHandleCompleteListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        GatewayProxy.getInstance().unRegisterOnDataHandleCompleteListener(mDataHandleCompleteListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_text_view_bind_pedometer:
                gotoBindPedometerFragment();
                break;
            case R.id.setting_text_view_unbind_pedometer:
                unbindDevice();
                break;
            case R.id.setting_text_view_clear_data:
                deleteRecord();
                break;
            default:
                break;
        }
    }

    /**
     * delete pedometer's record,show the dialog ,if you click sure button then to delete the record
     */
    private void deleteRecord() {
        // A new dialog and listener are created for each tap.
        mAlertDialogDeleteRecord = AlertDialog.getInstance(getResources().getString(R.string.dialog_title_delete_record), getResources().getString(R.string.dialog_content_delete_record_tips));
        mAlertDialogDeleteRecord.setOnAlertDialogListener(new AlertDialog.OnAlertDialogClickListener() {
            @Override
            public void onLeftButtonClick(DialogFragment dialogFragment) {
                dialogFragment.dismiss();
            }

            @Override
            public void onRightButtonClick(DialogFragment dialogFragment) {
                dialogFragment.dismiss();
                // The loading dialog stays up until the listener sees the 30th success or a
                // failure.
                LoadingDialog.getInstance().show(getFragmentManager(), "dialog");
                // Resetting the counter makes a repeated clear start again from day 0.
                dayCount = 0;
                // Only the first command is sent directly; every later day is sent by mHandler.
                GatewayProxy.getInstance().writeDateToDevice(PedometerCommandFactory.getInstance().produceDeleteRecordCommand(dayCount));
            }
        });
        mAlertDialogDeleteRecord.show(getFragmentManager(), "");
    }

    /**
     * unbind device,show the dialog ,if you click sure button then to unbind the device and delete the bind information.
     */
    private void unbindDevice() {
        mAlertDialogUnbindDevice = AlertDialog.getInstance(getResources().getString(R.string.text_view_unbind_device), getResources().getString(R.string.dialog_content_unbind_tips));
        mAlertDialogUnbindDevice.setOnAlertDialogListener(new AlertDialog.OnAlertDialogClickListener() {
            @Override
            public void onLeftButtonClick(DialogFragment dialogFragment) {
                dialogFragment.dismiss();
            }

            @Override
            public void onRightButtonClick(DialogFragment dialogFragment) {
                dialogFragment.dismiss();
                // Removes the stored binding first, then marks the pedometer info and data as not
                // synced. It then disconnects the device and switches this screen to the unbound
                // view.
                DatabaseHelper.getInstance().deleteDatabasePedometer();
                //after remove band,the data is not be synchronized
                SyncManager.getSyncManger(mActivity.getApplicationContext()).setHasSyncPedometerInfo(false);
                MainActivity.setHasSyncData(false);
                GatewayProxy.getInstance().disconnect();
                // The view is switched directly, without reading the database again.
                showUnBindPedometerInfoView();
            }
        });
        mAlertDialogUnbindDevice.show(getFragmentManager(), "");
    }

    //goto bind pedometer fragment
    private void gotoBindPedometerFragment() {
        SearchBandFragment searchBandFragment = new SearchBandFragment();
        Bundle bundle = new Bundle();
        // Tells SearchBandFragment that it was opened from the main or settings flow.
        bundle.putInt(UserBondActivity.EXTRA_TYPE_FROM, UserBondActivity.TYPE_FROM_MAIN_AND_SETTINGS);
        searchBandFragment.setArguments(bundle);
        mActivity.pushFragments(searchBandFragment, true);
    }


    @Override
    public void onLeftButtonClick(View view) {
        goBack();
    }

    @Override
    public boolean onBackPressed() {
        // The back key pops the fragment stack the same way the title button does, and the method
        // reports the press as consumed.
        goBack();
        return true;
    }

    private void goBack() {
        mActivity.popFragments();
    }
}
