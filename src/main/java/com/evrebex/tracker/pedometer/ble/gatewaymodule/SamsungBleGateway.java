/*
 * Implements the gateway over the Samsung BLE SDK, where every step waits on an asynchronous
 * chain. startScan asks for a GATT profile proxy; onServiceConnected stores it and registers
 * gattCallback, and onAppRegistered starts scanning. Scanning runs in cycles on mHandler: each one
 * starts a scan, posts a delayed stop and queues a SCAN_TASK restart. connect stops the cycle and
 * asks the proxy to connect, then the callback discovers services under a CONNECTION_CHECK
 * watchdog, keeps the receive and write characteristics and reports CONNECTED. mBluetoothGatt,
 * which all these paths share, stays null until the proxy arrives.
 */
package com.evrebex.tracker.pedometer.ble.gatewaymodule;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.evrebex.tracker.pedometer.ble.common.ConnectionConfig;
import com.evrebex.tracker.pedometer.ble.common.DeviceScannedListener;
import com.evrebex.tracker.pedometer.ble.common.GatewayState;
import com.evrebex.tracker.pedometer.ble.common.GatewayType;
import com.evrebex.tracker.pedometer.common.LogUtils;
import com.samsung.android.sdk.bt.gatt.BluetoothGatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGattAdapter;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCallback;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;
import com.samsung.android.sdk.bt.gatt.BluetoothGattService;

public class SamsungBleGateway extends Gateway {

	private static final String TAG = LogUtils.makeLogTag(SamsungBleGateway.class);
	private static final String PREFIX = "cvte ble sansumg gateway: ";

	private BluetoothGatt mBluetoothGatt;
	private BluetoothDevice mBluetoothDevice = null;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGattCharacteristic mReceiveCharacteristic;
	private BluetoothGattCharacteristic mWriteCharacteristic;

