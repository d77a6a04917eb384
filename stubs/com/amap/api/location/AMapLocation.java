package com.amap.api.location;

import android.location.Location;

/**
 * Stand-in for the AMap (Gaode) location SDK's fix (served by no registry here): a device fix
 * from Android's LocationManager, as it came, or a failed fix with no position.
 */
public class AMapLocation extends Location {
    private final int errorCode;

    public AMapLocation(Location location) {
        super(location);
        errorCode = 0;
    }

    AMapLocation(String provider, int errorCode) {
        super(provider);
        this.errorCode = errorCode;
    }

    /** 0 for a fix; any other code says why locating failed. */
    public int getErrorCode() {
        return errorCode;
    }
}
