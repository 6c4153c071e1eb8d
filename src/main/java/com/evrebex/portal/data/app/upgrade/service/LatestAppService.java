/*
 * Creates a Retrofit adapter for the given server address using the factory's debug default
 * config, and forwards upgrade checks to the generated LatestAppRService. The callback then gets
 * the answer sorted by RetrofitCallback into success or error.
 */
package com.evrebex.portal.data.app.upgrade.service;

import com.evrebex.portal.data.RestAdapterFactory;
import com.evrebex.portal.data.app.RetrofitCallback;
import com.evrebex.portal.data.app.upgrade.domain.LatestAppInfo;

import retrofit.RestAdapter;

public class LatestAppService {

    private final LatestAppRService mService;

    public LatestAppService(String address) {
        RestAdapter adapter = RestAdapterFactory.createRestAdapter(address, RestAdapterFactory.RestAdapterConfig.DEBUG_DEFAULT);
        mService = adapter.create(LatestAppRService.class);
    }

    public void getLatestAppInfo(String appKey, int versionCode, String deviceName, RetrofitCallback<LatestAppInfo> callback) {
        mService.getLatestAppInfo(appKey, versionCode, deviceName, callback);
    }
}
