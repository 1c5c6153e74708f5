/*
 * Receives app.telemetry request results and routes them. An attached exception goes to onError. A
 * trimmed body starting with { or [ is parsed as a JSON object or array. Anything else goes to
 * onStringResponse. Subclasses override the typed hooks, and calling super keeps the success
 * count. Errors are converted into HttpException before they reach the overridable onError.
 */
package io.privonor.sdk.internal;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.telemetry.HttpException;
import app.telemetry.HttpResponse;
import app.telemetry.RequestCallback;

/**
 * Turns a backend answer into the call that fits its body, or into onError. The default bodies log
 * and count the request: dk_stat_f/dk_stat_h for requests, dk_stat_g/dk_stat_i for events.
 */
class BackendCallback implements RequestCallback {
    private final Context context;
    /**
     * Preference counter keys, incremented on success and on failure. countAsEvent switches both
     * to the event keys.
     */
    private String successCounter = "dk_stat_f";
    private String failureCounter = "dk_stat_h";

    BackendCallback(Context context) {
        this.context = context;
    }

    /**
     * Must be called before the result arrives, because the counters are read when it does.
     * BackendClient.postEvent calls it before executing.
     */
    final void countAsEvent() {
        successCounter = "dk_stat_g";
        failureCounter = "dk_stat_i";
    }

    @Override
    public final void onSuccess(HttpResponse response) {
        if (response.exception != null) {
            onError(response.exception);
            return;
        }
        // A null body is treated as empty, so it falls through to onStringResponse with an empty
        // string.
        String body = response.body == null ? "" : response.body.trim();
        try {
            if (body.startsWith("{")) {
                onObjectResponse(new JSONObject(body));
                return;
            }
            if (body.startsWith("[")) {
                onArrayResponse(new JSONArray(body));
                return;
            }
        } catch (JSONException e) {
            // Text that looks like JSON but fails to parse is logged, then delivered as a string.
            // By default it still counts as a success.
            Logger.warn("Playtime", "Backend answer is not JSON", e);
        }
        onStringResponse(body);
    }

    @Override
    public final void onError(Exception exception) {
        // Other exceptions are wrapped with code 702. For example, an IOException becomes an
        // HttpException with code 702 and the IOException as its cause.
        onError(exception instanceof HttpException
                ? (HttpException) exception
                : new HttpException("Backend request failed", exception, 702));
    }

    private void succeeded() {
        // Increments whichever counter is currently selected, after countAsEvent if it was called.
        new SharedPreferencesProvider.Editor().incrementCounter(successCounter).apply(context);
        Logger.debug("Playtime", "Backend request succeeded");
    }

    /**
     * All default hooks count a success. Overrides keep that count only by calling super.
     */
    public void onObjectResponse(JSONObject data) {
        succeeded();
    }

    public void onArrayResponse(JSONArray data) {
        succeeded();
    }

    public void onStringResponse(String data) {
        succeeded();
    }

    public void onBytesResponse(byte[] data) {
        succeeded();
    }

    public void onError(HttpException exception) {
        new SharedPreferencesProvider.Editor().incrementCounter(failureCounter).apply(context);
        Logger.error("Playtime", "Backend request failed with " + exception.getCode(), exception);
    }
}
