/*
 * Reads the SDK's settings once per get call from this app's manifest meta-data and debug flag
 * into final fields.
 */
package com.seldara.android.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The SDK's settings, from the app's manifest meta-data: "seldara.app_id",
 * "seldara.offerwall_enabled" (true when absent) and "seldara.base_url".
 */
public final class Config {
  public final int applicationId;
  public final boolean offerwallEnabled;
  public final boolean debuggable;
  public final String baseUrl;

  private Config(ApplicationInfo info) {
    // Without meta-data an empty bundle gives the defaults: app id 0, offer wall enabled, base URL
    // null.
    Bundle meta = info.metaData != null ? info.metaData : new Bundle();
    applicationId = meta.getInt("seldara.app_id");
    offerwallEnabled = meta.getBoolean("seldara.offerwall_enabled", true);
    baseUrl = meta.getString("seldara.base_url");
    // Taken from the application flags, not from meta-data.
    debuggable = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }

  public static Config get(Context context) {
    try {
      // GET_META_DATA is needed, otherwise metaData is left null.
      return new Config(context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA));
    }
    catch (PackageManager.NameNotFoundException e) {
      // The app's own package should always be found, so a failure here becomes an unchecked
      // IllegalStateException.
      throw new IllegalStateException(e);
    }
  }
}
