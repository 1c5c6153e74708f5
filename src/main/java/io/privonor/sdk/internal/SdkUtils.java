package io.privonor.sdk.internal;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import telemetry.ResultCode;

final class SdkUtils {
    static String getAppName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    static int getTargetSdkVersion(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }

    /**
     * Whether the user gave this app usage access (the usage-stats app op).
     */
    static boolean isUsageAllowed(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) {
            return false;
        }
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Tracking stops without usage access, or for a fraud-blocked user ("m" is code 2).
     */
    static boolean isTrackingDisabled(Context context) {
        return !isUsageAllowed(context)
                || SharedPreferencesProvider.getInt(context, "m", ResultCode.of(1)) == ResultCode.of(2);
    }

    /**
     * The build's value of a property; this build takes each one's given default.
     */
    static String getBuildProperty(String defaultValue) {
        return defaultValue;
    }

    /**
     * ISO 8601 in UTC, as the backend takes dates.
     */
    static String formatDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
