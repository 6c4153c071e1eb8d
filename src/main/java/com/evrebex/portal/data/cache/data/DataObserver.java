package com.evrebex.portal.data.cache.data;

import com.evrebex.portal.data.cache.Exception.CloudDataException;

import java.util.List;

/** Told, on the main thread, of the answers to the requests for one kind of cloud data. */
public interface DataObserver<T extends CloudData> {

    /** @param data never null: empty when the server has none (status 404) */
    void onGet(int status, List<T> data);

    void onPost(int status, T data);

    void onDelete(int status);

    void onPatch(int status);

    void onException(CloudDataException e);
}
