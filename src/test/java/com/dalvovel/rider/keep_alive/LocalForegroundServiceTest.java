package com.dalvovel.rider.keep_alive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dalvovel.rider.RiderTestSupport;
import com.dalvovel.rider.RiderTestSupport.Backend;
import com.dalvovel.rider.util.GaodeLocationUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocalForegroundServiceTest {
    private Application app;

    @Before
    public void setUp() {
        RiderTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** Creates LocalForegroundService as Android does, then the device reports a GPS fix. */
    static LocalForegroundService createServiceAndSendFix(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted before the service is created, so the location request is made
        // with the permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocalForegroundService service = Robolectric.buildService(LocalForegroundService.class).create().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void fixOnDutyIsUploadedWithToken() throws Exception {
        try (Backend backend = new Backend(200, "[]")) {
            app.getSharedPreferences("hsps", Context.MODE_PRIVATE).edit()
                    .putBoolean("location", true).putString("token", "tok-2")
                    .putString("commonUrl", backend.url() + "location").commit();
            // GPS switched off first: the failed fix is neither kept nor uploaded.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            Robolectric.buildService(LocalForegroundService.class).create();
            LocationManager locationManager = app.getSystemService(LocationManager.class);
            shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(GaodeLocationUtils.currentLocation);
            // GPS is switched back on so that the next service receives the simulated fix.
            shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

            createServiceAndSendFix(31.5, 121.25);

            // poll waits up to ten seconds, so an upload made on another thread still gets
            // through.
            String upload = backend.uploads.poll(10, TimeUnit.SECONDS);
            assertNotNull(upload);
            // The expected form is the token, a space, then a JSON object; the upload is passed as
            // the message so a failure shows what arrived.
            assertTrue(upload, upload.startsWith("tok-2 {"));
            assertTrue(upload, upload.contains("\"latitude\":31.5"));
            assertTrue(upload, upload.contains("\"longitude\":121.25"));
        }
    }

    @Test
    public void workStateDecidesTheForegroundNotification() {
        // Work state "1" is expected to put the service in the foreground with notification id 10.
        RiderTestSupport.module().setWorkState("1");
        ShadowService onDuty = shadowOf(Robolectric.buildService(LocalForegroundService.class).create().get());
        assertEquals(10, onDuty.getLastForegroundNotificationId());
        assertFalse(onDuty.isForegroundStopped());

        RiderTestSupport.module().setWorkState("0");
        // A new service is built after the state changes, so the state is read when the service is
        // created.
        ShadowService offDuty = shadowOf(Robolectric.buildService(LocalForegroundService.class).create().get());
        assertTrue(offDuty.isForegroundStopped());
        assertTrue(offDuty.getNotificationShouldRemoved());
    }

    @Test
    public void disconnectedPeerIsBoundAgain() {
        // After create and one start command, the service holds exactly one bound connection.
        Robolectric.buildService(LocalForegroundService.class).create().startCommand(0, 1);
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        assertEquals(1, bound.size());

        ServiceConnection first = bound.get(0);
        // Reports the remote service as lost, the way Android calls a connection when the other
        // process dies.
        first.onServiceDisconnected(new ComponentName(app, RemoteForegroundService.class));

        // Bound again with a new connection, and the old one released.
        bound = shadowOf(app).getBoundServiceConnections();
        assertEquals(1, bound.size());
        assertNotSame(first, bound.get(0));
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(first));
    }
}
