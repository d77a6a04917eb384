/*
 * A job that starts LocalForegroundService and RemoteForegroundService when ServiceUtils reports
 * them not running, then schedules itself again with a 30-second minimum latency. Because every
 * schedule uses the same JOB_ID, this repeats as one job until stopJob cancels that id.
 */
package com.dalvovel.rider.keep_alive;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

/**
 * Starts whichever service of the pair is not running, then schedules itself again.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class KeepAliveJobService extends JobService {
    private static final String TAG = "KeepAliveJobService";
    private static final int JOB_ID = 1001;
    /** 再次执行的间隔 */
    private static final long DELAY_MILLIS = 30 * 1000;

    /**
     * @param delayed false: may run as soon as the system allows; true: after DELAY_MILLIS.
     */
    public static void startJob(Context context, boolean delayed) {
        // With the fixed JOB_ID, scheduling replaces any pending job of this service instead of
        // adding one; only a minimum latency is set, with no other constraint.
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, KeepAliveJobService.class))
                .setMinimumLatency(delayed ? DELAY_MILLIS : 0)
                .build();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(job);
    }

    public static void stopJob(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancel(JOB_ID);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.e(TAG, "onStartJob");
        startIfStopped(LocalForegroundService.class);
        startIfStopped(RemoteForegroundService.class);
        startJob(this, true);
        // False tells the system the work is done, since the starts are requests already handed
        // off and nothing is left running for this job.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    private void startIfStopped(Class<?> service) {
        // Checked by class name, so a service already running gets no further start command.
        if (!ServiceUtils.isServiceRunning(this, service.getName())) {
            Log.e(TAG, "启动" + service.getSimpleName());
            startService(new Intent(this, service));
        }
    }
}
