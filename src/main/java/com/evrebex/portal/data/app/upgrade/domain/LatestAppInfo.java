package com.evrebex.portal.data.app.upgrade.domain;

import com.evrebex.portal.data.BaseData;

/**
 * The newest version of an app: where its APK is, its version code and name, and its notes.
 * Status 404 means there is none newer than the one asked about.
 */
public class LatestAppInfo extends BaseData {
    private String url;
    private int version;
    private String versionName;
    private String versionInfo;

    public String getUrl() {
        return url;
    }

    public int getVersion() {
        return version;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getVersionInfo() {
        return versionInfo;
    }
}
