/*
 * Implements the gateway over Android's framework BLE API. init fetches the adapter and reports
 * whether Bluetooth is on or off. startScan runs an LE scan whose results go to sendFoundDevice.
 * connect opens a GATT client bound to mGattCallback; a successful connection starts service
 * discovery and arms a CONNECTION_CHECK timeout on mHandler. Discovery enables notifications on
 * the receive characteristic, keeps the write characteristic and reports CONNECTED. Notifications
 * and reads are then forwarded through sendRawData, and writeDateToDevice writes only while the
 * inherited mGateWayState is CONNECTED, the state that the callbacks and the timeout both update.
 */
package com.evrebex.tracker.pedometer.ble.gatewaymodule;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.evrebex.tracker.pedometer.ble.common.ConnectionConfig;
import com.evrebex.tracker.pedometer.ble.common.DeviceScannedListener;
import com.evrebex.tracker.pedometer.ble.common.GatewayState;
import com.evrebex.tracker.pedometer.ble.common.GatewayType;
import com.evrebex.tracker.pedometer.common.LogUtils;

/**
 * The framework BLE classes here need a newer API level than lint checks against; the annotation
 * only silences those warnings and adds no runtime check.
 */
@SuppressLint("NewApi")
public class GoogleBleGateway extends Gateway {

    private static final String TAG = LogUtils.makeLogTag(GoogleBleGateway.class);
    private static final String PREFIX = "cvte ble google gateway: ";

    private BluetoothManager mBluetoothManager;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGattCharacteristic mReadCharacteristic;
    private BluetoothGattCharacteristic mWriteCharacteristic;

    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * creates the gateway; the delayed CONNECTION_CHECK message is the connection watchdog.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // connection timeout
                case CONNECTION_CHECK:
                    // If discovery has not reached CONNECTED by the time the delay ends, the
                    // client is torn down and listeners are told the link was lost or the radio is
                    // off.
                    if(mGateWayState != GatewayState.CONNECTED){
                        LogUtils.LOGD(TAG, PREFIX + "connected time out!!! disconnect.");
                        disconnect();
                        changeDisconnectState();
                    }

