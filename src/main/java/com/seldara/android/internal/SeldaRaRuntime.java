/*
 * Takes a snapshot of the package name, version code and name, and display metrics when built.
 * Device id, time zone and carrier name are read fresh on each call. get() builds a new snapshot
 * every time, so nothing carries over between requests.
 */
package com.seldara.android.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.TimeZone;

/**
 * What the requests say of the app and the device.
 */
public final class SeldaRaRuntime {
  public final String packageName;
  public final String versionCode;
  public final String versionName;
  public final int displayWidth;
  public final int displayHeight;
  public final float displayDensity;
  private final Context mContext;

  private SeldaRaRuntime(Context context) {
    mContext = context.getApplicationContext();
    packageName = mContext.getPackageName();
    PackageInfo info = null;
    try {
      info = mContext.getPackageManager().getPackageInfo(packageName, 0);
    }
    catch (Exception e) {
      RealGem.logError("Could not read the package info", e);
    }
    // On API 28 and later this uses the long version code, on older releases the int field. For
    // example, version code 42 becomes "42". A failed package lookup gives "0" here and an empty
    // versionName.
    versionCode = info != null ? Long.toString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode) : "0";
    versionName = info != null && info.versionName != null ? info.versionName : "";
    DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
    displayWidth = metrics.widthPixels;
    displayHeight = metrics.heightPixels;
    displayDensity = metrics.density;
  }

  public static SeldaRaRuntime get(Context context) {
    return new SeldaRaRuntime(context);
  }

  public String getDeviceId() {
    // Reads Settings.Secure on each call. getString returns null when the setting is absent.
    return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  public String getTimeZone() {
    // Read on each call, so a change of the device time zone shows up in the next request.
    return TimeZone.getDefault().getID();
  }

  public String getCarrierName() {
    TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    String name = telephony != null ? telephony.getNetworkOperatorName() : null;
    // Returns an empty string rather than null when there is no telephony service or no operator
    // name.
    return name != null ? name : "";
  }
}
