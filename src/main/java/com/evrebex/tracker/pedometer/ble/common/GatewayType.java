package com.evrebex.tracker.pedometer.ble.common;

/**
 * 不同网关的类型
 */

public enum GatewayType {
    /**
     *  手机、主板通讯、Dongle通讯
     */
    Phone, BoardCom, BleDongle, ZigbeeDongle;
}
