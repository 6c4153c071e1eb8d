/*
 * Parses raw device bytes through a chain of handlers. Each subclass tries handleData, and a null
 * result means it cannot parse the bytes, so the same bytes go to the successor set through
 * setDataHandlerSuccessor. The first non-null result is returned, or null once the chain runs out.
 */
package com.evrebex.tracker.pedometer.ble.common;

public abstract class DataHandler {
    private DataHandler mDataHandlerSuccessor;

    // 当前处理器无法解析时，交给后继处理器处理
    public Object getByteDataHandleResult(byte[] bytes) {
        Object result = handleData(bytes);
        // A handler cannot return null as a real result, because null always means "not mine" and
        // falls through to the successor.
        if (result == null) {
            if (getDataHandlerSuccessor() != null) {
                result = getDataHandlerSuccessor().getByteDataHandleResult(bytes);
            } else {
                result = null;
            }
        }
        return result;
    }

    public void setDataHandlerSuccessor(DataHandler dataHandler) {
        mDataHandlerSuccessor = dataHandler;
    }

    public DataHandler getDataHandlerSuccessor() {
        return mDataHandlerSuccessor;
    }

    public abstract Object handleData(byte[] bytes);
}
