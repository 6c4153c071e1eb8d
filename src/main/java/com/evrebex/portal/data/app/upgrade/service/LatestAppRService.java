package com.evrebex.portal.data.app.upgrade.service;

import com.evrebex.portal.data.app.RetrofitCallback;
import com.evrebex.portal.data.app.upgrade.domain.LatestAppInfo;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public interface LatestAppRService {

    /**
     * The newest version of the app for the device, if it is newer than versionCode (else 404).
     */
    @GET("/portal/api/app/upgrade/{appKey}.json")
    void getLatestAppInfo(@Path("appKey") String appKey, @Query("versionCode") int versionCode,
                          @Query("deviceName") String deviceName, RetrofitCallback<LatestAppInfo> callback);
}
