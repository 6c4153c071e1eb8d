/*
 * Declares one callback that receives the parsed data as an untyped Object.
 */
package com.evrebex.tracker.pedometer.ble.common;

/**
 * 数据解析完成后，数据的回调接口
 */

public interface DataHandleCompleteListener {

    void onDataHandleComplete(Object data);
}
