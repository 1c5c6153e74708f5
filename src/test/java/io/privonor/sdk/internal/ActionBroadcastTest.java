/*
 * Checks the broadcast receivers against a stub backend and a freshly reset database. Action
 * intents carry an api key, user id and action name under extras "a", "b" and "c". deliver()
 * attaches a Robolectric pending result before onReceive, so the test can read the result code,
 * result extras, abort flag and whether the receiver finished. Side effects are checked in the
 * backend's request log and through SharedPreferencesProvider keys.
 */
package io.privonor.sdk.internal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import stubs.PrivonorBackend;
import testutil.Await;
import testutil.Fresh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActionBroadcastTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PrivonorBackend backend;

    @Before
    public void start() throws Exception {
        Fresh.privonorDatabase();
        backend = new PrivonorBackend().pointAppAt(context);
    }

    @After
    public void stop() throws Exception {
        backend.close();
    }

    private static Intent action(String apiKey, String userId, String action) {
        return new Intent("io.privonor.sdk.PRIVONOR_ACTION").putExtra("a", apiKey).putExtra("b", userId).putExtra("c", action);
    }

    /** Delivers the intent to a receiver as an ordered broadcast whose result the test can read. */
    private BroadcastReceiver.PendingResult deliver(Intent intent) {
        // Ordered (the last argument true) with result code 0 and no data or extras; being ordered
        // is what lets the receiver abort the broadcast or set result extras.
        BroadcastReceiver.PendingResult result = ReflectionHelpers.callStaticMethod(ShadowBroadcastPendingResult.class, "create",
                ClassParameter.from(int.class, 0), ClassParameter.from(String.class, null),
                ClassParameter.from(Bundle.class, null), ClassParameter.from(boolean.class, true));
        PrivonorActionReceiver receiver = new PrivonorActionReceiver();
        // Must happen before onReceive; without it the receiver has no pending result to write its
        // code, extras or abort flag to, or to finish.
        receiver.setPendingResult(result);
        receiver.onReceive(context, intent);
        return result;
    }

    private void installPartner(String packageName) {
        // Adds a PartnerApp row with click UUID click-1 and installs the same package in the
        // shadow package manager, so the database and the package manager agree.
        context.getContentResolver().call(DatabaseContentProvider.buildAuthorityUri(context, "PartnerApp"),
                "insert_partner_app", "PartnerApp", DatabaseProviderTest.partnerApps(packageName, "click-1"));
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private static boolean finished(BroadcastReceiver.PendingResult result) {
        // The shadow completes this future when the receiver finishes its pending result.
        return ((ShadowBroadcastPendingResult) Shadow.extract(result)).getFuture().isDone();
    }

    @Test
    public void diagBroadcastReturnsTheDiagnostics() {
        installPartner("partner.app");
        // The dk_stat_l value of 3 comes back as tll_load_crash_count below.
        new SharedPreferencesProvider.Editor().putLong("dk_stat_l", 3).apply(context);
        AtomicReference<Bundle> extras = new AtomicReference<>();
        // The final receiver captures the result extras the action receiver leaves on the ordered
        // broadcast, which start as RESULT_CANCELED with none.
        context.sendOrderedBroadcast(action("key-1", "user-1", "diag")
                        .setComponent(new ComponentName(context, PrivonorActionReceiver.class)), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent i) {
                        extras.set(getResultExtras(false));
                    }
                }, null, Activity.RESULT_CANCELED, null, null);

        Await.until(() -> extras.get() != null);
        assertEquals("diag", extras.get().getString("operation_type"));
        assertEquals("key-1", extras.get().getString("api_key"));
        // One installed partner gives a campaign_count of 1.
        assertEquals(1, extras.get().getLong("campaign_count"));
        assertEquals(3, extras.get().getLong("tll_load_crash_count"));
        assertEquals(0, extras.get().getLong("tll_load_no_package_count"));
        // The diag action first sends an init request carrying the user id from extra "b".
        assertTrue(backend.matching("/v1/init").get(0).contains("\"user_id\":\"user-1\""));
    }

    @Test
    public void actionsReachTheBackendAndTheSettings() {
        deliver(action("k", "u", "test_user"));
        // test_user sets the "bo" flag and makes one request to /v1/test_user.
        Await.until(() -> SharedPreferencesProvider.getBoolean(context, "bo", false));
        assertEquals(1, backend.matching("/v1/test_user").size());

        deliver(action("k", "u", "post_data"));
        Await.until(() -> !backend.matching("/v1/data").isEmpty());
        assertTrue(backend.matching("/v1/data").get(0).contains("\"operation_type\":\"post_data\""));

        BroadcastReceiver.PendingResult enable = deliver(action("k", "u", "enable_log"));
        // Waiting for RESULT_OK before reading "bp" means the enable_log write has finished.
        Await.until(() -> enable.getResultCode() == Activity.RESULT_OK);
        assertTrue(SharedPreferencesProvider.getBoolean(context, "bp", false));
        deliver(action("k", "u", "disable_log"));
        Await.until(() -> !SharedPreferencesProvider.getBoolean(context, "bp", true));
    }

    @Test
    public void missingIdentifiersOrBackendErrorAbort() {
        // An empty action and an intent without extras both abort and finish without a single
        // backend request.
        BroadcastReceiver.PendingResult noAction = deliver(action("k", "u", ""));
        Await.until(() -> noAction.getAbortBroadcast() && finished(noAction));
        BroadcastReceiver.PendingResult noExtras = deliver(new Intent("io.privonor.sdk.PRIVONOR_ACTION"));
        Await.until(() -> noExtras.getAbortBroadcast() && finished(noExtras));
        assertTrue(backend.received.isEmpty());

        BroadcastReceiver.PendingResult unknown = deliver(action("k", "u", "unknown"));
        // An unknown action still finishes the pending result; no abort is checked here.
        Await.until(() -> finished(unknown));

        // With the backend failing, diag aborts, counts the failure in dk_stat_h and leaves no
        // result extras.
        backend.failWith(500);
        BroadcastReceiver.PendingResult failed = deliver(action("k", "u", "diag"));
        Await.until(() -> failed.getAbortBroadcast() && finished(failed));
        Await.until(() -> SharedPreferencesProvider.getLong(context, "dk_stat_h", 0) == 1);
        assertNull(failed.getResultExtras(false));
    }

    @Test
    public void installedPartnerAppIsReported() {
        installPartner("partner.app");
        // A package-added broadcast for a partner app posts an app_installed event with the row's
        // click UUID and an installed-apps list naming the package.
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:partner.app"))
                .setComponent(new ComponentName(context, PrivonorPackageInstallReceiver.class)));

        // The installed-apps answer, counted, ends the check and frees the install-check queue.
        Await.until(() -> SharedPreferencesProvider.getLong(context, "dk_stat_f", 0) == 1);
        String event = backend.matching("/v1/events").get(0);
        assertTrue(event, event.contains("\"event\":\"app_installed\"") && event.contains("\"ClickUUID\":\"click-1\""));
        assertTrue(backend.matching("/v1/installed_apps").get(0).contains("\"AppID\":\"partner.app\""));
    }

    @Test
    public void installCheckQueueRunsItsNextEntry() {
        installPartner("partner.app");
        AtomicInteger finished = new AtomicInteger();
        // Callbacks run only once each check has finished, never during enqueue; two queued checks
        // both complete and each sends its own installed-apps request.
        PrivonorPackageInstallReceiver.enqueueCheckWithCallback(context, finished::incrementAndGet);
        PrivonorPackageInstallReceiver.enqueueCheckWithCallback(context, finished::incrementAndGet);
        assertEquals(0, finished.get());

        Await.until(() -> finished.get() == 2);
        assertEquals(2, backend.matching("/v1/installed_apps").size());
    }
}
