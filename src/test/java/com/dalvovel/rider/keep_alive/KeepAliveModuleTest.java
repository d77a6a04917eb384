/*
 * Exercises KeepAliveModule's JavaScript-facing methods with Robolectric shadows and the local
 * Backend from RiderTestSupport. Starting is expected to save the token, the upload URL, the map
 * key and the downloaded audio list in the hsps preferences. It must also start both foreground
 * services, schedule one job and enable NotificationTask. A failed or unreachable audio request
 * must keep the list that was stored before. The other tests cover the location answer, the status
 * checks driven by secure settings and the power and notification shadows, and the auto-start page
 * picked from Build.BRAND.
 */
package com.dalvovel.rider.keep_alive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.dalvovel.rider.RiderTestSupport;
import com.dalvovel.rider.RiderTestSupport.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveModuleTest {
    /**
     * A single entry maps id 16 to a path, and the tests expect this exact string back from
     * preferences, so the module must store the downloaded body unchanged.
     */
    private static final String AUDIO_LIST = "[{\"id\":16,\"audioRoute\":\"/sdcard/rider/new.mp3\"}]";

    private Application app;
    private KeepAliveModule module;

    @Before
    public void setUp() {
        RiderTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        module = RiderTestSupport.module();
    }

    private SharedPreferences hsps() {
        return app.getSharedPreferences("hsps", Context.MODE_PRIVATE);
    }

    /**
     * Both URLs are built on the same Backend url and differ only in their last path segment.
     */
    private static JSONObject startParams(Backend backend) {
        JSONObject params = new JSONObject();
        params.put("token", "tok-1");
        params.put("common_url", backend.url() + "location");
        params.put("getAudioListUrl", backend.url() + "audio");
        params.put("AMapKey", "key-1");
        return params;
    }

    @Test
    public void beginKeepAliveServiceSavesSettingsAndStartsEverything() throws Exception {
        try (Backend backend = new Backend(200, AUDIO_LIST)) {
            // The Backend closes when this block ends, and the list is asserted afterwards, so the
            // download must finish before beginKeepAliveService returns.
            module.beginKeepAliveService(startParams(backend));
        }

        SharedPreferences sp = hsps();
        assertTrue(sp.getBoolean("location", false));
        assertEquals("tok-1", sp.getString("token", null));
        // Only the suffix is checked, because the start of the URL comes from the Backend.
        assertTrue(sp.getString("commonUrl", "").endsWith("/location"));
        assertEquals("key-1", sp.getString("AMapKey", null));
        assertEquals(AUDIO_LIST, sp.getString("audioListStr", null));
        assertEquals(LocalForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(RemoteForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, NotificationTask.class)));
    }

    @Test
    public void failedAudioListKeepsTheEarlierOne() throws Exception {
        // commit writes synchronously, so the earlier list is in place before the module runs.
        hsps().edit().putString("audioListStr", AUDIO_LIST).commit();
        // A 500 answer must not replace the stored list with the error body.
        try (Backend backend = new Backend(500, "error")) {
            module.beginKeepAliveService(startParams(backend));
        }
        assertEquals(AUDIO_LIST, hsps().getString("audioListStr", null));

        // Nothing listens at the address any more: the list is still kept and the services start.
        Backend gone = new Backend(200, "[]");
        gone.close();
        module.beginKeepAliveService(startParams(gone));
        assertEquals(AUDIO_LIST, hsps().getString("audioListStr", null));
        // The download failed, yet a service must still have been started.
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void getCurrentLocationAnswersLatestFixOrMinusOne() {
        List<Object> answers = new ArrayList<>();
        module.getCurrentLocation(new JSONObject(), answers::add);
        // With no fix yet, the answer carries code as the string "-1", not as a number.
        assertEquals("-1", ((JSONObject) answers.get(0)).get("code"));

        // The fix reaches the module only through a running LocalForegroundService; nothing is
        // passed to getCurrentLocation.
        LocalForegroundServiceTest.createServiceAndSendFix(30.25, 120.5);
        module.getCurrentLocation(new JSONObject(), answers::add);
        JSONObject location = (JSONObject) answers.get(1);
        // A delta of 0 asks for exact doubles, which works here because 30.25 and 120.5 are exact
        // in binary.
        assertEquals(30.25, location.getDoubleValue("latitude"), 0);
        assertEquals(120.5, location.getDoubleValue("longitude"), 0);
        // A successful answer has no code key at all.
        assertNull(location.get("code"));
    }

    @Test
    public void statusChecksFollowTheDevice() {
        // The secure setting names each listener as package/class, so this entry stands for this
        // app's NotificationTask.
        String listeners = app.getPackageName() + "/" + NotificationTask.class.getName();
        assertFalse(module.checkNotifySetting());
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", listeners);
        assertTrue(module.checkNotifySetting());
        // A listener from another app on its own must not count.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "other.app/.Listener");
        assertFalse(module.checkNotifySetting());

        assertFalse(module.inBatteryWhiteList());
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(module.inBatteryWhiteList());

        // Robolectric reports notifications as enabled until the shadow switches them off.
        assertTrue(module.isNotificationEnabled());
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(module.isNotificationEnabled());
    }

    @Test
    public void jumpAutoStartOpensTheBrandsPage() {
        // With checkActivities(true), starting an activity that nothing resolves throws, so the
        // Xiaomi page is registered first.
        shadowOf(app).checkActivities(true);
        ComponentName page = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(page);
        List<Object> answers = new ArrayList<>();

        // The Redmi brand is expected to take the Xiaomi path and open the page registered above.
        ShadowBuild.setBrand("Redmi");
        module.jumpAutoStart(null, answers::add);
        JSONObject xiaomi = (JSONObject) answers.get(0);
        assertEquals(true, xiaomi.get("BRAND"));
        assertEquals(true, xiaomi.get("jumpAutoStart"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(page, opened.getComponent());

        // HONOR counts as a known brand, but jumpAutoStart is expected to be false here, with
        // jumpAutoStartMsg filled in.
        ShadowBuild.setBrand("HONOR");
        module.jumpAutoStart(null, answers::add);
        JSONObject huawei = (JSONObject) answers.get(1);
        assertEquals(true, huawei.get("BRAND"));
        assertEquals(false, huawei.get("jumpAutoStart"));
        assertNotNull(huawei.get("jumpAutoStartMsg"));

        ShadowBuild.setBrand("nokia");
        // The manufacturer is set as well, so a fallback from brand to manufacturer would still
        // find no known maker.
        ShadowBuild.setManufacturer("HMD");
        module.jumpAutoStart(null, answers::add);
        JSONObject unknown = (JSONObject) answers.get(2);
        assertEquals(false, unknown.get("BRAND"));
        assertNotNull(unknown.get("BRANDMsg"));
    }
}
