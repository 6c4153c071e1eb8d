package com.evrebex.portal.data.cache.data;

/** A resource kept in the cloud. */
public interface CloudData<T> {

    Class<T> getClassType();

    void setData(T data);

    /** Hands the model the id the server gave it. */
    void setId(String id);
}
