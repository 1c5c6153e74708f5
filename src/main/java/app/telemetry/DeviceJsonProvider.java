/*
 * Reads the hardware, locale, battery, memory and storage getters into one JSONObject each time
 * toJson runs; nothing is kept between calls.
 */
package app.telemetry;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The report's "device" section; values the DeviceInfo doesn't know are left out.
 */
public final class DeviceJsonProvider implements JsonObjectProvider {
    private final DeviceInfo info;

    public DeviceJsonProvider(DeviceInfo info) {
        this.info = info;
    }

    @Override
    @NonNull
    public JSONObject toJson() throws JSONException {
        // The screen sizes use put because their getters return a primitive int and so always have
        // a value. The rest use putOpt, so for example a missing battery intent leaves out both
        // battery_level and charging.
        return new JSONObject()
                .putOpt("model", info.getModel())
                .putOpt("brand", info.getBrand())
                .putOpt("manufacturer", info.getManufacturer())
                .putOpt("arch", info.getArchitecture())
                .putOpt("id", info.getDeviceId())
                .putOpt("timezone", info.getTimezone())
                .putOpt("locale", info.getLocale())
                .putOpt("battery_level", info.getBatteryLevel())
                .putOpt("charging", info.isCharging())
                .putOpt("memory_size", info.getTotalMemory())
                .putOpt("free_storage", info.getFreeStorage())
                .putOpt("storage_size", info.getStorageSize())
                .put("screen_width_pixels", info.getScreenWidth())
                .put("screen_height_pixels", info.getScreenHeight())
                .putOpt("screen_density", info.getDensity())
                .putOpt("boot_time", info.getBootTime());
    }
}
