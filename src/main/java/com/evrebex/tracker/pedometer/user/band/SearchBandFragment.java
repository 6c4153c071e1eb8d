/*
 * Scans for nearby bands for a fixed period, then either connects to the band already recorded as
 * bound, connects to the only band found, or moves to a no-band or multi-band page. Scan results
 * arrive through mDeviceScanListener and are collected in mDeviceAround, keyed by the name read
 * from the advertisement. A delayed MSG_STOP_SCAN message ends the search and hands the collected
 * bands to dealWithDeviceAround. The outcome of a connection comes back through
 * mGatewayStateChangedListener: a disconnect starts a new short scan, and a connect pushes
 * ConnectedBandFragment. If Bluetooth is off, a prompt view asks the system to enable it, and an
 * OK result starts the longer scan.
 */
package com.evrebex.tracker.pedometer.user.band;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.ble.common.DeviceScannedListener;
import com.evrebex.tracker.pedometer.ble.common.GatewayState;
import com.evrebex.tracker.pedometer.ble.common.GatewayStateChangedListener;
import com.evrebex.tracker.pedometer.ble.common.GatewayType;
import com.evrebex.tracker.pedometer.ble.gatewaymodule.GatewayProxy;
import com.evrebex.tracker.pedometer.ble.gatewaymodule.PedometerConnectionConfig;
import com.evrebex.tracker.pedometer.common.LogUtils;
import com.evrebex.tracker.pedometer.common.Utils;
import com.evrebex.tracker.pedometer.database.DatabaseHelper;
import com.evrebex.tracker.pedometer.database.Device;
import com.evrebex.tracker.pedometer.main.MainActivity;
import com.evrebex.tracker.pedometer.user.BaseStackFragment;
import com.evrebex.tracker.pedometer.user.TitleBarView;

import java.util.HashMap;

/**
 * 搜索附近的手环
 */
