package com.amap.api.location;

import android.location.Location;

/**
 * Stand-in for the AMap (Gaode) location SDK's fix (served by no registry here): a device fix
 * from Android's LocationManager, as it came.
 */
public class AMapLocation extends Location {
    public AMapLocation(Location location) {
        super(location);
    }
}
