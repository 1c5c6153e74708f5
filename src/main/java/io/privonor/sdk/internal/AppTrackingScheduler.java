/*
 * Plans one run TrackingConfig.RUN_INTERVAL from now. It uses a job that needs any network when
 * JobScheduler exists, otherwise a wake-up alarm. Each call plans a single run, and nothing here
 * repeats it.
 */
package io.privonor.sdk.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Schedules the next tracking run: the AppTrackingJob through JobScheduler, or, where there is no
 * JobScheduler, an alarm for AppTrackingAlarmReceiver.
 */
final class AppTrackingScheduler {
    /**
     * Also used as the PendingIntent request code. Scheduling again replaces the same job, or the
     * alarm for the matching PendingIntent, instead of adding another.
     */
    static final int JOB_ID = 0x7072;

    static void schedule(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            // Minimum latency without a period makes this a one-shot job. It runs no earlier than
            // the interval, once any network is available.
            JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, AppTrackingJob.class))
                    .setMinimumLatency(TrackingConfig.RUN_INTERVAL)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build();
            jobScheduler.schedule(job);
        } else {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent intent = PendingIntent.getBroadcast(context, JOB_ID,
                    new Intent(context, AppTrackingAlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
            // Uses wall-clock time and wakes the device. On newer Android releases, set() may be
            // delayed to batch it with other alarms.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + TrackingConfig.RUN_INTERVAL, intent);
        }
        Logger.debug("Playtime", "Scheduled next tracking run");
    }
}
