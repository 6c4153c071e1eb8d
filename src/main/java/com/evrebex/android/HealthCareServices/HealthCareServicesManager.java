/*
 * Builds the health-care service client from the manifest's server address and app key plus the
 * stored access token, which may be null when nobody is signed in.
 */
package com.evrebex.android.HealthCareServices;

import android.content.Context;

import com.evrebex.android.Authentication.AuthenticationHelper;
import com.evrebex.android.Utils.ManifestMetadata;
import com.evrebex.portal.data.app.service.retrofitService.HealthCareService;

public class HealthCareServicesManager extends HealthCareService {
  public HealthCareServicesManager(Context context) {
    super(ManifestMetadata.getServerIp(context), ManifestMetadata.getAppKey(context),
        AuthenticationHelper.getInstance(context).getAccessToken());
  }
}
