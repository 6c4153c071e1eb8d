package com.evrebex.portal;

import android.webkit.JavascriptInterface;

/**
 * What the portal's pages may call on Android, as $top.
 */
public class PortalInterface {
    private final PortalActivity mActivity;

    public PortalInterface(PortalActivity activity) {
        mActivity = activity;
    }

    /** Opens another page of assets/www, e.g. $top.loadPage('index.html'). */
    @JavascriptInterface
    public void loadPage(String page) {
        mActivity.loadPage(page);
    }
}
