// Stand-in for the Samsung BLE SDK (not served by any registry): a GATT service's called members.
package com.samsung.android.sdk.bt.gatt;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BluetoothGattService {
    private final Map<UUID, BluetoothGattCharacteristic> mCharacteristics = new HashMap<>();

    public BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        return mCharacteristics.get(uuid);
    }
}
