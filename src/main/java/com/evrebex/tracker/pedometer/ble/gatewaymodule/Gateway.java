/*
 * Base for Bluetooth gateways: keeps listener lists for scan results, decoded data and state
 * changes, and funnels raw bytes, found devices and state changes through one Handler so listeners
 * are called on that Handler's thread. Producers call sendRawData, sendFoundDevice or
 * changeGatewayState, which pack values into a Bundle message; mCommonHandler unpacks it and calls
 * handleData, the scan listeners or changeCurrentState. handleData passes bytes to the first
 * handler of a chain built by setDataHandler and hands any non-null result to every data listener.
 * init must run before the Bluetooth-state receiver is registered, since registration uses the
 * stored Context.
 */
package com.evrebex.tracker.pedometer.ble.gatewaymodule;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evrebex.tracker.pedometer.ble.common.ConnectionConfig;
import com.evrebex.tracker.pedometer.ble.common.DataHandleCompleteListener;
import com.evrebex.tracker.pedometer.ble.common.DataHandler;
import com.evrebex.tracker.pedometer.ble.common.DeviceScannedListener;
import com.evrebex.tracker.pedometer.ble.common.GatewayState;
import com.evrebex.tracker.pedometer.ble.common.GatewayStateChangedListener;
import com.evrebex.tracker.pedometer.ble.common.GatewayType;
import com.evrebex.tracker.pedometer.ble.common.IGateway;
import com.evrebex.tracker.pedometer.common.LogUtils;

import java.util.ArrayList;
import java.util.List;

abstract class Gateway implements IGateway{
    private static final String TAG = "cvte ble gateway";
    /**
     * bundle keys of handler messages.
     */
    protected static final String GATEWAY_STATE_ORDINAL = "ordinal";
    /**
     * Bundle keys that the send methods write and mCommonHandler reads back; both sides must use
     * the same key, or the reader gets null for arrays and devices and 0 for ints.
     */
    protected static final String RAW_DATA = "raw_data";
    protected static final String DEVICE = "device";
    protected static final String RSSI = "rssi";
    protected static final String SCAN_RECORD = "scan_record";
    
    /**
     * time for get broadcast scan stop.
     */
    protected static final long TASK_SCHEDULE_PERIOD = 300;
    protected static final long FOR_GET_BROADCAST_SCAN_STOP_PERIOD =  200;
    
    /**
     * time period to decide if receive data by calculate the difference between current time and last receive data time.
     */
    protected static final int CONNECTION_CHECK_TIME = 30000;
    
    /**
     * message type
     */
    protected static final int CONNECTION_CHECK = 0x12345;
    /**
     * Message what codes; mCommonHandler's switch acts on DATA_RECEIVE, DEVICE_FOUND and
     * CHANGE_GATEWAY_STATE and ignores any other code.
     */
    protected static final int SCAN_TASK = 0x12346;
    protected static final int DEVICE_FOUND = 0x12347;
    protected static final int DATA_RECEIVE = 0x12348;
    protected static final int CHANGE_GATEWAY_STATE = 0x12349;

    /**
     * Chain of decoders; only the first element is called directly, the rest are reached through
     * successors set in setDataHandler.
     */
    protected List<DataHandler> mDataHandlerList;

    /**
     * Duplicates are refused by setListenerInternal, so registering the same listener twice still
     * gives one callback per event.
     */
    protected ArrayList<DataHandleCompleteListener> mDataHandleCompleteListenerList = new ArrayList<>();
    protected ArrayList<DeviceScannedListener> mDeviceScannedListenerList = new ArrayList<>();
    protected ArrayList<GatewayStateChangedListener> mGatewayStateChangedListenerList = new ArrayList<>();
    
    protected ConnectionConfig mConnectionConfig;

    // gateway state
    protected GatewayState mGateWayState;

    protected Context mContext;

    public void init(Context context) {
        mContext = context;
    }

    @Override
    public void startScan(DeviceScannedListener scannedListener) {
        // Starting a scan here only adds the listener; devices reach it when the message queued by
        // sendFoundDevice is handled.
        registerDeviceScannedListener(scannedListener);  // register listener
        LogUtils.LOGD("main", "start scan listener size: " + mDeviceScannedListenerList.size());
    }

    private void registerDeviceScannedListener(DeviceScannedListener scannedListener) {
        setListenerInternal(mDeviceScannedListenerList, scannedListener);  // register listener
    }

