/*
 * Reports whether a service with the given class name is among those ActivityManager lists as
 * running, looking at no more than 200 entries.
 */
package com.dalvovel.rider.keep_alive;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import java.util.List;

public class ServiceUtils {

    public static boolean isServiceRunning(Context context, String serviceName) {
        // A null or empty name returns false before ActivityManager is queried.
        if (TextUtils.isEmpty(serviceName)) {
            return false;
        }

        final int MAX_NUM = 200;

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo > infos = manager.getRunningServices(MAX_NUM);
        for (ActivityManager.RunningServiceInfo info : infos) {
            // getClassName gives the fully qualified name, so callers must pass that form, for
            // example LocalForegroundService.class.getName(), for a match.
            if (TextUtils.equals(info.service.getClassName(), serviceName)) {
                return true;
            }
        }
        return false;
    }

}
