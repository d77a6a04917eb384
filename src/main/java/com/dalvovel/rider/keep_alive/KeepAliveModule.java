/*
 * Exposes methods that uni-app JavaScript can call to keep a background location service running
 * and to check or open the related system settings. beginKeepAliveService stores the token, URLs
 * and map key both in the "hsps" SharedPreferences and in static fields of HttpUtil and
 * GaodeLocationUtils. It then starts two foreground services and, on Lollipop and later, a job.
 * stopJob and setWorkState write to the same "hsps" file, with the "location" flag turned on by
 * start and off by stop. The remaining methods report notification, battery and autostart states,
 * or open the matching settings pages, returning results directly or through a callback.
 */
package com.dalvovel.rider.keep_alive;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationManagerCompat;

import com.alibaba.fastjson.JSONObject;
import com.dalvovel.rider.util.GaodeLocationUtils;
import com.dalvovel.rider.util.HttpUtil;
import com.dalvovel.rider.util.PhoneUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class KeepAliveModule extends UniModule {
    /**
     * Static and shared across instances; beginKeepAliveService sets it to the caller's context
     * before the services and job are started with it.
     */
    public static Context context;

    String TAG = "KeepAliveModule";
    /**
     * 判断是否开启通知权限
     */
    @UniJSMethod(uiThread = false)
    public boolean checkNotifySetting() {
        Log.e(TAG, "判断是否开启通知使用权限");
        String enabledNotificationListeners = null;
        // Reading the setting needs an Activity context here; with no instance or a non-Activity
        // context the method returns false.
        if (mUniSDKInstance != null && (mUniSDKInstance.getContext() instanceof Activity) && enabledNotificationListeners == null) {
            enabledNotificationListeners = Settings.Secure.getString(mUniSDKInstance.getContext().getContentResolver(), "enabled_notification_listeners");
            if (enabledNotificationListeners != null) {
                // The secure setting is a list of enabled notification-listener components; a
                // substring match on the package name means at least one of this app's listeners
                // is enabled.
                return enabledNotificationListeners.contains(mUniSDKInstance.getContext().getPackageName());
            }
        }
        return false;
    }

    @UniJSMethod(uiThread = false)
    public void goNotifySetting() {
        try {
            // NEW_TASK is added because the context may not be an Activity, and starting an
            // activity from a non-Activity context needs it.
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mUniSDKInstance.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If no activity handles the standard action, the Settings app's notification-access
            // screen is opened explicitly by component name; a failure there is only printed.
            try {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.Settings$NotificationAccessSettingsActivity");
                intent.setComponent(cn);
                intent.putExtra(":settings:show_fragment", "NotificationAccessSettings");
                mUniSDKInstance.getContext().startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 启动保活服务
     */
    @UniJSMethod(uiThread = false)
    public void beginKeepAliveService(JSONObject params) {
        // Any exception, such as a null params, skips everything after it, including the commit
        // and the service start, because it is all in one try block.
        try {
            Log.e(TAG, "启动保活服务");
            context = mUniSDKInstance.getContext();
            SharedPreferences.Editor editor = context.getSharedPreferences("hsps", Context.MODE_PRIVATE).edit();
            // 把定位改为true
            editor.putBoolean("location", true);

            // The token goes both into the static HttpUtil field for immediate requests and into
            // preferences, so code reading "hsps" later can get it back.
            if (params.get("token") != null) {
                //赋值静态对象初始值
                HttpUtil.xAccessToken = params.get("token").toString();
                String token = params.get("token").toString();
                Log.e(TAG, "保存token");
                editor.putString("token", token);
            }

            if (params.get("common_url") != null) {
                String commonUrl = params.get("common_url").toString();
                Log.e(TAG, "保存commonUrl" + commonUrl);
                editor.putString("commonUrl", commonUrl);
            }

            // The URL is set on HttpUtil before getAudioList is called, since the list is fetched
            // during this call. An empty result leaves any previously saved "audioListStr"
            // unchanged.
            if (params.get("getAudioListUrl") != null) {
                Log.e(TAG, "查询音频文件列表：" + params.get("getAudioListUrl"));
                //赋值静态对象初始值
                HttpUtil.getAudioListUrl = params.get("getAudioListUrl").toString();
                editor.putString("getAudioListUrl", params.get("getAudioListUrl").toString());

                // 查询音频文件列表 全局保存audioListStr

                String audioListStr = HttpUtil.getAudioList();
                if(!audioListStr.equals("")){
                    editor.putString("audioListStr", audioListStr);
                }



            }
            if (params.get("AMapKey") != null) {
                Log.e(TAG, "高德地图key：" + params.get("AMapKey"));

                //赋值静态对象初始值
                GaodeLocationUtils.AMapKey = params.get("AMapKey").toString();
                editor.putString("AMapKey", params.get("AMapKey").toString());

            }
            // commit writes synchronously, so the services started below can read the new
            // preference values as soon as they start.
            editor.commit();

            //启动普通service
            Intent intentLocal = new Intent(context, LocalForegroundService.class);
            context.startService(intentLocal);

            Intent intentRemote = new Intent(context, RemoteForegroundService.class);
            context.startService(intentRemote);

            // JobScheduler exists only from Lollipop, so on older systems the two services run
            // without the job.
            int currentapiVersion = Build.VERSION.SDK_INT;
            if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                Log.e(TAG, "开启job任务");
                KeepAliveJobService.startJob(context, false);
            }
            //让服务通知
            PackageManager pm = context.getPackageManager();
            // Disabling and then enabling the NotificationTask component forces its enabled state
            // to change even when it was already enabled; DONT_KILL_APP keeps the process alive
            // during both changes.
            if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                pm.setComponentEnabledSetting(
                        new ComponentName(context, NotificationTask.class),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
            if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                pm.setComponentEnabledSetting(
                        new ComponentName(context,
                                NotificationTask.class),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * 停止Job
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @UniJSMethod(uiThread = false)
    public void stopJob() {
        Log.e(TAG, "关闭任务");
        // The flag is set to false before the job is cancelled, in the same "hsps" file that
        // beginKeepAliveService sets to true.
        SharedPreferences.Editor editor = mUniSDKInstance.getContext().getSharedPreferences("hsps", Context.MODE_PRIVATE).edit();
        // 把定位改为false
        editor.putBoolean("location", false);
        editor.commit();
        KeepAliveJobService.stopJob(mUniSDKInstance.getContext());
    }

    /**
     * 获取当前位置
     */
    @UniJSMethod(uiThread = false)
    public void getCurrentLocation(JSONObject params, UniJSCallback callback) {
        Log.e(TAG, "查询当前位置信息");
        JSONObject retParams = new JSONObject();
        // With no callback the method does nothing. If currentLocation is null or reading it
        // fails, the callback gets {"code":"-1"} instead of coordinates.
        if (callback != null) {
            try {
                //计算完成后用于返回的参数
                retParams = new JSONObject();
                retParams.put("latitude", GaodeLocationUtils.currentLocation.getLatitude());
                retParams.put("longitude", GaodeLocationUtils.currentLocation.getLongitude());
                callback.invoke(retParams);
            } catch (Exception e) {
                retParams.put("code", "-1");
                callback.invoke(retParams);
            }
        }
    }

    /**
     * 是否在电池白名单
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @UniJSMethod(uiThread = false)
    public boolean inBatteryWhiteList() {
        Log.e(TAG, "判断是否在电池白名单");
        boolean hasStatus = false;
        // This returns false unless there is an instance with an Activity context and a
        // PowerManager; it is true only when the system ignores battery optimizations for this
        // package.
        if (mUniSDKInstance != null && (mUniSDKInstance.getContext() instanceof Activity)) {
            PowerManager pm = (PowerManager) mUniSDKInstance.getContext().getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                hasStatus = pm.isIgnoringBatteryOptimizations(mUniSDKInstance.getContext().getPackageName());
                Log.e(TAG, "判断是否在电池白名单===" + mUniSDKInstance.getContext().getPackageName());
            }
        }
        Log.e(TAG, "判断是否在电池白名单===" + hasStatus);
        return hasStatus;
    }

    /**
     * 是否开启通知栏
     */
    @UniJSMethod(uiThread = false)
    public boolean isNotificationEnabled() {
        Log.e(TAG, "判断是否开启通知栏");
        // This reflects the app-level notification switch, not the notification-listener access
        // checked by checkNotifySetting.
        boolean status = NotificationManagerCompat.from(mUniSDKInstance.getContext()).areNotificationsEnabled();
        Log.e(TAG, "判断是否开启通知栏" + status);
        return status;
    }

    /**
     * 跳转开启自启动页面
     *
     * @param params
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void jumpAutoStart(JSONObject params, UniJSCallback callback) {
        Log.e(TAG, "跳转自启动页面");
        JSONObject retParams = new JSONObject();
        // Brands are tested in order and only the first match opens its page. jumpAutoStart starts
        // as true, so an unknown brand returns BRAND false with jumpAutoStart true and a BRANDMsg.
        // A known brand whose helper returns false gets jumpAutoStartMsg as well.
        boolean jumpAutoStart = true;
        boolean BRAND = false;

        if (PhoneUtil.isVIVO()) {
            Log.e(TAG, "VIVO手机");
            jumpAutoStart = PhoneUtil.goVIVOAutoStartSetting(mUniSDKInstance.getContext());
            BRAND = true;
        } else if (PhoneUtil.isHuawei()) {
            Log.e(TAG, "华为手机");
            jumpAutoStart = PhoneUtil.goHuaweiAutoStartSetting(mUniSDKInstance.getContext());
            BRAND = true;
        } else if (PhoneUtil.isOPPO()) {
            Log.e(TAG, "OPPO手机");
            jumpAutoStart = PhoneUtil.goOPPOAutoStartSetting(mUniSDKInstance.getContext());
            BRAND = true;
        } else if (PhoneUtil.isXiaomi()) {
            Log.e(TAG, "小米手机");
            jumpAutoStart = PhoneUtil.goXiaomiAutoStartSetting(mUniSDKInstance.getContext());
            BRAND = true;
        } else if (PhoneUtil.isMeizu()) {
            Log.e(TAG, "魅族手机");
            jumpAutoStart = PhoneUtil.goMeizuAutoStartSetting(mUniSDKInstance.getContext());
            BRAND = true;
        } else if (PhoneUtil.isLeTV()) {
            Log.e(TAG, "乐视手机");
            jumpAutoStart = PhoneUtil.goLetvAutoStartSetting(mUniSDKInstance.getContext());
            BRAND = true;
        } else if (PhoneUtil.isSamsung()) {
            Log.e(TAG, "三星手机");
            jumpAutoStart = PhoneUtil.goSamsungAutoStartSetting(mUniSDKInstance.getContext());
            BRAND = true;
        } else if (PhoneUtil.isSmartisan()) {
            Log.e(TAG, "锤子手机");
            jumpAutoStart = PhoneUtil.goSmartisanAutoStartSetting(mUniSDKInstance.getContext());
            BRAND = true;
        } else {
            retParams.put("BRANDMsg", "手机品牌未收录，请联系开发者");
        }

        if(!jumpAutoStart){
            retParams.put("jumpAutoStartMsg", "跳转方式未收录，请联系开发者");
        }

        if (callback != null) {
            //计算完成后用于返回的参数
            retParams.put("BRAND", BRAND);
            retParams.put("jumpAutoStart", jumpAutoStart);
            callback.invoke(retParams);
        }


    }

    /**
     * 跳转至电池设置页面
     */
    @UniJSMethod(uiThread = false)
    public void jumpBatterySetting(JSONObject params, UniJSCallback callback) {
        Log.e(TAG, "跳转电池设置页面");
        JSONObject retParams = new JSONObject();
        boolean jumpBatterySetting = false;
        Intent battery = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
        PackageManager packageManager = mUniSDKInstance.getContext().getPackageManager();
        // Checking resolveActivity first avoids ActivityNotFoundException on devices without a
        // power-usage screen; in that case the callback gets false together with
        // jumpBatterySettingMsg.
        if (packageManager.resolveActivity(battery, 0) != null) {
            mUniSDKInstance.getContext().startActivity(battery);
            jumpBatterySetting=true;
        } else {
            retParams.put("jumpBatterySettingMsg", "没有电池管理");
        }
        if (callback != null) {
            //计算完成后用于返回的参数
            retParams.put("jumpBatterySetting", jumpBatterySetting);
            callback.invoke(retParams);
        }
    }


    /**
     * 跳转到APP通知管理页面
     */
    @UniJSMethod(uiThread = false)
    public void openNotifySetting() {
        // Below Android 8.0 nothing is opened and no result is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // android 8.0引导
            Intent intent = new Intent();
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", mUniSDKInstance.getContext().getPackageName());
            intent.putExtra("android.provider.extra.CHANNEL_ID", mUniSDKInstance.getContext().getApplicationInfo().uid);
            mUniSDKInstance.getContext().startActivity(intent);
        }

    }
    /**
     * 上下班状态
     */
    @UniJSMethod(uiThread = false)
    public void setWorkState(String workState) {
        Log.e(TAG, "设置上班状态："+workState );
        // The value is stored as given under "workState" in "hsps", and commit makes it readable
        // right away by other code that uses the same preferences.
        SharedPreferences.Editor editor = mUniSDKInstance.getContext().getSharedPreferences("hsps", Context.MODE_PRIVATE).edit();
        editor.putString("workState",workState);
        editor.commit();
    }
}
