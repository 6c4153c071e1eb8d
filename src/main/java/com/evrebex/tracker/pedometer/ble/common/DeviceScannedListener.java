/*
 * Declares a callback for each scanned BLE device, with its signal strength and raw advertisement
 * record.
 */
package com.evrebex.tracker.pedometer.ble.common;

import android.bluetooth.BluetoothDevice;

/**
 * 显示扫描到的设备相对应的回调接口
 */

public interface DeviceScannedListener {

    void onDeviceScanned(BluetoothDevice device, int rssi, byte[] scanRecord);
}
