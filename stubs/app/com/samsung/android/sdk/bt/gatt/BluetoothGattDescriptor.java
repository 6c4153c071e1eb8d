// Stand-in for the Samsung BLE SDK (not served by any registry): a GATT descriptor's called members.
package com.samsung.android.sdk.bt.gatt;

public class BluetoothGattDescriptor {
    public static final byte[] ENABLE_NOTIFICATION_VALUE = {0x01, 0x00};

    private byte[] mValue;

    public boolean setValue(byte[] value) {
        mValue = value;
        return true;
    }
}
