package com.evrebex.portal.data.app.ad.domain;

import com.evrebex.portal.data.BaseData;

/** The splash ad of an app, as the ad server answers it. */
public class Splash extends BaseData {
}
