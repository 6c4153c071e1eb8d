/*
 * Requests splash ad data through a Retrofit proxy of SplashRService, built once in the
 * constructor for the given address. The adapter keeps Retrofit's default converter and client and
 * logs through RetrofitLog at Log's level. getSplash only passes its arguments and the callback on
 * to the proxy.
 */
package com.evrebex.portal.data.app.ad.service;

import com.evrebex.portal.Log;
import com.evrebex.portal.data.app.RetrofitCallback;
import com.evrebex.portal.data.app.ad.domain.Splash;
import com.evrebex.portal.data.utils.RetrofitLog;

import retrofit.RestAdapter;

public class SplashService {
    private final SplashRService mSplashRService;

    public SplashService(String address) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setLog(RetrofitLog.getInstance())
                .setLogLevel(Log.getLogLevel())
                .setServer(address)
                .build();
        mSplashRService = restAdapter.create(SplashRService.class);
    }

    public void getSplash(String appkey, int resolutionWidth, int resolutionHeight, String deviceName, Splash splash, RetrofitCallback retrofitCallback) {
        // deviceName moves to the first argument, followed by appkey, then width before height.
        mSplashRService.getSplash(deviceName, appkey, resolutionWidth, resolutionHeight, splash, retrofitCallback);
    }
}
