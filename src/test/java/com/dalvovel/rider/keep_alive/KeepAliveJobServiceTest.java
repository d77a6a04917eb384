/*
 * Drives KeepAliveJobService and KeepAliveModule.stopJob under Robolectric. A job run is expected
 * to start the local and then the remote foreground service while neither is listed as running, to
 * leave one delayed job pending and to return false. Once ActivityManager lists both services, a
 * second run must start nothing. stopJob must clear the pending jobs, write the hsps location flag
 * as false and stop location uploads, which is checked with a fix sent through
 * LocalForegroundServiceTest's shared helper.
 */
package com.dalvovel.rider.keep_alive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.dalvovel.rider.RiderTestSupport;
import com.dalvovel.rider.RiderTestSupport.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveJobServiceTest {
    private Application app;

    @Before
    public void setUp() {
        RiderTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void jobStartsStoppedServicesAndComesBack() {
        KeepAliveJobService job = Robolectric.buildService(KeepAliveJobService.class).create().get();

        // The job gets null parameters, so it must not read them; returning false tells
        // JobScheduler the work is already finished.
        assertFalse(job.onStartJob(null));
        // getNextStartedService takes starts off in the order they were made, so the local service
        // has to be started before the remote one.
        assertEquals(LocalForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(RemoteForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        List<JobInfo> pending = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, pending.size());
        // A minimum latency above zero shows that the job schedules its next run for later instead
        // of running again at once.
        assertTrue(pending.get(0).getMinLatencyMillis() > 0);

        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> service : new Class<?>[]{LocalForegroundService.class, RemoteForegroundService.class}) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service);
            running.add(info);
        }
        // With both services reported as running, the second run below has nothing to start, so
        // the started-service queue stays empty.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(running);
        job.onStartJob(null);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stopJobEndsJobAndUploads() throws Exception {
        KeepAliveModule module = RiderTestSupport.module();
        try (Backend backend = new Backend(200, "[]")) {
            JSONObject params = new JSONObject();
            params.put("token", "tok-4");
            params.put("common_url", backend.url() + "location");
            module.beginKeepAliveService(params);
            // beginKeepAliveService has to leave exactly one pending job, so that stopJob has
            // something to cancel.
            assertEquals(1, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());

            module.stopJob();

            assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
            // The default here is true, so the assertion passes only if stopJob actually wrote
            // false under this key.
            assertFalse(app.getSharedPreferences("hsps", Context.MODE_PRIVATE).getBoolean("location", true));
            LocalForegroundServiceTest.createServiceAndSendFix(30.0, 120.0);
            // A fix sent after stopJob must not produce an upload within one second.
            assertNull(backend.uploads.poll(1, TimeUnit.SECONDS));
        }
    }
}
