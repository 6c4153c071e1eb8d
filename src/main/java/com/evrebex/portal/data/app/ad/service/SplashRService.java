package com.evrebex.portal.data.app.ad.service;

import com.evrebex.portal.data.app.RetrofitCallback;
import com.evrebex.portal.data.app.ad.domain.Splash;

import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Query;

public interface SplashRService {

    /**
     * The splash for a device and screen size; the body is the splash the app has now.
     */
    @POST("/portal/api/ad/splash.json")
    void getSplash(@Query("deviceName") String deviceName, @Query("appkey") String appkey, @Query("width") int width,
                   @Query("height") int height, @Body Splash splash, RetrofitCallback<Splash> callback);
}
