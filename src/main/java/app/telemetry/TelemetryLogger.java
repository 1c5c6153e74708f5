/*
 * Builds one JSON error report per log call, from the call's arguments, the scope's tags and
 * extras and the device, app and OS contexts, and hands ReportUtils.sendErrorReport a supplier
 * that builds it. A throwable's cause chain becomes the exception list and each stack trace
 * becomes a list of frames.
 */
package app.telemetry;

import android.util.Pair;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The Logger the program uses: each call builds one error report and posts it through
 * ReportUtils.sendErrorReport.
 */
public final class TelemetryLogger implements Logger {
    private final DeviceInfo deviceInfo;
    private final ScopeContext scope = new ScopeContext();

    public TelemetryLogger(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    @Override
    public void captureException(String tags, String action, Throwable throwable) {
        // The first argument becomes the report's logger value; the level is always ERROR.
        log(tags, action, throwable, LogLevel.ERROR);
    }

    @Override
    public void setTag(@NonNull String key, @NonNull String value) {
        scope.setTag(key, value);
    }

    @Override
    @NonNull
    public Logger setExtras(ExtrasBuilder extrasBuilder) {
        scope.setExtras(extrasBuilder);
        return this;
    }

    @Override
    @NonNull
    public ScopeContext getScope() {
        return scope;
    }

    @Override
    public void log(String process, String action, Throwable throwable, LogLevel level) {
        // Tags and extras are copied now, on the calling thread, so the report reflects the scope
        // at log time even though the supplier builds it later.
        Map<String, String> tags = scope.getTags();
        Map<String, String> extras = scope.getExtras();
        ReportUtils.sendErrorReport(() -> buildReport(process, action, throwable, level, tags, extras));
    }

    private JSONObject buildReport(String process, String action, Throwable throwable, LogLevel level,
                                   Map<String, String> tags, Map<String, String> extras) throws JSONException {
        // event_id is a UUID with its dashes removed, 32 hex digits; timestamp is seconds with a
        // fraction, so 2500 ms gives 2.5.
        JSONObject report = new JSONObject()
                .put("event_id", UUID.randomUUID().toString().replace("-", ""))
                .put("timestamp", System.currentTimeMillis() / 1000d)
                .put("platform", "java")
                .put("level", level.toString())
                .putOpt("logger", process)
                .putOpt("transaction", action)
                .put("tags", ReportUtils.toJsonObject(tags))
                .put("extra", ReportUtils.toJsonObject(extras))
                .put("contexts", new ContextJsonProvider(deviceInfo).toJson())
                .put("debug_meta", new DebugMetaJson().toJson());
        if (throwable != null) {
            List<Map<String, Object>> exceptions = new ArrayList<>();
            // Walks from the thrown exception inward through getCause, keeping at most 10 entries,
            // so even a cause chain that loops back on itself ends.
            for (Throwable t = throwable; t != null && exceptions.size() < 10; t = t.getCause()) {
                exceptions.add(exceptionOf(t));
            }
            // Innermost cause first, as the collector expects.
            Collections.reverse(exceptions);
            report.put("exception", new JSONObject().put("values", ReportUtils.toJsonArray(exceptions)));
        }
        return report;
    }

    private static Map<String, Object> exceptionOf(Throwable throwable) {
        // name.first becomes the exception's module and name.second its type.
        Pair<String, String> name = ReportUtils.splitPackageName(throwable.getClass().getName());
        List<Map<String, Object>> frames = new ArrayList<>();
        StackTraceElement[] trace = throwable.getStackTrace();
        // Frames run from the outermost call to the one that threw.
        for (int i = trace.length - 1; i >= 0; i--) {
            StackTraceElement element = trace[i];
            Map<String, Object> frame = new HashMap<>();
            frame.put("module", element.getClassName());
            frame.put("function", element.getMethodName());
            if (element.getFileName() != null) {
                frame.put("filename", element.getFileName());
            }
            // StackTraceElement gives a negative line number when none is known, and that value is
            // sent as it is.
            frame.put("lineno", element.getLineNumber());
            // A frame counts as in_app unless ReportUtils.isOtherProcess claims its class.
            frame.put("in_app", !ReportUtils.isOtherProcess(element.getClassName()));
            frames.add(frame);
        }
        Map<String, Object> stacktrace = new HashMap<>();
        stacktrace.put("frames", frames);
        Map<String, Object> exception = new HashMap<>();
        exception.put("module", name.first);
        exception.put("type", name.second);
        // A null message leaves out the value key.
        if (throwable.getMessage() != null) {
            exception.put("value", throwable.getMessage());
        }
        exception.put("stacktrace", stacktrace);
        return exception;
    }
}
