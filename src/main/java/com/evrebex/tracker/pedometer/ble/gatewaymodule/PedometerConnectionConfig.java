/*
 * Supplies the fixed UUIDs that a gateway uses to find the peripheral's GATT service, its write
 * and receive characteristics and the notification descriptor, through one shared instance from
 * getInstance.
 */
package com.evrebex.tracker.pedometer.ble.gatewaymodule;

import com.evrebex.tracker.pedometer.ble.common.ConnectionConfig;

import java.util.UUID;

public class PedometerConnectionConfig implements ConnectionConfig {
    private static  PedometerConnectionConfig sConfig = new PedometerConnectionConfig();

    public static PedometerConnectionConfig getInstance(){
        return sConfig;
    }

    /**
     * Each value is a 16-bit short UUID expanded on the Bluetooth Base UUID, and a new UUID object
     * is built on every call.
     */
    @Override
    public UUID getWriteUUID() {
        return UUID.fromString("0000FFF6-0000-1000-8000-00805F9B34FB");
    }

    @Override
    public UUID getServiceUUID() {
        return UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
    }

    @Override
    public UUID getReceiveCharUUID() {
        return UUID.fromString("0000FFF7-0000-1000-8000-00805F9B34FB");
    }

    @Override
    public UUID getClientCharacteristicConfig() {
        // 0x2902 is the standard Client Characteristic Configuration descriptor, which the
        // gateways write to turn notifications on or off.
        return UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    }
}
