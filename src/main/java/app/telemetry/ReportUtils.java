/*
 * Helpers for error reporting: deciding whether a class or package name belongs to another
 * process, splitting a dotted name into package and simple name, converting maps and collections
 * into org.json values, and sending a JSON report. sendErrorReport serializes a JsonObjectProvider
 * and hands it to postJson, which posts it asynchronously through HttpClient with
 * LoggingRequestCallback. The two JSON converters call each other for nested maps and collections.
 */
package app.telemetry;

import android.app.Application;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReportUtils {
    static boolean isNullOrEmpty(@Nullable String str) {
        return str == null || str.isEmpty();
    }

    // True for framework classes and for names that do not contain the current process's base name.
    public static boolean isOtherProcess(@NonNull String packageName) {
        // The process name comes from Application.getProcessName on API 28 and later, and before
        // that from ActivityThread by reflection. If reflection fails, the fallback is "PID" plus
        // the process id, which most names won't contain, so the result is usually true.
        if (packageName.startsWith("java") || packageName.startsWith("android")) {
            return true;
        }

        String processName;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processName = Application.getProcessName();
        } else {
            try {
                Class clazz = Class.forName("android.app.ActivityThread");
                Method getProcessName = clazz.getDeclaredMethod("currentProcessName");
                processName = (String)getProcessName.invoke(null);
            } catch (Exception e) {
                processName = StringBuilders.startBuilder("PID").append(android.os.Process.myPid()).toString();
            }
        }

        String baseProcessName = null;
        if (processName != null) {
            // Strips any ":suffix", so a secondary process named "com.example.app:remote" compares
            // as "com.example.app".
            String[] parts = processName.split(":");
            if (parts.length >= 1) {
                baseProcessName = parts[0];
            }
        }

        // For example, with base "com.example.app", "com.example.app.ui.Main" gives false and
        // "org.lib.Util" gives true; a null process name always gives false.
        return baseProcessName == null ? false : !packageName.contains(baseProcessName);
    }

    /**
     * Failures while building or sending the report are swallowed, so reporting never throws into
     * the caller.
     */
    static void sendErrorReport(JsonObjectProvider dataSource) {
        try {
            JSONObject body = dataSource.toJson();
            HashMap<String, String> headers = new HashMap<>(2);
            headers.put("Content-Type", "application/json");

            postJson(body, Collections.emptyMap(), headers);
        } catch (Exception e) {
            // Errors while reporting are ignored
        }
    }

    @NonNull
    static Pair<String, String> splitPackageName(@NonNull String fullName) {
        // For example, "a.b.Main" gives ("a.b", "Main"), and a name with no dot such as "Main"
        // gives ("", "Main").
        String[] parts = fullName.split("\\.");
        String lastPart = parts[parts.length - 1]; // The last part after the last dot

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length - 1; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(parts[i]);
        }

        return new Pair<>(sb.toString(), lastPart);
    }

    private static void postJson(JSONObject body, Map<String, String> params, Map<String, String> headers) {
        String url = "https://prod.telemetry.example/v1/frontend-error/sentry";

        // The full body is logged at debug level before it is sent.
        Log.d("TelemetrySentry", "HTTP POST " + url + " with JSON body " + body);

        HttpRequest request = new HttpRequest(url, headers, params, body.toString());

        try {
            // This returns immediately; the outcome is only logged by LoggingRequestCallback.
            HttpClient.executeAsync(request, new LoggingRequestCallback());
        } catch (Exception e) {
            Log.e("TelemetrySentry", "Exception while making network request.", e);
        }
    }

    /**
     * Converts each element by its runtime type, checked in order: maps and collections recurse,
     * providers serialize themselves, existing JSON values are kept, and numbers and booleans keep
     * their JSON type, with Float widened to double. Anything else becomes its toString(). A null
     * element reaches toString() and throws NullPointerException, and a NaN or infinite number
     * makes put throw JSONException.
     */
    static <T> JSONArray toJsonArray(@NonNull Collection<T> items) throws JSONException {
        JSONArray array = new JSONArray();
        for (T item : items) {
            if (item instanceof Map) {
                array.put(toJsonObject((Map<?, ?>) item));
            } else if (item instanceof Collection) {
                array.put(toJsonArray((Collection<?>) item));
            } else if (item instanceof JsonObjectProvider) {
                array.put(((JsonObjectProvider) item).toJson());
            } else if (item instanceof JsonArrayProvider) {
                array.put(((JsonArrayProvider) item).toJsonArray());
            } else if (item instanceof JSONObject || item instanceof JSONArray) {
                array.put(item);
            } else if (item instanceof Integer) {
                array.put(((Integer) item).intValue());
            } else if (item instanceof Long) {
                array.put(((Long) item).longValue());
            } else if (item instanceof Boolean) {
                array.put(((Boolean) item).booleanValue());
            } else if (item instanceof Float) {
                array.put(((Float) item).doubleValue());
            } else if (item instanceof Double) {
                array.put(((Double) item).doubleValue());
            } else {
                array.put(item.toString());
            }
        }
        return array;
    }

    /**
     * Uses the same dispatch as toJsonArray, with each key taken from toString(). Only List values
     * become arrays, so a Set falls through to its toString() text. A null key or value throws
     * NullPointerException.
     */
    static JSONObject toJsonObject(@NonNull Map<?, ?> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = entry.getKey().toString();
            Object value = entry.getValue();

            if (value instanceof Map) {
                json.put(key, toJsonObject((Map<?, ?>) value));
            } else if (value instanceof List) {
                json.put(key, toJsonArray((List<?>) value));
            } else if (value instanceof JsonObjectProvider) {
                json.put(key, ((JsonObjectProvider) value).toJson());
            } else if (value instanceof JsonArrayProvider) {
                json.put(key, ((JsonArrayProvider) value).toJsonArray());
            } else if (value instanceof JSONObject || value instanceof JSONArray) {
                json.put(key, value);
            } else if (value instanceof Integer) {
                json.put(key, ((Integer) value).intValue());
            } else if (value instanceof Long) {
                json.put(key, ((Long) value).longValue());
            } else if (value instanceof Boolean) {
                json.put(key, ((Boolean) value).booleanValue());
            } else if (value instanceof Float) {
                json.put(key, ((Float) value).doubleValue());
            } else if (value instanceof Double) {
                json.put(key, ((Double) value).doubleValue());
            } else {
                json.put(key, value.toString());
            }
        }
        return json;
    }
}
