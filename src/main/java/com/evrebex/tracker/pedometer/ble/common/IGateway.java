/*
 * Declares gateway operations: scanning with a listener for found devices, connecting a device
 * under a ConnectionConfig, writing raw bytes, disconnecting and closing.
 */
package com.evrebex.tracker.pedometer.ble.common;

import android.bluetooth.BluetoothDevice;

/**
 * 网关接口，约定了对网关操作的抽象接口
 */

public interface IGateway {

    void startScan(DeviceScannedListener listener);

    void stopScan(DeviceScannedListener listener);

    void connect(BluetoothDevice device, ConnectionConfig config);

    void writeDateToDevice(byte[] data);

    void disconnect();

    void close();
}
