/*
 * Tests SharedPreferencesProvider's static typed readers and its batched Editor, which applies
 * every queued change in one apply(context) call. It covers removal with putNull, counters that
 * add one per apply, string rendering in getAll, multi-key reads with declared types, a lock held
 * through preference keys with an expiry time, and how failures are counted or reported to a
 * telemetry collector.
 */
package io.privonor.sdk.internal;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import stubs.TelemetryCollector;
import testutil.Await;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PreferencesProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void typedWritesAndReadsGoThroughTheResolver() {
        // Every put in the chain lands in one apply; "gone" is written here only to be removed by
        // putNull in the next batch.
        new SharedPreferencesProvider.Editor().putInt("i", 7).putLong("l", 1L << 40).putFloat("f", 1.5f)
                .putDouble("d", 2.25).putString("s", "text").putBoolean("b", true).putString("gone", "x")
                .incrementCounter("n").apply(context);
        // Counter "n" was 1 after the first apply and is 2 after this one.
        new SharedPreferencesProvider.Editor().putNull("gone").incrementCounter("n").apply(context);

        assertEquals(7, SharedPreferencesProvider.getInt(context, "i", 0));
        assertEquals(1L << 40, SharedPreferencesProvider.getLong(context, "l", 0));
        assertEquals(1.5f, SharedPreferencesProvider.getFloat(context, "f", 0), 0);
        assertEquals("text", SharedPreferencesProvider.getString(context, "s", null));
        assertTrue(SharedPreferencesProvider.getBoolean(context, "b", false));
        assertEquals("default", SharedPreferencesProvider.getString(context, "gone", "default"));
        assertEquals(2, SharedPreferencesProvider.getLong(context, "n", 0));

        // getAll returns every value as a string, so the boolean reads as "true", and removed keys
        // are absent.
        Map<String, String> all = SharedPreferencesProvider.getAll(context);
        assertEquals("text", all.get("s"));
        assertEquals("true", all.get("b"));
        assertFalse(all.containsKey("gone"));

        // Each key is read as its declared type; a key that is missing, like "none", falls back to
        // the default given at read time.
        SharedPreferencesProvider.ValueMap values = SharedPreferencesProvider.getMultiple(context,
                new SharedPreferencesProvider.NameType("i", "int"), new SharedPreferencesProvider.NameType("d", "double"),
                new SharedPreferencesProvider.NameType("b", "boolean"), new SharedPreferencesProvider.NameType("none", "long"));
        assertEquals(7, values.getInt("i", 0));
        assertTrue(values.getBoolean("b"));
        assertEquals(-1, values.getLong("none", -1));
    }

    @Test
    public void counterOverAnotherTypeRestartsAtOne() {
        // A counter over a key holding a string does not fail; it restarts at 1.
        new SharedPreferencesProvider.Editor().putString("c", "word").apply(context);
        new SharedPreferencesProvider.Editor().incrementCounter("c").apply(context);
        assertEquals(1, SharedPreferencesProvider.getLong(context, "c", 0));
    }

    @Test
    public void unknownTypeInGetMultipleFailsTheQueryAndIsCounted() {
        new SharedPreferencesProvider.Editor().putInt("i", 1).apply(context);
        // An unknown type fails the whole query, so even the stored "i" reads as the default -1,
        // and dk_stat_b counts the failure once.
        SharedPreferencesProvider.ValueMap values = SharedPreferencesProvider.getMultiple(context,
                new SharedPreferencesProvider.NameType("i", "short"));
        assertEquals(-1, values.getInt("i", -1));
        assertEquals(1, SharedPreferencesProvider.getLong(context, "dk_stat_b", 0));
    }

    @Test
    public void semaphoreIsExclusiveUntilReleaseOrExpiry() {
        // Only one holder at a time: a second acquire returns null until the first is released.
        SharedPreferencesProvider.Semaphore first = SharedPreferencesProvider.acquireSemRemote(context);
        assertNotNull(first);
        assertNull(SharedPreferencesProvider.acquireSemRemote(context));
        first.release(context);

        // This holder is never released, yet the expired lease below still lets the next acquire
        // succeed.
        assertNotNull(SharedPreferencesProvider.acquireSemRemote(context));
        // A holder that never released, whose lease ran out.
        new SharedPreferencesProvider.Editor().putLong("semto_bf", System.currentTimeMillis() - 1)
                .putString("sem_bf", "gone").apply(context);
        assertNotNull("an expired lease is taken over", SharedPreferencesProvider.acquireSemRemote(context));
    }

    @Test
    public void failingReadIsReportedToTelemetry() throws Exception {
        try (TelemetryCollector collector = new TelemetryCollector()) {
            new SharedPreferencesProvider.Editor().putString("k", "not an int").apply(context);

            // A string stored under an int read yields the default 5 and sends a report with the
            // ClassCastException.
            assertEquals(5, SharedPreferencesProvider.getInt(context, "k", 5));

            Await.until(() -> !collector.received.isEmpty());
            String line = collector.received.get(0);
            // Each received line has a prefix before the JSON body, so parsing starts at the first
            // brace.
            JSONObject report = new JSONObject(line.substring(line.indexOf('{')));
            assertEquals("webview", report.getString("logger"));
            assertEquals("Error in SharedPreferencesProvider", report.getString("transaction"));
            assertEquals("getInt", report.getJSONObject("extra").getString("MethodName"));
            assertEquals("ClassCastException", report.getJSONObject("exception").getJSONArray("values")
                    .getJSONObject(0).getString("type"));

            // A failing boolean read is reported once, not read again by its own report.
            new SharedPreferencesProvider.Editor().putString("o", "not a boolean").apply(context);
            assertTrue(SharedPreferencesProvider.getBoolean(context, "o", true));
            // Exactly two reports arrive, so the boolean failure is reported once.
            Await.until(() -> collector.received.size() == 2);
            line = collector.received.get(1);
            assertEquals("getBoolean", new JSONObject(line.substring(line.indexOf('{')))
                    .getJSONObject("extra").getString("MethodName"));
        }
    }
}
