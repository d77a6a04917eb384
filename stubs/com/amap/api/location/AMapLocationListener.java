package com.amap.api.location;

/**
 * Stand-in for the AMap (Gaode) location SDK's listener (served by no registry here).
 */
public interface AMapLocationListener {
    void onLocationChanged(AMapLocation aMapLocation);
}
