/*
 * Exercises the usage-tracking SDK in four steps that share one backend instance. It inserts a
 * partner-app row through the SDK's content provider, sends the diag action as an ordered
 * broadcast and keeps the result extras, then installs the partner package and broadcasts
 * ACTION_PACKAGE_ADDED. Last it grants usage-stats access, adds a foreground and background event
 * pair and runs one AppTrackingJob. Each step waits with Await.until for its visible effect before
 * the next starts, so later steps see what earlier ones stored. At the end it prints the diag
 * bundle and every request line the backend recorded.
 */
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import io.privonor.sdk.internal.AppTrackingJob;
import io.privonor.sdk.internal.PrivonorActionReceiver;
import io.privonor.sdk.internal.PrivonorPackageInstallReceiver;
import stubs.PrivonorBackend;
import testutil.Await;

import static org.robolectric.Shadows.shadowOf;

/**
 * The usage-tracking SDK's example, with the backend stand-in: a partner app put in through the
 * provider, the diag action, the partner's install, one tracking job. Run:
 * mvn -q test -Dtest=PrivonorExample
 */
@RunWith(RobolectricTestRunner.class)
public class PrivonorExample {
    /**
     * One package name used for the provider row, the installed package and the usage events, so
     * all three steps refer to the same app.
     */
    private static final String PARTNER = "com.example.partner";

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // pointAppAt returns the backend itself, so try-with-resources closes it when the run
        // ends, even after a failure.
        try (PrivonorBackend backend = new PrivonorBackend().pointAppAt(context)) {
            Bundle row = new Bundle();
            row.putString("package_name", PARTNER);
            row.putString("click_uuid", "click-42");
            // Row layout the provider call is given: "count" holds the number of rows, and each
            // row sits under its index as a string, here "0".
            Bundle rows = new Bundle();
            rows.putInt("count", 1);
            rows.putBundle("0", row);
            // The authority is built from the app's own package name; "insert_partner_app" is the
            // provider method and "PartnerApp" its argument.
            context.getContentResolver().call(Uri.parse("content://" + context.getPackageName()
                    + ".io.privonor.sdk.contentprovider.database.AUTHORITY/PartnerApp"), "insert_partner_app", "PartnerApp", rows);

            // Set by the result receiver's callback and read by the Await lambda, so it is held in
            // an AtomicReference.
            AtomicReference<Bundle> diag = new AtomicReference<>();
            // Sent ordered so that the final receiver below gets the result extras that
            // PrivonorActionReceiver sets.
            context.sendOrderedBroadcast(new Intent("io.privonor.sdk.PRIVONOR_ACTION")
                            .setComponent(new ComponentName(context, PrivonorActionReceiver.class))
                            .putExtra("a", "api-key").putExtra("b", "user-7").putExtra("c", "diag"), null,
                    new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context c, Intent i) {
                            // With false no empty bundle is made, so the wait below ends only once
                            // the receiver has set result extras.
                            diag.set(getResultExtras(false));
                        }
                    }, null, Activity.RESULT_CANCELED, null, null);
            Await.until(() -> diag.get() != null);

            PackageInfo partner = new PackageInfo();
            partner.packageName = PARTNER;
            // The package is added before the broadcast, so the package manager knows it when the
            // install receiver handles the intent.
            shadowOf(context.getPackageManager()).installPackage(partner);
            context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PARTNER))
                    .setComponent(new ComponentName(context, PrivonorPackageInstallReceiver.class)));
            // Waits until at least one recorded request matches /v1/installed_apps.
            Await.until(() -> !backend.matching("/v1/installed_apps").isEmpty());

            // Sets this app's usage-stats app-op to MODE_ALLOWED, so the job's check for usage
            // access passes.
            shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
            long now = System.currentTimeMillis();
            // The foreground event 90 s ago and the background event 30 s ago give the partner one
            // 60 000 ms foreground session.
            shadowOf(context.getSystemService(UsageStatsManager.class)).addEvent(PARTNER, now - 90_000, UsageEvents.Event.MOVE_TO_FOREGROUND);
            shadowOf(context.getSystemService(UsageStatsManager.class)).addEvent(PARTNER, now - 30_000, UsageEvents.Event.MOVE_TO_BACKGROUND);
            AppTrackingJob job = Robolectric.buildService(AppTrackingJob.class).create().get();
            // Starts the job directly with null parameters; completion is read from the shadow's
            // jobFinished flag.
            job.onStartJob(null);
            Await.until(() -> shadowOf(job).getIsJobFinished());

            System.out.println("Diag bundle:");
            for (String key : diag.get().keySet()) {
                System.out.println("  " + key + " = " + diag.get().get(key));
            }
            System.out.println("Backend stand-in received:");
            for (String line : backend.received) {
                System.out.println("  " + line);
            }
        }
    }
}
