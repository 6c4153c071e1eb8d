package com.evrebex.android.NetWork;

import com.evrebex.android.Utils.Log;
import com.evrebex.portal.data.BaseData;
import com.evrebex.portal.data.app.RetrofitCallback;

/**
 * A callback for the SDK's network calls that logs errors and exceptions; subclasses that
 * override them call super to keep the log.
 */
public abstract class BaseNetWorkCallback<T> extends RetrofitCallback<T> {

    @Override
    public void error(T data) {
        Log.e("Network error: " + (data instanceof BaseData ? ((BaseData) data).getStatus() : data));
    }

    @Override
    public void exception(String exceptionMessage) {
        Log.e("Network exception: " + exceptionMessage);
    }
}
