// Stand-in for the Samsung BLE SDK (not served by any registry): the GATT profile proxy's called members.
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import java.util.List;
import java.util.UUID;

/**
 * The SDK's GATT profile proxy, handed out only by BluetoothGattAdapter.getProfileProxy.
 */
public abstract class BluetoothGatt implements BluetoothProfile {
    public abstract boolean registerApp(BluetoothGattCallback callback);

    public abstract void unregisterApp();

    public abstract boolean startScan();

    public abstract void stopScan();

    public abstract boolean connect(BluetoothDevice device, boolean autoConnect);

    public abstract void cancelConnection(BluetoothDevice device);

    public abstract boolean discoverServices(BluetoothDevice device);

    public abstract List<BluetoothGattService> getServices(BluetoothDevice device);

    public abstract BluetoothGattService getService(BluetoothDevice device, UUID uuid);

    public abstract boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable);

    public abstract boolean readCharacteristic(BluetoothGattCharacteristic characteristic);

    public abstract boolean writeCharacteristic(BluetoothGattCharacteristic characteristic);

    public abstract boolean writeDescriptor(BluetoothGattDescriptor descriptor);
}
