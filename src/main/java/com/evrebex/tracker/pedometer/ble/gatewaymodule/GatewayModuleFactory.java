/*
 * Builds the Gateway for a requested type, choosing a BLE implementation from the running Android
 * version; one eagerly created instance is shared through getInstance.
 */
package com.evrebex.tracker.pedometer.ble.gatewaymodule;

import android.content.Context;
import android.os.Build;

import com.evrebex.tracker.pedometer.ble.common.GatewayType;

public class GatewayModuleFactory {
    private static GatewayModuleFactory sModuleFactory = new GatewayModuleFactory();

    public static GatewayModuleFactory getInstance() {
        return sModuleFactory;
    }

    private GatewayModuleFactory() {}

    /**
     * new gateway by gateway type.
     */
    public Gateway getGateWay(Context context, GatewayType gatewayType) {
        // Only GatewayType.Phone produces a gateway; any other type returns null.
        Gateway gateWay = null;
        switch (gatewayType) {
        case Phone:
            gateWay = producePhoneGateWay(context);
            break;
        default:
            break;
        }

        return gateWay;
    }

    /**
     * Determine the use degree of the type of Google Gateway or Samsung Gateway
     * according to the system version.
     */
    private Gateway producePhoneGateWay(Context context) {
        Gateway gateway = null;
        // The checks run in order, so on API 18 or higher the standard gateway always wins; on API
        // 17 the Samsung gateway is used only if its GATT class loads, and below that, or on 17
        // without the class, the result is null. Each returned gateway has already been given the
        // context through init.
        if (isGoogleBleSupported()) {
            gateway = new GoogleBleGateway();
            gateway.init(context);
        } else if (isSamsungBleSupported()) {
            gateway = new SamsungBleGateway();
            gateway.init(context);
        }
        return gateway;
    }

    private boolean isGoogleBleSupported() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    private boolean isSamsungBleSupported() {
        boolean isSamsungBleSupported = false;
        try {
            if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // A missing class throws ClassNotFoundException, which is caught and printed,
                // leaving the flag false.
                Class clazz = Class.forName("com.samsung.android.sdk.bt.gatt.BluetoothGatt");
                if (clazz != null) {
                    isSamsungBleSupported = true;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return isSamsungBleSupported;
    }
}
