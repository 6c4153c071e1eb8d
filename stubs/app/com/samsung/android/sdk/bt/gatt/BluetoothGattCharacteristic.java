// Stand-in for the Samsung BLE SDK (not served by any registry): a GATT characteristic's called members.
package com.samsung.android.sdk.bt.gatt;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BluetoothGattCharacteristic {
    private final Map<UUID, BluetoothGattDescriptor> mDescriptors = new HashMap<>();
    private int mPermissions;
    private byte[] mValue;

    public BluetoothGattDescriptor getDescriptor(UUID uuid) {
        return mDescriptors.get(uuid);
    }

    public int getPermissions() {
        return mPermissions;
    }

    public byte[] getValue() {
        return mValue;
    }

    public boolean setValue(byte[] value) {
        mValue = value;
        return true;
    }
}
