// Stand-in for the Samsung BLE SDK (not served by any registry): there is no Samsung GATT stack on this host.
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothProfile;
import android.content.Context;

public class BluetoothGattAdapter {
    /**
     * No Samsung GATT service runs here, so no proxy is ever handed to the listener.
     */
    public static boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener, int profile) {
        return false;
    }

    public static void closeProfileProxy(int profile, BluetoothProfile proxy) {
    }
}