	/**
	 * One handler carries the watchdog, the scan restarts and the delayed stop runnables, so
	 * removeCallbacksAndMessages(null) clears all of them at once.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// connection timeout
			case CONNECTION_CHECK:
				if(mGateWayState != GatewayState.CONNECTED){
					LogUtils.LOGD(TAG, PREFIX + "connected time out!!! disconnect.");
					disconnect();
					changeGatewayState(GatewayState.DISCONNECT);
				}
				break;
			// restart the scan cycle
			case SCAN_TASK:
				// Each restart starts a cycle that queues the next one, so scanning repeats until
				// scanLeDevice(false) or close() empties the queue.
				scanLeDevice(true);
				break;
			}
		}
	};

	/**
	 * Returns true only when a proxy exists, the local enable succeeds, the descriptor is found
	 * and its write is started; any missing step gives false.
	 */
	private boolean enableNotification(boolean enable,BluetoothGattCharacteristic bluetoothGattCharacteristic)
	{		
		boolean isEnableNotification = false;
		if(mBluetoothGatt!=null)
		{
			if(mBluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic,enable))
			{
				BluetoothGattDescriptor clientConfig = bluetoothGattCharacteristic.getDescriptor(mConnectionConfig.getClientCharacteristicConfig());
				if(clientConfig != null)
				{
					if(enable)
					{
						clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					}
					else
					{
						clientConfig.setValue(new byte[]{0x00, 0x00});
					}
					isEnableNotification =  mBluetoothGatt.writeDescriptor(clientConfig);
				}
			}
		}
		return isEnableNotification;
	}
	private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onAppRegistered(int status) {
			super.onAppRegistered(status);
			LogUtils.LOGD(TAG, PREFIX + "onAppRegistered");
			scanLeDevice(true);
		}

		@Override
		public void onScanResult(BluetoothDevice bluetoothDevice, int rssi,
				byte[] scanRecord) {
			super.onScanResult(bluetoothDevice, rssi, scanRecord);
			sendFoundDevice(bluetoothDevice, rssi, scanRecord);
			LogUtils.LOGD(
					TAG,
					PREFIX + "scanned device: name: "
							+ bluetoothDevice.getName() + " address: "
							+ bluetoothDevice.getAddress());
		}

		@Override
		public void onConnectionStateChange(BluetoothDevice bluetoothDevice,
				int status, int newState) {
			super.onConnectionStateChange(bluetoothDevice, status, newState);
			LogUtils.LOGD(TAG, PREFIX + "onConnectionStateChange:" + status);
			// Both branches need the proxy; a connection starts discovery and arms the watchdog
			// that onServicesDiscovered cancels.
			if (newState == BluetoothProfile.STATE_CONNECTED && mBluetoothGatt != null) {
				mBluetoothGatt.discoverServices(bluetoothDevice);
				mHandler.sendEmptyMessageDelayed(CONNECTION_CHECK, CONNECTION_CHECK_TIME);
			}
			if (newState == BluetoothProfile.STATE_DISCONNECTED && mBluetoothGatt != null) {
				mBluetoothGatt.cancelConnection(bluetoothDevice);
				// Clearing the characteristics makes writeDateToDevice refuse to write until
				// discovery runs again.
				mWriteCharacteristic = null;
				mReceiveCharacteristic = null;
				LogUtils.LOGD(TAG, PREFIX + "Disconnect GATT server.");
				mHandler.removeMessages(CONNECTION_CHECK);
				changeGatewayState(GatewayState.DISCONNECT);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothDevice device, int status) {
			LogUtils.LOGD(
					TAG,
					PREFIX + "onServicesDiscovered:" + mBluetoothGatt.getServices(device).size());
			// Status 0 is GATT success; if the service is missing, nothing happens here and the
			// watchdog ends the attempt.
			if (status == 0) {
				BluetoothGattService gattService = mBluetoothGatt.getService(device, mConnectionConfig.getServiceUUID());
				if (gattService != null) {
					mReceiveCharacteristic = gattService.getCharacteristic(mConnectionConfig.getReceiveCharUUID());
					enableNotification(true,mReceiveCharacteristic);
					// A single read after enabling notifications delivers the current value
					// through onCharacteristicRead as well as later changes.
					mBluetoothGatt.readCharacteristic(mReceiveCharacteristic);
					LogUtils.LOGD(
							TAG,
							PREFIX + "enable receive permissions:" + mReceiveCharacteristic.getPermissions());

					mWriteCharacteristic = gattService.getCharacteristic(mConnectionConfig.getWriteUUID());
					LogUtils.LOGD(
							TAG,
							PREFIX + "enable write permissions:" + mReceiveCharacteristic.getPermissions());
					mHandler.removeMessages(CONNECTION_CHECK);
					changeGatewayState(GatewayState.CONNECTED);
				}
			} else {
				LogUtils.LOGD(TAG, PREFIX + "onServicesDiscovered received fail: " + status);
				changeGatewayState(GatewayState.DISCONNECT);
			}
			super.onServicesDiscovered(device, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
			super.onCharacteristicChanged(bluetoothGattCharacteristic);
			sendRawData(bluetoothGattCharacteristic.getValue());
		}

		@Override
		public void onCharacteristicRead(BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
			super.onCharacteristicRead(bluetoothGattCharacteristic, status);
			if (status == 0) {
				sendRawData(bluetoothGattCharacteristic.getValue());
				LogUtils.LOGD(TAG, PREFIX + "onCharacteristicRead: success");
			}
		}

	};
	/**
	 * Only a GATT profile proxy is kept; when the service goes away the app is unregistered, but
	 * the reference stays.
	 */
	private BluetoothProfile.ServiceListener mProfileServiceListener = new BluetoothProfile.ServiceListener() {

		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			LogUtils.LOGD(TAG, PREFIX + "onServiceConnected");
			if (profile == BluetoothProfile.GATT) {
				mBluetoothGatt = (BluetoothGatt) proxy;
				mBluetoothGatt.registerApp(gattCallback);
			}
		}

		@Override
		public void onServiceDisconnected(int profile) {
			LogUtils.LOGD(TAG, PREFIX + "onServiceDisconnected");
			if (mBluetoothGatt != null) {
				mBluetoothGatt.unregisterApp();
			}

		}
	};

	@Override
	public void startScan(DeviceScannedListener deviceScannedListener) {
		super.startScan(deviceScannedListener);
		// The result only says whether the request was accepted; the proxy itself arrives later in
		// onServiceConnected.
		boolean isGetProfile = BluetoothGattAdapter.getProfileProxy(mContext, mProfileServiceListener,  BluetoothProfile.GATT);
		LogUtils.LOGD(TAG, PREFIX + "samsung ble api get profile: " + isGetProfile);
		// SCANNING is reported at once, before the proxy and registration have actually started a
		// scan.
		changeGatewayState(GatewayState.SCANNING);
	}

	/**
	 * Does nothing until a proxy exists. Starting schedules the stop first, then scans, then
	 * queues the restart, so each cycle scans for the stop period and waits for the next
	 * SCAN_TASK.
	 */
	private void scanLeDevice(boolean enable) {
		if (mBluetoothGatt != null) {
			if (enable) {
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// The proxy is read when the runnable runs, not when it is posted.
						mBluetoothGatt.stopScan();
					}
				}, FOR_GET_BROADCAST_SCAN_STOP_PERIOD);
				mBluetoothGatt.startScan();
				mHandler.sendEmptyMessageDelayed(SCAN_TASK, TASK_SCHEDULE_PERIOD);
			} else {
				mBluetoothGatt.stopScan();
				// This also removes a pending CONNECTION_CHECK along with the scan messages.
				mHandler.removeCallbacksAndMessages(null);

			}
		}

	}

	@Override
	public void stopScan(DeviceScannedListener deviceScannedListener) {
		super.stopScan(deviceScannedListener);
		scanLeDevice(false);
		changeGatewayState(GatewayState.SCAN_STOP);
	}

	@Override
	public void connect(BluetoothDevice bluetoothDevice,ConnectionConfig connectionConfig) {
		super.connect(bluetoothDevice,connectionConfig);
		mBluetoothDevice = bluetoothDevice;
		// mBluetoothGatt is set only once startScan's profile proxy has connected, so connect()
		// must follow a scan. The whole scan cycle stops, queued restart included.
		scanLeDevice(false);
		mBluetoothGatt.connect(mBluetoothDevice, true);
		changeGatewayState(GatewayState.CONNECTING);
	}

	@Override
	public void writeDateToDevice(byte[] data) {
		// The write is gated only on discovery having set the write characteristic; the logged
		// success is setValue's result, not whether the write started.
		if (mWriteCharacteristic != null) {

			boolean success = mWriteCharacteristic.setValue(data);
			mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
			LogUtils.LOGD(TAG, PREFIX + "success write:" + success);
		} else {
			LogUtils.LOGD(TAG, PREFIX + "write date error.");
		}
	}

	@Override
	public void close() {
		if (mBluetoothGatt != null) {
			// The proxy is closed but the reference is kept, so later calls still see it as set.
			BluetoothGattAdapter.closeProfileProxy(BluetoothProfile.GATT,mBluetoothGatt);
		}
		// A queued scan restart or connection timeout would otherwise still use the closed proxy.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public GatewayState getCurrentState() {
		return mGateWayState;
	}

	@Override
	public void disconnect() {
		// Needs both an earlier connect() and a proxy; otherwise it only logs.
		if (mBluetoothDevice != null && mBluetoothGatt != null) {
			mBluetoothGatt.cancelConnection(mBluetoothDevice);
			changeGatewayState(GatewayState.DISCONNECT);
		} else {
			LogUtils.LOGD(TAG, PREFIX + "BluetoothAdapter not initialized");
		}
	}

	@Override
	public void init(Context context) {
		super.init(context);
		// The adapter is looked up once, so a later init call skips the Bluetooth on/off report
		// entirely.
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter == null) {
				LogUtils.LOGD(TAG, PREFIX + "Unable to obtain a BluetoothAdapter.");
			} else {
				if (!mBluetoothAdapter.isEnabled()) {
					LogUtils.LOGD(TAG, PREFIX + "bluetooth no open!!!");
					changeGatewayState(GatewayState.BLUETOOTH_OFF);
				} else {
					changeGatewayState(GatewayState.BLUETOOTH_ON);
				}
			}
		}
	}

	@Override
	public GatewayType getType() {
		return GatewayType.Phone;
	}
}