                    break;
            }

        }
    };

    /**
     * Must run before scanning or connecting, since every later path uses mBluetoothAdapter and
     * mContext from here.
     */
    @Override
    public void init(Context context) {
        LogUtils.LOGD(TAG, PREFIX + "google ble init");
        super.init(context);

        // The manager is looked up once and reused on later calls, while the adapter and its
        // on/off state are read again each time.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                LogUtils.LOGD(TAG, PREFIX + "Unable to initialize BluetoothManager.");
                return;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            LogUtils.LOGD(TAG, PREFIX + "Unable to obtain a BluetoothAdapter.");
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                changeGatewayState(GatewayState.BLUETOOTH_OFF);
            } else {
                changeGatewayState(GatewayState.BLUETOOTH_ON);
            }
        }
    }

    @Override
    public GatewayType getType() {
        return GatewayType.Phone;
    }


    /**
     * close() releases the whole client, not just the link, so a new connect() is needed
     * afterwards; with no client this does nothing and leaves the state unchanged.
     */
    @Override
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            setCurrentState(GatewayState.DISCONNECT);
        }
    }


    /**
     * Two steps are needed: the local flag routes incoming values to onCharacteristicChanged, and
     * writing the configuration descriptor named by the config asks the peripheral to send them.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LogUtils.LOGD(TAG, PREFIX + "BluetoothAdapter not initialized");
            return;
        }

        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(mConnectionConfig.getClientCharacteristicConfig());
        if (enabled) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            // Two zero bytes clear the descriptor's notification and indication bits.
            descriptor.setValue(new byte[]{0x00, 0x00});
        }
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Every scan result is passed on as-is, with no filtering by name, address or signal strength.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
            LogUtils.LOGD(TAG, PREFIX + "scan device:" + device.getAddress() + " " + device.getName() + " rssi: " + rssi);
            sendFoundDevice(device, rssi, scanRecord);
        }
    };

    /**
     * Lets listeners tell a lost link (DISCONNECT) from a radio that was switched off
     * (BLUETOOTH_OFF).
     */
    private void changeDisconnectState(){
        if(mBluetoothAdapter.isEnabled()) changeGatewayState(GatewayState.DISCONNECT);
        else changeGatewayState(GatewayState.BLUETOOTH_OFF);
    }

    /**
     * stopLeScan must get the same callback instance that startLeScan got, which is why one field
     * holds it.
     */
    private void scanLeDevice(boolean enable) {
        if (enable) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogUtils.LOGD(TAG, PREFIX + "==============connection state change status " + Integer.toHexString(status) + " new State " + newState);
            // Only a successful move to STATE_CONNECTED goes on; any error status, even with a
            // connected state, takes the teardown path.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtils.LOGD(TAG, PREFIX + "Connected to GATT server.");
                // Attempts to discover services after successful connection.
                LogUtils.LOGD(TAG, PREFIX + "start service discovery:" + mBluetoothGatt.discoverServices());
                // The watchdog starts once discovery is requested and is cancelled only by a
                // successful onServicesDiscovered.
                mHandler.sendEmptyMessageDelayed(CONNECTION_CHECK, CONNECTION_CHECK_TIME);
            } else {
                LogUtils.LOGD(TAG, PREFIX + "disconnect gatt server.");
                disconnect();
                changeDisconnectState();
                // Drops a pending timeout so it cannot fire a second teardown later.
                mHandler.removeMessages(CONNECTION_CHECK);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A status other than GATT_SUCCESS or GATT_FAILURE matches neither branch, and neither
            // does a missing service, so in those cases the watchdog ends the attempt.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService gattService = gatt.getService(mConnectionConfig.getServiceUUID());
                if (gattService != null) {
                    LogUtils.LOGD(TAG, PREFIX + "service:onServicesDiscovered-->: " + gattService.getCharacteristics().size());
                    mReadCharacteristic = gattService.getCharacteristic(mConnectionConfig.getReceiveCharUUID());
                    // Notifications are switched on before CONNECTED is reported, so data sent
                    // right after the connection is not missed by the app.
                    setCharacteristicNotification(mReadCharacteristic, true);
                    LogUtils.LOGD(TAG, PREFIX + "enable receive :" + (mReadCharacteristic != null));
                    LogUtils.LOGD(TAG, PREFIX + "enable read permission: " + mReadCharacteristic.getPermissions());

                    mWriteCharacteristic = gattService.getCharacteristic(mConnectionConfig.getWriteUUID());
                    LogUtils.LOGD(TAG, PREFIX + "enable write : " + (mWriteCharacteristic != null));
                    LogUtils.LOGD(TAG, PREFIX + "enable write permission: " + mWriteCharacteristic.getPermissions());
                    // The watchdog is cancelled before CONNECTED is set; writeDateToDevice refuses
                    // to write until that state.
                    mHandler.removeMessages(CONNECTION_CHECK);
                    changeGatewayState(GatewayState.CONNECTED);
                }
            }
            if (status == BluetoothGatt.GATT_FAILURE) {
                LogUtils.LOGD(TAG, PREFIX + "onServicesDiscovered received fail: " + status);
                if(mBluetoothGatt != null)
                    mBluetoothGatt.close();
                changeDisconnectState();
                mHandler.removeMessages(CONNECTION_CHECK);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A read result takes the same path as a notification, so consumers get both the
                // same way.
                sendRawData(characteristic.getValue());
                LogUtils.LOGD(TAG, PREFIX + "onCharacteristicRead: success");
            }
            if (status == BluetoothGatt.GATT_FAILURE) {
                LogUtils.LOGD(TAG, PREFIX + "onCharacteristicRead: failure");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            LogUtils.LOGD(TAG, "----------onCharacteristicChanged------------");
            // The payload is handed on raw; no parsing happens in this class.
            sendRawData(characteristic.getValue());
        }

    };

    /**
     * The listener is registered through super before the adapter check, so with Bluetooth off it
     * stays registered but no scan starts and the state stays as it was.
     */
    @Override
    public void startScan(DeviceScannedListener deviceScannedListener) {
        super.startScan(deviceScannedListener);
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return;
        }
        scanLeDevice(true);
        changeGatewayState(GatewayState.SCANNING);
        LogUtils.LOGD(TAG, PREFIX + "device scanning");
    }

    @Override
    public void stopScan(DeviceScannedListener deviceScannedListener) {
        super.stopScan(deviceScannedListener);
        scanLeDevice(false);
        changeGatewayState(GatewayState.SCAN_STOP);
        LogUtils.LOGD(TAG, PREFIX + "device stop scan");
    }

    @Override
    public void connect(BluetoothDevice bluetoothDevice, ConnectionConfig connectionConfig) {
        super.connect(bluetoothDevice, connectionConfig);
        LogUtils.LOGD(TAG, PREFIX + "state connecting");
        // autoConnect is false, so this is a single direct attempt; failure arrives through
        // onConnectionStateChange. A GATT client still open from an earlier connect is closed first.
        close();
        mBluetoothGatt = bluetoothDevice.connectGatt(mContext, false, mGattCallback);
        changeGatewayState(GatewayState.CONNECTING);
    }

    /**
     * Writes need both the CONNECTED state and a found write characteristic; for example, a call
     * made while CONNECTING just logs and returns.
     */
    @Override
    public void writeDateToDevice(byte[] data) {
        if (mGateWayState != GatewayState.CONNECTED) {
            LogUtils.LOGD(TAG, PREFIX + "write data !! no connected return");
            return;
        }

        if ( mBluetoothGatt == null || mWriteCharacteristic == null) {
            LogUtils.LOGD(TAG, PREFIX + "write date error. connected state: ");
            return;
        }

        mWriteCharacteristic.setValue(data);

        // The boolean only says whether the write was started; it is logged and not returned.
        boolean success = mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
        LogUtils.LOGD(TAG, PREFIX + "success write:" + success);
    }

    @Override
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
    }

    @Override
    public GatewayState getCurrentState() {
        return mGateWayState;
    }
}
