/*
 * Retrofit calls intercept for every request built with this interceptor. The three lists are held
 * by reference, not copied, so later changes to them apply to the requests that follow.
 */
package com.evrebex.portal.data;

import java.util.List;

import org.apache.http.NameValuePair;

import retrofit.RequestInterceptor;

/**
 * Adds the given path parameters, headers and query parameters to every request; a null list adds
 * nothing.
 */
public class BaseDataInterceptor implements RequestInterceptor {
    private final List<NameValuePair> mPathParams;
    private final List<NameValuePair> mHeaders;
    private final List<NameValuePair> mQueryParams;

    public BaseDataInterceptor(List<NameValuePair> pathParams, List<NameValuePair> headers, List<NameValuePair> queryParams) {
        mPathParams = pathParams;
        mHeaders = headers;
        mQueryParams = queryParams;
    }

    @Override
    public void intercept(RequestFacade request) {
        if (mPathParams != null) {
            for (NameValuePair pair : mPathParams) {
                request.addPathParam(pair.getName(), pair.getValue());
            }
        }
        if (mHeaders != null) {
            for (NameValuePair pair : mHeaders) {
                // Headers whose value is null are skipped, while path and query parameters are
                // passed on whatever their value.
                if (pair.getValue() != null) {
                    request.addHeader(pair.getName(), pair.getValue());
                }
            }
        }
        if (mQueryParams != null) {
            for (NameValuePair pair : mQueryParams) {
                request.addQueryParam(pair.getName(), pair.getValue());
            }
        }
    }
}
