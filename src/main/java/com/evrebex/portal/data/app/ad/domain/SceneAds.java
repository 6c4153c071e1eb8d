package com.evrebex.portal.data.app.ad.domain;

import com.evrebex.portal.data.BaseData;

/** The scene ads of an app, as the ad server answers them. */
public class SceneAds extends BaseData {
}