    private void unRegisterDeviceScannedListener(DeviceScannedListener scannedListener) {
        if (mDeviceScannedListenerList != null && mDeviceScannedListenerList.contains(scannedListener)) {
            mDeviceScannedListenerList.remove(scannedListener);
        }
    }

    @Override
    public void stopScan(DeviceScannedListener deviceScannedListener) {
        unRegisterDeviceScannedListener(deviceScannedListener);
        LogUtils.LOGD("main", "stop scan listener size: " + mDeviceScannedListenerList.size());
    }

    @Override
    public void connect(BluetoothDevice device, ConnectionConfig config) {
    	// The base only remembers the config; disconnect and writeDateToDevice below do nothing at
    	// this level.
    	mConnectionConfig = config;
    }
    
    @Override
    public void disconnect() {}

    @Override
    public void writeDateToDevice(byte[] bytes) {}

    public GatewayState getCurrentState() {
        return mGateWayState;
    }

    /**
     * Unlike changeCurrentState, this updates the state without notifying any state listener.
     */
    public void setCurrentState(GatewayState gatewayState) {
        mGateWayState = gatewayState;
    }

    /**
     * Runs on the calling thread and notifies listeners synchronously with the gateway's type and
     * the new state; changeGatewayState is the route that defers this to mCommonHandler.
     */
    protected void changeCurrentState(GatewayState gatewayState) {
        mGateWayState = gatewayState;
        if (mGatewayStateChangedListenerList != null && !mGatewayStateChangedListenerList.isEmpty()) {
            for (GatewayStateChangedListener gatewayStateChangedListener :mGatewayStateChangedListenerList) {
                gatewayStateChangedListener.onStateChanged(getType(), mGateWayState);
            }
        }
    }
    
    public abstract GatewayType getType();

    /**
     * Links each handler to the next in list order, so for [A, B, C] A's successor is B and B's is
     * C; the last keeps whatever successor it already had.
     */
    public void setDataHandler(List<DataHandler> dataHandlerList) {
        mDataHandlerList = dataHandlerList;
        for(int i = 0; i < dataHandlerList.size(); i++) {
            DataHandler dataHandler = dataHandlerList.get(i);
            if (i + 1 < dataHandlerList.size()) {
                dataHandler.setDataHandlerSuccessor(dataHandlerList.get(i+1));
            }
        }
    }

    /**
     * Replaces any existing chain with a single handler and sets no successor on it.
     */
    public void setDataHandler(DataHandler dataHandler) {
        mDataHandlerList = new ArrayList<DataHandler>();
        mDataHandlerList.add(dataHandler);
    }

    protected void handleData(byte[] bytes) {
        // Responsibility Chain mode handle raw data
        if (mDataHandlerList != null && mDataHandlerList.get(0) != null) {
            // The chain is entered only at its head, which returns a decoded object or null; null
            // means nothing is delivered to listeners.
            Object obj = mDataHandlerList.get(0).getByteDataHandleResult(bytes);
            if (obj != null) {
                if (mDataHandleCompleteListenerList != null && !mDataHandleCompleteListenerList.isEmpty()) {
                    // A copy, since a listener may unregister itself when it hears its reply.
                    for (DataHandleCompleteListener dataHandleCompleteListener : new ArrayList<>(mDataHandleCompleteListenerList)) {
                        dataHandleCompleteListener.onDataHandleComplete(obj);
                    }
                }
            }
        }
    }
    
    
    public void registerOnDataHandleCompleteListener(DataHandleCompleteListener dataHandleCompleteListener) {
        setListenerInternal(mDataHandleCompleteListenerList, dataHandleCompleteListener);
    }

    public void unRegisterOnDataHandleCompleteListener(DataHandleCompleteListener dataHandleCompleteListener) {
        if (mDataHandleCompleteListenerList != null && mDataHandleCompleteListenerList.contains(dataHandleCompleteListener)) {
            mDataHandleCompleteListenerList.remove(dataHandleCompleteListener);
        }
    }

    public void registerOnStateChangedListener(GatewayStateChangedListener gatewayStateChangedListener) {
        setListenerInternal(mGatewayStateChangedListenerList, gatewayStateChangedListener);
    }

    public void unRegisterOnStateChangedListener(GatewayStateChangedListener gatewayStateChangedListener) {
        if (mGatewayStateChangedListenerList != null && mGatewayStateChangedListenerList.contains(gatewayStateChangedListener)) {
            mGatewayStateChangedListenerList.remove(gatewayStateChangedListener);
        }
    }

    public void registerListenBluetoothState() {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Subscribes mBlueStateBroadcastReceiver to adapter state broadcasts through the Context
        // stored by init.
        mContext.registerReceiver(mBlueStateBroadcastReceiver, filter);
    }

