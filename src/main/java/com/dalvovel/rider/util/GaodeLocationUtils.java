/*
 * Keeps at most one location client per process in a static field. startLocation stops and drops
 * any earlier client, applies AMapKey, which must be set first, and starts a new client delivering
 * to the given listener.
 */
package com.dalvovel.rider.util;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;

/**
 * 高德定位: one continuous location client for this process.
 */
public class GaodeLocationUtils {
    /** Saved by beginKeepAliveService, loaded by the services. */
    public static String AMapKey;
    /** The latest fix, written by the services' listeners. */
    public static AMapLocation currentLocation;

    private static AMapLocationClient locationClient;

    public static void startLocation(Context context, AMapLocationListener listener) {
        stopLocation();
        AMapLocationClient.setApiKey(AMapKey);
        // The application context is used, so the client holds no service or activity that may be
        // destroyed before it.
        locationClient = new AMapLocationClient(context.getApplicationContext());
        locationClient.setLocationListener(listener);
        locationClient.startLocation();
    }

    public static void stopLocation() {
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient = null;
        }
    }
}
