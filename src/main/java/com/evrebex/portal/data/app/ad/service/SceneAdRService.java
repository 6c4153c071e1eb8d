package com.evrebex.portal.data.app.ad.service;

import com.evrebex.portal.data.app.RetrofitCallback;
import com.evrebex.portal.data.app.ad.domain.SceneAds;

import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Query;

public interface SceneAdRService {

    /**
     * The scene ads newer than version; the body is the scene ads the app has now.
     */
    @POST("/portal/api/ad/scenes.json")
    void getSceneAds(@Query("deviceName") String deviceName, @Query("appkey") String appkey, @Query("version") Long version,
                     @Body SceneAds sceneAds, RetrofitCallback<SceneAds> callback);
}
