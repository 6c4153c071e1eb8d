/*
 * Supplies the UUIDs of the service and characteristics a BLE connection uses: the service, client
 * characteristic config, receive and write.
 */
package com.evrebex.tracker.pedometer.ble.common;

import java.util.UUID;

public interface ConnectionConfig {

    UUID getServiceUUID();

    UUID getClientCharacteristicConfig();

    UUID getReceiveCharUUID();

    UUID getWriteUUID();
}
