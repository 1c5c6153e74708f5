/*
 * Builds the context part of a report as one JSON object with "device", "os" and "app" entries,
 * each produced by its own provider created from the same DeviceInfo. toJson calls the three
 * providers in that order on every call, and a JSONException from any of them propagates to the
 * caller.
 */
package app.telemetry;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContextJsonProvider implements JsonObjectProvider {
    private DeviceJsonProvider device;
    private OsJsonProvider os;
    private AppJsonProvider app;

    public ContextJsonProvider(DeviceInfo deviceInfo) {
        this.device = new DeviceJsonProvider(deviceInfo);
        this.os = new OsJsonProvider(deviceInfo);
        this.app = new AppJsonProvider(deviceInfo);
    }

    @Override
    @NonNull
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // A provider that is null leaves its key out of the object rather than writing a JSON
        // null.
        if (this.device != null) {
            json.put("device", this.device.toJson());
        }

        if (this.os != null) {
            json.put("os", this.os.toJson());
        }

        if (this.app != null) {
            json.put("app", this.app.toJson());
        }

        return json;
    }
}
