package com.evrebex.tracker.pedometer.common;

import com.evrebex.tracker.pedometer.ble.gatewaymodule.GatewayProxy;

import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The application of the tests (robolectric.properties). Robolectric builds a new application for
 * each test in one JVM, so the gateways that earlier tests' applications added to the GatewayProxy
 * singleton are dropped before this one adds its own.
 */
public class TestPedometerApplication extends PedometerApplication {
    @Override
    public void onCreate() {
        ReflectionHelpers.<List<?>>getField(GatewayProxy.getInstance(), "mGatewayList").clear();
        super.onCreate();
    }
}
