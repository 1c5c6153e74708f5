/*
 * Static helpers that report whether the device is interactive and format a timestamp to the
 * millisecond.
 */
package io.privonor.sdk.internal;

import android.content.Context;
import android.os.PowerManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Device state that the SDK's logs and error reports carry.
 */
final class DeviceInfo {
    static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // False when no PowerManager is available.
        return powerManager != null && powerManager.isInteractive();
    }

    static String formatTime(long millis) {
        // Creates a new SimpleDateFormat on each call, since instances are not safe to share
        // between threads. It uses the default time zone and US digits.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(millis));
    }
}
