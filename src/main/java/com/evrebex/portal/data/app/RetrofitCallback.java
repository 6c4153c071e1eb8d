package com.evrebex.portal.data.app;

import com.evrebex.portal.data.BaseData;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A Retrofit callback that sorts answers by the status in their body: 0 or 200 goes to
 * success, any other to error. A failed request whose body can be read goes to error too, with
 * the HTTP status when the body gives none; one with no readable answer goes to exception.
 */
public abstract class RetrofitCallback<T> implements Callback<T> {

    public abstract void success(T data);

    public void error(T data) {
    }

    public void exception(String exceptionMessage) {
    }

    @Override
    public void success(T data, Response response) {
        int status = data instanceof BaseData ? ((BaseData) data).getStatus() : 0;
        if (status == 0 || status == 200) {
            success(data);
        } else {
            error(data);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void failure(RetrofitError retrofitError) {
        Object data = null;
        if (retrofitError.getResponse() != null) {
            try {
                data = retrofitError.getBody();
            } catch (RuntimeException e) {
                data = null;
            }
        }
        if (data == null) {
            exception(retrofitError.getMessage());
            return;
        }
        if (data instanceof BaseData && ((BaseData) data).getStatus() == 0) {
            ((BaseData) data).setStatus(retrofitError.getResponse().getStatus());
        }
        error((T) data);
    }
}