public class SearchBandFragment extends BaseStackFragment implements TitleBarView.onLeftButtonClickListener,
        View.OnClickListener {


    private static final String TAG = LogUtils.makeLogTag(SearchBandFragment.class);
    /** Handler 消息码，停止扫描 */
    private static final int MSG_STOP_SCAN = 0x10001;
    /** 开启蓝牙的 startActivityForResult 的请求码 */
    private static final int REQUEST_CODE = 0x00000;
    /** 蓝牙扫描时间常量 */
    private static final long SHORT_SCAN_PERIOD = 10000;
    /** 长蓝牙扫描时间常量 */
    private static final long LONG_SCAN_PERIOD = 20000;

    /** TitleBar */
    private TitleBarView mTitleBarView;
    /** LinearLayout 搜索手环提示 */
    private LinearLayout mLinearLayoutSearchBand;
    /** LinearLayout 蓝牙未开启的视图 */
    private LinearLayout mLinearLayoutBluetoothDisable;
    /** Button 点击开启蓝牙 */
    private Button mButtonOpenBluetooth;

    /** 标志从哪个页面跳转过来的 */
    private int mType;
    /** 存储扫描到的设备信息 */
    private HashMap<String, BluetoothDevice> mDeviceAround = new HashMap<String, BluetoothDevice>();
    /** 正在连接的手环 */
    private BluetoothDevice mConnectingDevice;
    /** 连接手环的名字 */
    private String mDeviceName;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mType stays 0, which is not TYPE_FROM_REGISTER, so the back button is
        // shown and going back pops the stack.
        if (getArguments() != null) {
            mType = getArguments().getInt(UserBondActivity.EXTRA_TYPE_FROM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_band, null);
        mTitleBarView = (TitleBarView) rootView.findViewById(R.id.titlebarview_search_band);
        // The back button is offered only when the page was not opened from registration, because
        // from registration back leads to MainActivity instead.
        if (mType != UserBondActivity.TYPE_FROM_REGISTER) {
            mTitleBarView.setLeftButtonVisible(View.VISIBLE);
            mTitleBarView.setOnLeftButtonClickListener(this);
        } else {
            mTitleBarView.setLeftButtonVisible(View.INVISIBLE);
        }
        mTitleBarView.setOnLeftButtonClickListener(this);
        mLinearLayoutSearchBand = (LinearLayout) rootView.findViewById(R.id.linear_search_band);
        mLinearLayoutBluetoothDisable = (LinearLayout) rootView.findViewById(R.id.linear_show_bluetooth_disable);
        mButtonOpenBluetooth = (Button) rootView.findViewById(R.id.button_open_bluetooth);
        mButtonOpenBluetooth.setOnClickListener(this);

        //注册设备连接状态监听器
        mDeviceAround.clear();
        // The map is cleared before every new search so bands from an earlier search are not
        // counted again. The listener is removed in onPause and added back in onResume.
        GatewayProxy.getInstance().registerOnStateChangedListener(mGatewayStateChangedListener);

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth on, the 10 s search starts at once; otherwise the prompt view is shown
        // and searching waits for onActivityResult.
        if (bluetoothAdapter.isEnabled()) {
            showSearchView();
            scanDeviceAround(SHORT_SCAN_PERIOD);
        } else {
            showBluetoothDisableView();
        }
        return rootView;
    }

    /**
     * 搜索周围的手环
     *
     * @param scanPeriod 搜索时间
     */
    private void scanDeviceAround(long scanPeriod) {
        // Starts the scan and queues the message that ends it after scanPeriod milliseconds (10000
        // or 20000). When that message arrives, mHandler stops the scan and runs
        // dealWithDeviceAround.
        GatewayProxy.getInstance().startScan(mDeviceScanListener);
        mHandler.sendEmptyMessageDelayed(MSG_STOP_SCAN, scanPeriod);
    }

    /**
     * 设备扫描监听
     */
    private DeviceScannedListener mDeviceScanListener = new DeviceScannedListener() {
        @Override
        public void onDeviceScanned(BluetoothDevice device, int rssi, byte[] advBytes) {
            // The bound name is read again for every advertisement, so a band bound after the scan
            // started is still recognised.
            String bindDeviceName = DatabaseHelper.getInstance().getBindDeviceName();
            String deviceName = Utils.getDeviceNameFromBroadCastData(advBytes);

            // When a bound name is stored, only a band advertising exactly that name (after
            // trimming) counts. A match removes the pending stop message, so dealWithDeviceAround
            // does not run for this search, and the connection starts. Other names are ignored and
            // mDeviceAround stays empty, so a search with no match ends on NoBandFragment.
            if (!"".equals(bindDeviceName)) {
                if (deviceName.trim().equals(bindDeviceName)) {
                    mHandler.removeCallbacksAndMessages(null);
                    GatewayProxy.getInstance().stopScan(mDeviceScanListener);
                    connectDevice(device);
                }
            } else if (Device.isDeviceCorrect(deviceName)) {
                if (!mDeviceAround.containsKey(deviceName)) {
                    mDeviceAround.put(deviceName, device);
                }
            }

        }
    };

    /**
     * 手环搜索的结果
     * <p/>
     * 0个：跳转到无手环 Fragment
     * <p/>
     * 1个：连接该手环
     * <p/>
     * 2+个：跳转至 MultiBandsFragment
     */
    private void dealWithDeviceAround() {
        // Zero bands opens NoBandFragment, one band connects directly, and two or more go to
        // MultiBandsFragment, which receives the map.
        if (mDeviceAround.size() == 0) {
            mActivity.pushFragments(new NoBandFragment(), true);

        } else if (mDeviceAround.size() == 1) {
            // Drops any stop message still queued so it cannot run the decision a second time
            // after the connection has started.
            mHandler.removeCallbacksAndMessages(null);
            BluetoothDevice device = mDeviceAround.values().iterator().next();
            // mDeviceName is set from the scan only on this path; on the bound-name path the
            // CONNECTED case takes the name from the database instead.
            mDeviceName = mDeviceAround.keySet().iterator().next();
            connectDevice(device);
        } else {
            MultiBandsFragment multiBandsFragment = new MultiBandsFragment();
            multiBandsFragment.setDeviceAround(mDeviceAround);
            mActivity.pushFragments(multiBandsFragment, true);
        }
    }

    /**
     * Gateway 状态改变的监听
     */
    private GatewayStateChangedListener mGatewayStateChangedListener = new GatewayStateChangedListener() {
        @Override
        public void onStateChanged(GatewayType gatewayType, GatewayState gatewayState) {
            // A disconnect starts a new 10 s search that ends in the same decision. A connect
            // moves on only if this fragment started a connection, which connectDevice records in
            // mConnectingDevice.
            switch (gatewayState) {
                case DISCONNECT:
                    scanDeviceAround(SHORT_SCAN_PERIOD);
                    break;
                case CONNECTED:
                    if (mConnectingDevice != null) {
                        String devicesName = DatabaseHelper.getInstance().getBindDeviceName();

                        // A stored bound name takes precedence over the name found by scanning; an
                        // empty string means no band is bound yet.
                        if (!"".equals(devicesName)) {
                            mDeviceName = devicesName;
                        }
                        // The Device object only carries the band name to ConnectedBandFragment.
                        Device device = new Device();
                        device.setName(mDeviceName);
                        mActivity.pushFragments(new ConnectedBandFragment(device), true);
                    }
                    break;
                default:
                    break;
            }
        }
    };


    private void showBluetoothDisableView() {
        mLinearLayoutBluetoothDisable.setVisibility(View.VISIBLE);
        mLinearLayoutSearchBand.setVisibility(View.GONE);
    }

    private void showSearchView() {
        mLinearLayoutBluetoothDisable.setVisibility(View.GONE);
        mLinearLayoutSearchBand.setVisibility(View.VISIBLE);
    }


    @Override
    public void onLeftButtonClick(View view) {
        goBack();
    }

    /**
     * 搜寻或者手环返回键监听
     */
    private void goBack() {
        // Stopping the timer and the scan first keeps dealWithDeviceAround from pushing a page
        // after the user has left.
        mHandler.removeCallbacksAndMessages(null);
        GatewayProxy.getInstance().stopScan(mDeviceScanListener);

        // From registration there is no earlier page to return to, so back opens MainActivity;
        // from elsewhere it pops this page.
        if (mType == UserBondActivity.TYPE_FROM_REGISTER) {
            Intent intent = new Intent(mActivity, MainActivity.class);
            mActivity.startActivity(intent);
            mActivity.activityAnimLeftOutToRightIn();
        } else {
            mActivity.popFragments();
        }
    }

    @Override
    public boolean onBackPressed() {
        goBack();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The state listener is attached only while the page is resumed, so connection changes
        // that happen while it is paused are not handled here.
        GatewayProxy.getInstance().registerOnStateChangedListener(mGatewayStateChangedListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        GatewayProxy.getInstance().unRegisterOnStateChangedListener(mGatewayStateChangedListener);
    }

    @Override
    public void onClick(View view) {
        // This listener is attached only to mButtonOpenBluetooth; it asks the system to turn
        // Bluetooth on and the answer arrives in onActivityResult.
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked. OK shows the search view and starts the longer 20 s
        // search; any other result keeps the prompt view.
        if (resultCode == mActivity.RESULT_OK) {
            showSearchView();
            scanDeviceAround(LONG_SCAN_PERIOD);
        } else {
            showBluetoothDisableView();
        }
    }

    /**
     * 连接设备
     *
     * @param device 要连接的设备
     */
    private void connectDevice(BluetoothDevice device) {
        // Set before connecting so that the CONNECTED callback can tell that this fragment started
        // the connection.
        mConnectingDevice = device;
        GatewayProxy.getInstance().connect(device, PedometerConnectionConfig.getInstance());
    }

    /**
     * Handler
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The scan is stopped before deciding, so mDeviceAround no longer changes while
                // dealWithDeviceAround reads it.
                case MSG_STOP_SCAN:
                    GatewayProxy.getInstance().stopScan(mDeviceScanListener);
                    dealWithDeviceAround();
                    break;
            }
        }
    };
}
