/*
 * Builds JSON bodies for the SDK's endpoints and hands them to app.telemetry.HttpClient. Calls are
 * asynchronous with a BackendCallback, except trackUsage, which waits and returns the response.
 * Every request goes through request() and url(), so a missing base URL throws before anything is
 * sent. Some calls also write to SharedPreferencesProvider: the api key on init, a flag once a
 * test user is created, and the usage counters.
 */
package io.privonor.sdk.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.telemetry.HttpClient;
import app.telemetry.HttpRequest;
import app.telemetry.HttpResponse;

/**
 * Talks JSON to the SDK's backend over app.telemetry.HttpClient. The backend's address is the
 * manifest meta-data "privonor.base_url", read for every request.
 */
final class BackendClient {
    /**
     * Created lazily under the class lock. It holds no fields, so every caller shares one
     * instance.
     */
    private static BackendClient instance;

    static synchronized BackendClient getInstance(Context context) {
        if (instance == null) {
            instance = new BackendClient();
        }
        return instance;
    }

    /**
     * Throws if the package lookup fails or if the meta-data value is missing or fails
     * StringValidator. The path is appended directly. For example, a base ending in "/api/" with
     * "v1/init" gives ".../api/v1/init", so the base needs its trailing slash.
     */
    private static String url(Context context, String path) throws Exception {
        Bundle meta = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        String base = meta != null ? meta.getString("privonor.base_url") : null;
        if (!StringValidator.isValid(base)) {
            throw new IllegalStateException("privonor.base_url is not set in the manifest");
        }
        return base + path;
    }

    private static HttpRequest request(Context context, String path, JSONObject body) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        return new HttpRequest(url(context, path), headers, null, body.toString());
    }

    /**
     * Opens the SDK for this api key and user; the api key is kept for the diagnostics.
     */
    void execute(Context context, String apiKey, String userId, BackendCallback callback) throws Exception {
        // Stored under "h" before sending, so the key is saved even when the request fails.
        new SharedPreferencesProvider.Editor().putString("h", apiKey).apply(context);
        JSONObject body = new JSONObject()
                .put("api_key", apiKey)
                .put("user_id", userId)
                .put("package_name", context.getPackageName());
        HttpClient.executeAsync(request(context, "v1/init", body), callback);
    }

    void createTestUser(Context context, String apiKey, String userId) throws Exception {
        JSONObject body = new JSONObject().put("api_key", apiKey).put("user_id", userId);
        // Counts the success through super. It sets "bo" only for an object answer; array or text
        // answers leave it unset.
        HttpClient.executeAsync(request(context, "v1/test_user", body), new BackendCallback(context) {
            @Override
            public void onObjectResponse(JSONObject data) {
                super.onObjectResponse(data);
                new SharedPreferencesProvider.Editor().putBoolean("bo", true).apply(context);
            }
        });
    }

    /**
     * Sends a dump of the SDK's preferences with the post_data report fields.
     */
    void postData(Context context, String apiKey, String userId, BackendCallback callback) throws Exception {
        // Uses a fresh UUID and the current date on each call, so every upload carries its own
        // report id.
        Bundle report = PrivonorActionReceiver.buildPostDataBundle(context, UUID.randomUUID().toString(), new Date());
        JSONObject body = new JSONObject().put("api_key", apiKey).put("user_id", userId);
        for (String key : report.keySet()) {
            // Report keys are written after api_key and user_id, so a report key with the same
            // name would replace those values.
            body.put(key, report.get(key));
        }
        // The whole preference map, sent as a nested object.
        body.put("prefs", new JSONObject(SharedPreferencesProvider.getAll(context)));
        HttpClient.executeAsync(request(context, "v1/data", body), callback);
    }

    void postEvent(Context context, String event, String source, String label, JSONObject value,
                   BackendCallback callback) throws Exception {
        JSONObject body = new JSONObject()
                .put("event", event)
                .put("source", source)
                .putOpt("label", label)
                .putOpt("value", value)
                .put("time", SdkUtils.formatDate(System.currentTimeMillis()));
        BackendCallback eventCallback = callback != null ? callback : new BackendCallback(context);
        // Switches to the event counters even on a callback supplied by the caller.
        eventCallback.countAsEvent();
        HttpClient.executeAsync(request(context, "v1/events", body), eventCallback);
    }

    void sendInstalledApps(Context context, Collection<PartnerAppInfo> apps, BackendCallback callback) throws Exception {
        JSONArray list = new JSONArray();
        for (PartnerAppInfo app : apps) {
            list.put(app.toJson());
        }
        HttpClient.executeAsync(request(context, "v1/installed_apps", new JSONObject().put("apps", list)), callback);
    }

    /**
     * Sends usage sessions on the calling thread, which must not be the main thread.
     */
    HttpResponse trackUsage(Context context, String transactionId, JSONArray sessions) throws Exception {
        JSONObject body = new JSONObject().put("transaction_id", transactionId).put("sessions", sessions);
        HttpResponse response = HttpClient.execute(request(context, "v1/usage", body));
        new SharedPreferencesProvider.Editor()
                .incrementCounter(response.isSuccessful() ? "dk_stat_f" : "dk_stat_h").apply(context);
        return response;
    }
}
