/*
 * Reads the OS getters into one JSONObject each time toJson runs; nothing is kept between calls.
 */
package app.telemetry;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The report's "os" section; values the DeviceInfo doesn't know are left out.
 */
public final class OsJsonProvider implements JsonObjectProvider {
    private final DeviceInfo info;

    public OsJsonProvider(DeviceInfo info) {
        this.info = info;
    }

    @Override
    @NonNull
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("name", "Android")
                .putOpt("version", info.getOsVersion())
                .putOpt("build", info.getBuildId())
                .putOpt("kernel_version", info.getKernelVersion())
                .putOpt("rooted", info.isRooted())
                .putOpt("uptime", info.getUptime());
    }
}