    public void unregisterListenBluetoothState() {
        // Android throws IllegalArgumentException when the receiver is not currently registered,
        // so pair this with an earlier registerListenBluetoothState.
        mContext.unregisterReceiver(mBlueStateBroadcastReceiver);
    }

    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs the gateway, and every callback dispatched from here runs on that thread.
     */
    protected Handler mCommonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DATA_RECEIVE:
                    Bundle dataBundle = msg.getData();
                    byte[] bytes = dataBundle.getByteArray(RAW_DATA);
                    handleData(bytes);
                    break;
                case DEVICE_FOUND:
                    Bundle deviceBundle = msg.getData();
                    BluetoothDevice bluetoothDevice = deviceBundle.getParcelable(DEVICE);
                    int rssi = deviceBundle.getInt(RSSI);
                    byte[] scanRecord = deviceBundle.getByteArray(SCAN_RECORD);
                    if (mDeviceScannedListenerList != null && !mDeviceScannedListenerList.isEmpty()) {
                        // A copy, since a listener may stop its scan (unregister) when it sees its band.
                        for (DeviceScannedListener deviceScannedListener : new ArrayList<>(mDeviceScannedListenerList)) {
                            deviceScannedListener.onDeviceScanned(bluetoothDevice, rssi, scanRecord);
                        }
                    }
                    break;
                case CHANGE_GATEWAY_STATE:
                    Bundle bundle = msg.getData();
                    // The state travels as its ordinal and is rebuilt with values()[ordinal], so
                    // the value written by changeGatewayState must be a valid index into
                    // GatewayState.
                    int ordinal = bundle.getInt(GATEWAY_STATE_ORDINAL);
                    GatewayState gatewayState = GatewayState.values()[ordinal];
                    changeCurrentState(gatewayState);
                    break;
                default:
                    break;
            }
        }
    };

    protected void sendRawData(byte[] value) {
        // Queues the bytes for handleData instead of decoding them on the caller's thread.
        Message dataMsg = Message.obtain();
        Bundle dataBundle = new Bundle();
        dataBundle.putByteArray(RAW_DATA, value);
        dataMsg.what = DATA_RECEIVE;
        dataMsg.setData(dataBundle);
        mCommonHandler.sendMessage(dataMsg);
    }

    protected void changeGatewayState(GatewayState gatewayState) {
        // Defers changeCurrentState to mCommonHandler, so listeners hear the new state only after
        // the message is processed and getCurrentState keeps the old value until then.
        Message stateMsg = Message.obtain();
        Bundle stateBundle = new Bundle();
        stateBundle.putInt(GATEWAY_STATE_ORDINAL, gatewayState.ordinal());
        stateMsg.what = CHANGE_GATEWAY_STATE;
        stateMsg.setData(stateBundle);
        mCommonHandler.sendMessage(stateMsg);
    }

    protected void sendFoundDevice(BluetoothDevice device, int rssi , byte[] scanRecord) {
        // Packs the device, signal strength and raw advertisement so DEVICE_FOUND can hand them to
        // every scan listener on the handler thread.
        Message scanMsg = Message.obtain();
        Bundle scanBundle = new Bundle();
        scanBundle.putParcelable(DEVICE, device);
        scanBundle.putInt(RSSI, rssi);
        scanBundle.putByteArray(SCAN_RECORD, scanRecord);
        scanMsg.what = DEVICE_FOUND;
        scanMsg.setData(scanBundle);
        mCommonHandler.sendMessage(scanMsg);
    }

    BroadcastReceiver mBlueStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The default 0 matches neither STATE_OFF nor STATE_ON, so a missing extra is ignored;
            // transitional states such as STATE_TURNING_ON are ignored too, and this receiver
            // calls changeCurrentState directly instead of going through mCommonHandler.
            final int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            switch (blueState) {
                case BluetoothAdapter.STATE_OFF:
                    changeCurrentState(GatewayState.BLUETOOTH_OFF);
                    break;
                case BluetoothAdapter.STATE_ON:
                    changeCurrentState(GatewayState.BLUETOOTH_ON);
                    break;
            }
        }
    };

    /**
     * register listener if it is not in the list yet.
     */
    private void setListenerInternal(List list, Object obj) {
        // Membership is decided by equals through contains, so a listener already present is not
        // added again; a null list leaves nothing registered.
        if (list != null && !list.contains(obj)) {
            list.add(obj);
        }
    }
}
