/*
 * Lets the user type a 12-character band code, then finds and connects to the band whose
 * advertised name is that code plus a fixed suffix, upper-cased. The right button first looks the
 * name up in the map supplied through setDeviceAround. If the name is not there, it runs a scan
 * that a timeout message ends after 5 s. A matching advertisement stops the scan and connects. The
 * gateway listener, registered only between onResume and onPause, moves on to
 * ConnectedBandFragment on CONNECTED and restarts the scan on DISCONNECT. One handler carries both
 * the delayed keyboard display and the scan timeout.
 */
package com.evrebex.tracker.pedometer.user.band;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.ble.common.DeviceScannedListener;
import com.evrebex.tracker.pedometer.ble.common.GatewayState;
import com.evrebex.tracker.pedometer.ble.common.GatewayStateChangedListener;
import com.evrebex.tracker.pedometer.ble.common.GatewayType;
import com.evrebex.tracker.pedometer.ble.gatewaymodule.GatewayProxy;
import com.evrebex.tracker.pedometer.ble.gatewaymodule.PedometerConnectionConfig;
import com.evrebex.tracker.pedometer.common.LoadingDialog;
import com.evrebex.tracker.pedometer.common.LogUtils;
import com.evrebex.tracker.pedometer.common.PromptUtil;
import com.evrebex.tracker.pedometer.common.Utils;
import com.evrebex.tracker.pedometer.database.Device;
import com.evrebex.tracker.pedometer.user.BaseStackFragment;
import com.evrebex.tracker.pedometer.user.TitleBarView;

import java.util.HashMap;

public class InputBarcodeFragment extends BaseStackFragment implements TitleBarView.onLeftButtonClickListener, TitleBarView.onRightButtonClickListener {
    private static final int MSG_SHOW_SOFT_INPUT = 0x10001;
    private static final int MSG_SEARCH_AROUND = 0x10002;

    /**
     * 5 s scan window. When it ends, MSG_SEARCH_AROUND stops the scan and closes the dialog.
     */
    private static final long SEARCH_PERIOD = 5 * 1000;

    private TitleBarView mTitleBarView;
    private EditText mEditTextBarcode;
    private InputMethodManager mInputMethodManager;
    /**
     * These are the devices already seen before this screen. It must be set before the right
     * button is pressed, because getDeviceFromName reads it directly. The lookup key is the full
     * upper-case name, so only an entry stored under exactly that string is found.
     */
    private HashMap<String, BluetoothDevice> mDeviceAround;

