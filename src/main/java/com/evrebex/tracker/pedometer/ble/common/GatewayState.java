/*
 * Lists the bluetooth, scan and connection states a gateway reports to listeners.
 */
package com.evrebex.tracker.pedometer.ble.common;

public enum GatewayState {
    BLUETOOTH_ON,
    BLUETOOTH_OFF,
    SCANNING,
    SCAN_STOP,
    CONNECTING,
    CONNECTED,
    DISCONNECT;
}
