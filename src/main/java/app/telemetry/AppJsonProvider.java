/*
 * Reads the app-level DeviceInfo getters into one JSONObject each time toJson runs; nothing is
 * kept between calls.
 */
package app.telemetry;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The report's "app" section; values the DeviceInfo doesn't know are left out.
 */
public final class AppJsonProvider implements JsonObjectProvider {
    private final DeviceInfo info;

    public AppJsonProvider(DeviceInfo info) {
        this.info = info;
    }

    @Override
    @NonNull
    public JSONObject toJson() throws JSONException {
        // putOpt drops a key whose value is null: when getInstallerName returns null the object
        // has no installer key at all.
        return new JSONObject()
                .putOpt("app_name", info.getAppName())
                .putOpt("app_identifier", info.getPackageName())
                .putOpt("app_version", info.getAppVersion())
                .putOpt("installer", info.getInstallerName())
                .putOpt("install_time", info.getInstallTime())
                .putOpt("update_time", info.getUpdateTime())
                .putOpt("debuggable", info.isDebuggable());
    }
}