    /**
     * Set by onRightButtonClick. It is compared against every scanned advertisement and copied
     * into the Device passed on after connecting.
     */
    private String mDeviceName;
    /**
     * Set by connectDevice. A non-null value is what lets a CONNECTED state push the next screen,
     * so a connection reported before any connect attempt is ignored.
     */
    private BluetoothDevice mConnectingDevice;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_SOFT_INPUT:
                    // Sent 500 ms after the view is created. onRightButtonClick does not cancel
                    // it, but a scan match, the left button and back do.
                    mInputMethodManager.showSoftInput(mEditTextBarcode, 0);
                    break;
                case MSG_SEARCH_AROUND:
                    GatewayProxy.getInstance().stopScan(mDeviceScanListener);
                    // No band with the code answered within the window.
                    LoadingDialog.getInstance().dismissDialog();
                    PromptUtil.showToast(mActivity, R.string.toast_band_not_found);
                    break;
                default:
                    break;
            }
        }
    };

    private GatewayStateChangedListener mGatewayStateChangedListener = new GatewayStateChangedListener() {
        @Override
        public void onStateChanged(GatewayType gatewayType, GatewayState currentState) {
            // States other than DISCONNECT and CONNECTED are ignored.
            switch (currentState) {
                case DISCONNECT:
                    // A disconnect starts a fresh scan with its own 5 s timeout. Any timeout
                    // already pending stays queued as well.
                    GatewayProxy.getInstance().startScan(mDeviceScanListener);
                    mHandler.sendEmptyMessageDelayed(MSG_SEARCH_AROUND, SEARCH_PERIOD);
                    break;
                case CONNECTED:
                    if (mConnectingDevice != null) {
                        LoadingDialog.getInstance().dismiss();
                        // Only the name is filled in here. ConnectedBandFragment derives the
                        // colour from this object's product type and saves it.
                        final Device device = new Device();
                        device.setName(mDeviceName);
                        mActivity.pushFragments(new ConnectedBandFragment(device), true);
                    }
                    break;
            }
        }
    };

    private DeviceScannedListener mDeviceScanListener = new DeviceScannedListener() {
        @Override
        public void onDeviceScanned(final BluetoothDevice device, final int rssi, byte[] broadcastData) {
            // Called for each advertisement while scanning. The name is parsed out of the raw
            // advertisement bytes rather than taken from the BluetoothDevice.
            final String deviceName = Utils.getDeviceNameFromBroadCastData(broadcastData);
            // The advertised name is trimmed before comparing. On a match, the scan stops and every
            // pending message is cancelled, including the scan timeout and a pending keyboard message.
            if (deviceName.trim().equals(mDeviceName)) {
                GatewayProxy.getInstance().stopScan(mDeviceScanListener);
                connectDevice(device);
                // Removing every callback after a match keeps the 5 s timeout from closing the
                // dialog and showing "not found" while the connection is under way.
                mHandler.removeCallbacksAndMessages(null);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_input_barcode, null);
        mTitleBarView = (TitleBarView) view.findViewById(R.id.title_bar_input_barcode);
        mTitleBarView.setOnLeftButtonClickListener(this);
        mTitleBarView.setOnRightButtonClickListener(this);
        mEditTextBarcode = (EditText) view.findViewById(R.id.edit_text_barcode);
        mInputMethodManager = (InputMethodManager) mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is requested through the handler 500 ms after the view is created, not
        // directly.
        mHandler.sendEmptyMessageDelayed(MSG_SHOW_SOFT_INPUT, 500);
        return view;
    }

    @Override
    public void onLeftButtonClick(View view) {
        // The fragment pops first, then hides the keyboard, drops pending messages and stops the
        // scan. This is the same cleanup onBackPressed does before deferring to the base class.
        mActivity.popFragments();
        dismissSoftKeyboard();
        mHandler.removeCallbacksAndMessages(null);
        GatewayProxy.getInstance().stopScan(mDeviceScanListener);
    }

    @Override
    public boolean onBackPressed() {
        dismissSoftKeyboard();
        mHandler.removeCallbacksAndMessages(null);
        GatewayProxy.getInstance().stopScan(mDeviceScanListener);
        return super.onBackPressed();
    }

    @Override
    public void onRightButtonClick(View view) {
        final String code = mEditTextBarcode.getText().toString();
        // The length is checked before trimming. "ABC123DEF456" passes, but " ABC123DEF45" also
        // passes and becomes 11 characters after trim.
        if (code.length() != 12) {
            PromptUtil.showToast(mActivity, R.string.toast_code_error);
        } else {
            // The advertised device name is the barcode followed by a fixed suffix.
            mDeviceName = (code.trim() + Device.CVT_CODE).toUpperCase();
            LogUtils.LOGD(LogUtils.makeLogTag(InputBarcodeFragment.class), mDeviceName);
            final BluetoothDevice device = getDeviceFromName(mDeviceName);
            // Both branches show the loading dialog. Only the scan branch has a timeout, so after
            // a direct connect the dialog stays until a CONNECTED state arrives.
            if (device != null) {
                LoadingDialog.getInstance().show(getFragmentManager(), "dialog");
                connectDevice(device);
            } else {
                LoadingDialog.getInstance().show(getFragmentManager(), "dialog");
                GatewayProxy.getInstance().startScan(mDeviceScanListener);
                mHandler.sendEmptyMessageDelayed(MSG_SEARCH_AROUND, SEARCH_PERIOD);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // State changes are heard only while resumed. A connection that completes while paused
        // does not push ConnectedBandFragment.
        GatewayProxy.getInstance().registerOnStateChangedListener(mGatewayStateChangedListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        GatewayProxy.getInstance().unRegisterOnStateChangedListener(mGatewayStateChangedListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        dismissSoftKeyboard();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissSoftKeyboard();
    }

    private void dismissSoftKeyboard() {
        // Both the activity and a focused view are needed for a window token. Without them nothing
        // is hidden.
        if (mActivity != null && mActivity.getCurrentFocus() != null) {
            mInputMethodManager.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void setDeviceAround(HashMap<String, BluetoothDevice> deviceAround) {
        mDeviceAround = deviceAround;
    }

    private void connectDevice(BluetoothDevice device) {
        mConnectingDevice = device;
        GatewayProxy.getInstance().connect(device, PedometerConnectionConfig.getInstance());
    }

    private BluetoothDevice getDeviceFromName(String deviceName) {
        return mDeviceAround.get(deviceName);
    }
}
