/*
 * Declares a callback naming which gateway type entered which gateway state.
 */
package com.evrebex.tracker.pedometer.ble.common;

/**
 * 显示网关状态相对应的回调接口
 */

public interface GatewayStateChangedListener {

    void onStateChanged(GatewayType type, GatewayState state);
}
