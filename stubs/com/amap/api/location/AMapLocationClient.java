package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Stand-in for the AMap (Gaode) location SDK's client (served by no registry here). The device
 * does the locating: each GPS fix from Android's LocationManager is handed on as an AMapLocation,
 * and GPS switched off as a failed one.
 */
public class AMapLocationClient {
    /** The code of a failed fix when the device's GPS is switched off. */
    static final int ERROR_GPS_OFF = 1;
    private static String apiKey;
    private final LocationManager locationManager;
    private AMapLocationListener listener;
    private final LocationListener deviceListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(new AMapLocation(location));
        }

        @Override
        public void onProviderDisabled(String provider) {
            deliver(new AMapLocation(provider, ERROR_GPS_OFF));
        }
    };

    public AMapLocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static void setApiKey(String key) {
        // The key is stored but never read here, unlike the AMap SDK, which sends it to
        // authenticate its location service.
        apiKey = key;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        // Only the GPS provider is asked, every 2000 ms; the AMap client in its default mode also
        // locates through the network.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, deviceListener, Looper.getMainLooper());
    }

    public void stopLocation() {
        locationManager.removeUpdates(deviceListener);
    }

    private void deliver(AMapLocation location) {
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }
}
