package com.evrebex.android.Data;

import android.content.Context;

import com.evrebex.android.Authentication.AuthenticationHelper;
import com.evrebex.android.Utils.ManifestMetadata;
import com.evrebex.portal.data.cache.CloudDataManager;

/** The app's CloudDataManager: the manifest's app key and server, and the stored access token. */
public class DataManager extends CloudDataManager {

    public DataManager(Context context) {
        super(ManifestMetadata.getAppKey(context), ManifestMetadata.getServerIp(context));
        setHasAuthentication(true);
        setAccessToken(AuthenticationHelper.getInstance(context).getAccessToken());
    }
}
