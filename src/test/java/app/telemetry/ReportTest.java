package app.telemetry;

import android.util.Pair;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import stubs.TelemetryCollector;
import testutil.Await;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    @Test
    public void loggerPostsTheReportToTheCollector() throws Exception {
        try (TelemetryCollector collector = new TelemetryCollector()) {
            Logger logger = new TelemetryLogger(new AndroidDeviceInfo(RuntimeEnvironment.getApplication()));
            logger.setTag("sdk", "test");
            logger.setExtras(new ExtrasBuilder().put("count", 3));
            Exception error = new IllegalStateException();
            error.setStackTrace(new StackTraceElement[]{
                    new StackTraceElement("com.calnovo.pack.MainActivity", "onCreate", "MainActivity.kt", 10),
                    new StackTraceElement("java.lang.Thread", "run", null, 1)});

            // A report whose JSON can't be built is dropped, and nothing escapes.
            ReportUtils.sendErrorReport(() -> {
                throw new JSONException("broken");
            });
            logger.captureException("webview", "Error in provider", error);

            Await.until(() -> !collector.received.isEmpty());
            assertEquals(1, collector.received.size());
            String line = collector.received.get(0);
            assertTrue(line, line.startsWith("POST /v1/frontend-error/sentry "));
            JSONObject report = new JSONObject(line.substring(line.indexOf('{')));
            assertEquals("error", report.getString("level"));
            assertEquals("webview", report.getString("logger"));
            assertEquals("Error in provider", report.getString("transaction"));
            assertEquals("test", report.getJSONObject("tags").getString("sdk"));
            assertEquals("3", report.getJSONObject("extra").getString("count"));
            assertEquals("com.calnovo.pack", report.getJSONObject("contexts").getJSONObject("app").getString("app_identifier"));
            assertEquals("android", report.getJSONObject("debug_meta").getJSONObject("sdk_info").getString("sdk_name"));
            JSONObject exception = report.getJSONObject("exception").getJSONArray("values").getJSONObject(0);
            assertEquals("java.lang", exception.getString("module"));
            assertEquals("IllegalStateException", exception.getString("type"));
            assertFalse(exception.has("value"));
            JSONArray frames = exception.getJSONObject("stacktrace").getJSONArray("frames");
            assertEquals("run", frames.getJSONObject(0).getString("function"));
            assertFalse(frames.getJSONObject(0).getBoolean("in_app"));
            assertFalse(frames.getJSONObject(0).has("filename"));
            assertEquals("MainActivity.kt", frames.getJSONObject(1).getString("filename"));
            assertEquals("onCreate", frames.getJSONObject(1).getString("function"));
            assertTrue(frames.getJSONObject(1).getBoolean("in_app"));
        }
    }

    @Test
    public void sectionsLeaveUnknownValuesOut() throws Exception {
        DeviceInfo unknown = (DeviceInfo) Proxy.newProxyInstance(DeviceInfo.class.getClassLoader(),
                new Class<?>[]{DeviceInfo.class}, (proxy, method, args) -> method.getReturnType() == int.class ? 0 : null);
        JSONObject context = new ContextJsonProvider(unknown).toJson();
        assertEquals(2, context.getJSONObject("device").length());
        assertEquals("Android", context.getJSONObject("os").getString("name"));
        assertEquals(1, context.getJSONObject("os").length());
        assertEquals(0, context.getJSONObject("app").length());
    }

    @Test
    public void nestedValuesAreConverted() throws Exception {
        Map<String, Object> inner = new HashMap<>();
        inner.put("f", 1.5f);
        Map<String, Object> map = new HashMap<>();
        map.put("list", Arrays.asList(1, inner, Arrays.asList(true)));
        map.put("set", new java.util.TreeSet<>(Arrays.asList("a")));
        map.put("provider", (JsonObjectProvider) () -> new JSONObject().put("x", 1));
        JSONObject json = ReportUtils.toJsonObject(map);
        JSONArray list = json.getJSONArray("list");
        assertEquals(1.5, list.getJSONObject(1).getDouble("f"), 0);
        assertTrue(list.getJSONArray(2).getBoolean(0));
        assertEquals("[a]", json.getString("set"));
        assertEquals(1, json.getJSONObject("provider").getInt("x"));
    }

    @Test
    public void reportingRules() {
        assertEquals(Pair.create("a.b", "C"), ReportUtils.splitPackageName("a.b.C"));
        assertEquals(Pair.create("", "C"), ReportUtils.splitPackageName("C"));
        assertTrue(ReportUtils.isOtherProcess("android.app.Activity"));
        assertTrue(ReportUtils.isOtherProcess("io.other.Thing"));
        assertFalse(ReportUtils.isOtherProcess("com.calnovo.pack.MainActivity"));
    }
}
