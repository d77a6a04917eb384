package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * Stand-in for the uni-app runtime's native module base class (served by no registry here).
 * The host sets mUniSDKInstance when it loads the module.
 */
public class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
