/*
 * Fetches the advertising id info from GoogleAdvertisingIdClient on first use and keeps it in a
 * volatile field. Both getters then answer from that stored result.
 */
package com.seldara.android.internal.tracking;

import android.content.Context;

/**
 * The Google advertising id and whether the user lets ads track; read once, off the main thread.
 */
public final class AdTracking {
  private final GoogleAdvertisingIdClient mClient;
  private volatile GoogleAdvertisingIdClient.Info mInfo;

  public AdTracking(Context context) {
    mClient = new GoogleAdvertisingIdClient(context);
  }

  private GoogleAdvertisingIdClient.Info info() {
    if (mInfo == null) {
      // Fetched only while nothing is stored. Concurrent first calls may each fetch, and the last
      // write is kept.
      mInfo = mClient.getAdvertisingIdInfo();
    }
    return mInfo;
  }

  public boolean isGoogleAdTrackingEnabled() {
    return !info().isLimitAdTrackingEnabled();
  }

  public String getGoogleAdvertisingId() {
    return info().getId();
  }
}
