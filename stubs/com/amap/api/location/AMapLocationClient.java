package com.amap.api.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Stand-in for the AMap (Gaode) location SDK's client (served by no registry here). The device
 * does the locating: each GPS fix from Android's LocationManager is handed on as an AMapLocation.
 */
public class AMapLocationClient {
    private static String apiKey;
    private final LocationManager locationManager;
    private AMapLocationListener listener;
    private final LocationListener deviceListener = location -> {
        if (listener != null) {
            listener.onLocationChanged(new AMapLocation(location));
        }
    };

    public AMapLocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static void setApiKey(String key) {
        apiKey = key;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, deviceListener, Looper.getMainLooper());
    }

    public void stopLocation() {
        locationManager.removeUpdates(deviceListener);
    }
}
