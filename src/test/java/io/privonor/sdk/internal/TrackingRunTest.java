/*
 * Robolectric tests of a usage-tracking run. start gives each test a fresh database, a local HTTPS
 * backend that the app's base URL points at, partner.app registered through the provider, usage
 * access and one 30-second partner.app session. A run is set off by AppTrackingAlarmReceiver,
 * AppTrackingJob or AppTrackingService, or by calling UsageCollector.collect and then
 * UsageTracker.track, which fill AppActivityLog and post to /v1/usage. Tests then check log rows
 * through the provider, the SharedPreferencesProvider counters, the backend's recorded requests
 * and JobScheduler's pending jobs.
 */
package io.privonor.sdk.internal;

import android.app.AppOpsManager;
import android.app.job.JobScheduler;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import stubs.PrivonorBackend;
import testutil.Await;
import testutil.Fresh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackingRunTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Taken once per test. Every fake event time is an offset from it, so the expected lengths and
     * start values below are exact.
     */
    private final long now = System.currentTimeMillis();
    private PrivonorBackend backend;

    @Before
    public void start() throws Exception {
        // Must come before any provider call, because it closes and clears the database helper
        // still bound to the previous test's app.
        Fresh.privonorDatabase();
        // Starts the HTTPS server and writes its URL into the app's manifest meta-data before any
        // run reads it. The server is shut in stop.
        backend = new PrivonorBackend().pointAppAt(context);
        // The tests expect partner.app's usage rows, once registered here, to carry is_partner_app
        // = 1.
        context.getContentResolver().call(log(), "insert_partner_app", "PartnerApp",
                DatabaseProviderTest.partnerApps("partner.app", "click-1"));
        allowUsageAccess(AppOpsManager.MODE_ALLOWED);
        // One finished session from 60 s to 30 s ago gives 30_000 ms of use, the value
        // alarmRunCollectsCountsAndSchedules expects in dk_stat_d.
        use("partner.app", now - 60_000, now - 30_000);
    }

    @After
    public void stop() throws Exception {
        backend.close();
    }

    private Uri log() {
        return DatabaseContentProvider.buildAuthorityUri(context, "AppActivityLog");
    }

    /**
     * Sets the GET_USAGE_STATS app op for this app's own uid and package in Robolectric's
     * AppOpsManager. noNextRunWithoutUsageAccess uses it to refuse access.
     */
    private void allowUsageAccess(int mode) {
        shadowOf(context.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), mode);
    }

    /**
     * A foreground event at start and a background event at stop, which the tests expect to become
     * one session of stop - start ms.
     */
    private void use(String packageName, long start, long stop) {
        shadowOf(context.getSystemService(UsageStatsManager.class)).addEvent(packageName, start, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(context.getSystemService(UsageStatsManager.class)).addEvent(packageName, stop, UsageEvents.Event.MOVE_TO_BACKGROUND);
    }

    /**
     * Counts AppActivityLog rows that match a raw SQL selection, or all rows when the selection is
     * null.
     */
    private int rows(String selection) {
        try (Cursor cursor = context.getContentResolver().query(log(), null, selection, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * True if any job is pending, whichever component scheduled it.
     */
    private boolean nextRunScheduled() {
        return !context.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty();
    }

    @Test
    public void alarmRunCollectsCountsAndSchedules() {
        // An explicit broadcast to the receiver. Robolectric delivers it when the main looper is
        // idled, which Await.until does.
        context.sendBroadcast(new Intent(context, AppTrackingAlarmReceiver.class));

        Await.until(() -> SharedPreferencesProvider.getLong(context, "dk_stat_c", 0) == 1 && nextRunScheduled());
        assertEquals(1, rows("package_name = 'partner.app' AND is_partner_app = 1"));
        // 30_000 comes from the one session set up in start: (now - 30_000) - (now - 60_000).
        assertEquals(30_000, SharedPreferencesProvider.getLong(context, "dk_stat_d", 0));
    }

    @Test
    public void jobRunCollectsAndTracksToTheBackend() {
        // Only onCreate runs. onStartJob is then called directly with null parameters instead of
        // through JobScheduler.
        AppTrackingJob job = Robolectric.buildService(AppTrackingJob.class).create().get();
        // True means the job goes on working after it returns, so the test waits for jobFinished
        // through the shadow.
        assertTrue(job.onStartJob(null));

        Await.until(() -> shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        // Recorded lines read "METHOD path body", so the body is checked with contains.
        String usage = backend.matching("/v1/usage").get(0);
        assertTrue(usage, usage.contains("\"AppID\":\"partner.app\""));
        assertEquals(0, rows("transaction_id IS NULL"));
        assertEquals(1, SharedPreferencesProvider.getLong(context, "dk_stat_c", 0));
        assertTrue(nextRunScheduled());
    }

    @Test
    public void serviceRunsTrackingOnItsOwnThread() {
        // create() alone, with no start command, is enough to lead to a usage request and a
        // pending job. destroy runs once both are seen.
        ServiceController<AppTrackingService> service = Robolectric.buildService(AppTrackingService.class).create();
        Await.until(() -> !backend.matching("/v1/usage").isEmpty() && nextRunScheduled());
        service.destroy();
    }

    @Test
    public void usageIsSplitIntoSessions() {
        use("partner.app", now - 20_000, now - 10_000);
        // other.app comes to the foreground but never leaves it, and it is not registered as a
        // partner. No row is expected for it.
        shadowOf(context.getSystemService(UsageStatsManager.class)).addEvent("other.app", now - 5_000, UsageEvents.Event.MOVE_TO_FOREGROUND);

        UsageCollector.collect(context);

        assertEquals(2, rows("package_name = 'partner.app' AND is_partner_app = 1"));
        assertEquals(0, rows("package_name = 'other.app'"));
    }

    @Test
    public void sessionOpenAcrossRunsIsRecordedAndSentWhole() throws Exception {
        UsageStatsManager usage = context.getSystemService(UsageStatsManager.class);
        // partner.app comes forward 20 s ago and is still open at the first run.
        shadowOf(usage).addEvent("partner.app", now - 20_000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // A finished 5_000 ms other.app session lies in between.
        use("other.app", now - 15_000, now - 10_000);
        UsageCollector.collect(context);
        UsageModule.UsageTracker.getInstance().track(context);

        // The session ends at the first run's time; the second run comes after it.
        long firstRun = SharedPreferencesProvider.getLong(context, "q", 0);
        shadowOf(usage).addEvent("partner.app", firstRun, UsageEvents.Event.MOVE_TO_BACKGROUND);
        // Polls until the clock passes firstRun, so the second run's time differs from the first.
        Await.until(() -> System.currentTimeMillis() > firstRun);
        UsageCollector.collect(context);
        UsageModule.UsageTracker.getInstance().track(context);

        assertEquals(1, rows("start = " + (now - 20_000) + " AND stop = " + firstRun));
        // Three rows: partner.app from 60 s to 30 s ago, other.app from 15 s to 10 s ago, and the
        // partner.app session that ends at firstRun.
        assertEquals(3, rows(null));
        List<String> sent = backend.matching("/v1/usage");
        assertEquals(2, sent.size());
        // Splitting on "AppID" gives n + 1 pieces for n apps. Here 2 means the second request
        // names one app, so the partner row sent in the first request is not sent again.
        assertEquals(2, sent.get(1).split("\"AppID\"").length);
        // The sum covers all three sessions, partner or not: 30_000 + 5_000 + (firstRun - (now -
        // 20_000)).
        assertEquals(30_000 + 5_000 + firstRun - (now - 20_000), SharedPreferencesProvider.getLong(context, "dk_stat_d", 0));
    }

    /**
     * Inserts one AppActivityLog row through the provider's batch call: a Bundle with count 1 and
     * the row under key "0". No stop value is set.
     */
    private void logRow(String packageName, long start, boolean partner) {
        Bundle row = new Bundle();
        row.putString("package_name", packageName);
        row.putLong("start", start);
        row.putBoolean("is_partner_app", partner);
        Bundle rows = new Bundle();
        rows.putInt("count", 1);
        rows.putBundle("0", row);
        context.getContentResolver().call(log(), "insert_app_activity_log_entry", "AppActivityLog", rows);
    }

    @Test
    public void onlyUnsentPartnerUsageIsSent() throws Exception {
        // Three rows by start: 1 is an unsent partner row, 2 is a partner row marked sent below,
        // and 3 is not a partner. Only start 1 should go out.
        logRow("partner.app", 1, true);
        logRow("partner.app", 2, true);
        logRow("other.app", 3, false);
        ContentValues sent = new ContentValues();
        sent.put("transaction_id", "sent-before");
        context.getContentResolver().update(log(), sent, "start = 2", null);

        UsageModule.UsageTracker.getInstance().track(context);
        UsageModule.UsageTracker.getInstance().track(context);

        // The second track call finds nothing to send, so the backend sees one request in all.
        assertEquals(1, backend.matching("/v1/usage").size());
        assertEquals(2, backend.matching("/v1/usage").get(0).split("\"AppID\"").length);
    }

    @Test
    public void noNextRunWithoutUsageAccess() {
        allowUsageAccess(AppOpsManager.MODE_IGNORED);
        AppTrackingJob job = Robolectric.buildService(AppTrackingJob.class).create().get();
        job.onStartJob(null);

        Await.until(() -> shadowOf(job).getIsJobFinished());
        // Even without access, the run is counted once but schedules nothing.
        assertEquals(1, SharedPreferencesProvider.getLong(context, "dk_stat_c", 0));
        assertFalse(nextRunScheduled());
    }
}
