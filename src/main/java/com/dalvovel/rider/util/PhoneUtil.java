/*
 * Tells the phone's brand and opens that brand's auto-start management page. Each brand check
 * compares its names, ignoring case, with Build.BRAND and with Build.MANUFACTURER, so a phone
 * matches when either field equals any of the names. Each go-method starts one fixed explicit
 * component in a new task and returns whether startActivity accepted it.
 */
package com.dalvovel.rider.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * The phone's brand and its auto-start management page.
 */
public class PhoneUtil {
    private static final String TAG = "PhoneUtil";

    public static boolean isVIVO() {
        return isBrand("vivo");
    }

    public static boolean isHuawei() {
        // Two names are accepted here and in isXiaomi, so a phone whose brand or manufacturer
        // holds the second name matches as well.
        return isBrand("huawei", "honor");
    }

    public static boolean isOPPO() {
        return isBrand("oppo");
    }

    public static boolean isXiaomi() {
        return isBrand("xiaomi", "redmi");
    }

    public static boolean isMeizu() {
        return isBrand("meizu");
    }

    public static boolean isLeTV() {
        return isBrand("letv");
    }

    public static boolean isSamsung() {
        return isBrand("samsung");
    }

    public static boolean isSmartisan() {
        return isBrand("smartisan");
    }

    public static boolean goVIVOAutoStartSetting(Context context) {
        // Each go-method only names its component; all the launching and failure handling happen
        // in showPage.
        return showPage(context, "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
    }

    public static boolean goHuaweiAutoStartSetting(Context context) {
        return showPage(context, "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
    }

    public static boolean goOPPOAutoStartSetting(Context context) {
        return showPage(context, "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");
    }

    public static boolean goXiaomiAutoStartSetting(Context context) {
        return showPage(context, "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
    }

    public static boolean goMeizuAutoStartSetting(Context context) {
        return showPage(context, "com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity");
    }

    public static boolean goLetvAutoStartSetting(Context context) {
        return showPage(context, "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity");
    }

    public static boolean goSamsungAutoStartSetting(Context context) {
        return showPage(context, "com.samsung.android.sm_cn", "com.samsung.android.sm.ui.ram.AutoRunActivity");
    }

    public static boolean goSmartisanAutoStartSetting(Context context) {
        return showPage(context, "com.smartisanos.security", "com.smartisanos.security.invokeHistory.InvokeHistoryActivity");
    }

    private static boolean isBrand(String... names) {
        for (String name : names) {
            // Whole-value equality, not containment: "abc" matches "ABC", but a field holding "abc
            // mobile" does not.
            if (name.equalsIgnoreCase(Build.BRAND) || name.equalsIgnoreCase(Build.MANUFACTURER)) {
                return true;
            }
        }
        // No names, or no field equal to any of them, gives false.
        return false;
    }

    /** Opens the page, or returns false when the phone has none. */
    private static boolean showPage(Context context, String packageName, String className) {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, className));
            // NEW_TASK lets a context that is not an activity, such as a service or the
            // application, start the page.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "自启动页面不存在：" + packageName, e);
            return false;
        }
    }
}
