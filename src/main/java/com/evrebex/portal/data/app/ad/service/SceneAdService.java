/*
 * Sends scene ad requests through a Retrofit proxy of SceneAdRService, built once per instance for
 * the given address. The adapter uses Retrofit's default converter and client rather than
 * RestAdapterFactory, and logs through RetrofitLog at Log's level.
 */
package com.evrebex.portal.data.app.ad.service;

import com.evrebex.portal.Log;
import com.evrebex.portal.data.app.RetrofitCallback;
import com.evrebex.portal.data.app.ad.domain.SceneAds;
import com.evrebex.portal.data.utils.RetrofitLog;

import retrofit.RestAdapter;

public class SceneAdService {

    private final SceneAdRService mSceneAdRService;

    public SceneAdService(String address) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setServer(address)
                .setLog(RetrofitLog.getInstance())
                .setLogLevel(Log.getLogLevel())
                .build();
        mSceneAdRService = restAdapter.create(SceneAdRService.class);
    }

    public void getSceneAds(String appkey, Long version, String deviceName, SceneAds sceneAds, RetrofitCallback retrofitCallback) {
        // Forwards the values unchanged, but moves deviceName to the first argument ahead of
        // appkey and version.
        mSceneAdRService.getSceneAds(deviceName, appkey, version, sceneAds, retrofitCallback);
    }
}
