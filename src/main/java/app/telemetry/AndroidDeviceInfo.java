/*
 * Answers every DeviceInfo query on demand from Build constants, system properties, Settings, the
 * sticky battery broadcast, ActivityManager, StatFs on the data directory, display metrics and the
 * PackageManager entry for the app itself. Nothing is cached, so two calls can give different
 * values. The JSON providers call these getters afresh each time a report is built.
 */
package app.telemetry;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

/**
 * DeviceInfo read from the Android APIs. Values are read when asked for, so the lifecycle calls
 * have nothing to do; a value that can't be read is null.
 */
public final class AndroidDeviceInfo implements DeviceInfo {
    private final Context context;

    public AndroidDeviceInfo(Context context) {
        // Keeps the application context, so holding this object doesn't keep an Activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * All five lifecycle calls are no-ops because no state is loaded ahead of time.
     */
    @Override public void init() { }
    @Override public void load() { }
    @Override public void update() { }
    @Override public void reset() { }
    @Override public void refresh() { }

    @Override public String getModel() { return Build.MODEL; }
    @Override public String getBrand() { return Build.BRAND; }
    @Override public String getManufacturer() { return Build.MANUFACTURER; }
    @Override public String getTimezone() { return TimeZone.getDefault().getID(); }
    @Override public String getLocale() { return Locale.getDefault().toString(); }
    /**
     * The first ABI is the device's preferred one; an empty list gives null.
     */
    @Override public String getArchitecture() { return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : null; }
    @Override public String getKernelVersion() { return System.getProperty("os.version"); }

    @Override
    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private Intent batteryStatus() {
        // With a null receiver nothing is registered; the call just returns the last sticky
        // ACTION_BATTERY_CHANGED intent, or null when there is none.
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public Integer getBatteryLevel() {
        Intent status = batteryStatus();
        if (status == null) {
            return null;
        }
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // A missing extra reads as -1 and gives null, and scale 0 is refused before the division;
        // level 45 with scale 50 gives 45 * 100 / 50 = 90, and integer division rounds down.
        return level < 0 || scale <= 0 ? null : level * 100 / scale;
    }

    @Override
    public Boolean isCharging() {
        Intent status = batteryStatus();
        // EXTRA_PLUGGED is non-zero for any power source; a missing extra defaults to 0 and reads
        // as not charging.
        return status == null ? null : status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    @Override
    public Boolean isRooted() {
        // Checks two fixed su paths only; any other sign of root isn't looked for.
        return new File("/system/xbin/su").exists() || new File("/system/bin/su").exists();
    }

    @Override
    public Long getTotalMemory() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        // totalMem is in bytes.
        return info.totalMem;
    }

    @Override
    public Long getFreeStorage() {
        // Bytes available to the app on the data partition; getStorageSize gives that partition's
        // total size.
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBytes();
    }

    @Override
    public Long getStorageSize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getTotalBytes();
    }

    private DisplayMetrics metrics() {
        return context.getResources().getDisplayMetrics();
    }

    @Override public int getScreenWidth() { return metrics().widthPixels; }
    @Override public int getScreenHeight() { return metrics().heightPixels; }
    @Override public Double getDensity() { return (double) metrics().density; }
    @Override public String getOsVersion() { return Build.VERSION.RELEASE; }
    @Override public String getBuildId() { return Build.DISPLAY; }
    /**
     * Wall clock minus time since boot: now at 1 000 000 ms with 400 000 ms elapsed gives 600 000.
     * A change to the wall clock shifts the result.
     */
    @Override public Long getBootTime() { return System.currentTimeMillis() - SystemClock.elapsedRealtime(); }
    @Override public Long getUptime() { return SystemClock.elapsedRealtime(); }

    @Override
    public String getAppName() {
        // loadLabel returns a CharSequence; String.valueOf turns it into a String.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    @Override public String getPackageName() { return context.getPackageName(); }

    private PackageInfo packageInfo() {
        try {
            // Flags 0 ask for no extra sections. Any exception gives null, which the three getters
            // below pass on as null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getAppVersion() {
        PackageInfo info = packageInfo();
        return info == null ? null : info.versionName;
    }

    @Override
    public String getInstallerName() {
        try {
            // Any exception gives null rather than reaching the report builder.
            return context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Long getInstallTime() {
        PackageInfo info = packageInfo();
        return info == null ? null : info.firstInstallTime;
    }

    @Override
    public Long getUpdateTime() {
        PackageInfo info = packageInfo();
        return info == null ? null : info.lastUpdateTime;
    }

    @Override
    public Boolean isDebuggable() {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
