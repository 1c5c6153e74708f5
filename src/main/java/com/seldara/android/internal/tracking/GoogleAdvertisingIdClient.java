/*
 * Reads the Google Play services advertising ID by calling AdvertisingIdClient through reflection.
 * The constructor asks the client to skip its GMS core version check. getAdvertisingIdInfo then
 * calls the static lookup with the application context and wraps the result, possibly null, in
 * Info. Info finds getId and isLimitAdTrackingEnabled on that result's runtime class once and
 * invokes them on demand. If a lookup fails it is logged, and Info falls back to a null ID and to
 * tracking reported as limited.
 */
package com.seldara.android.internal.tracking;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.seldara.android.internal.RealGem;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.reflect.Method;

final class GoogleAdvertisingIdClient {
  private final Context mContext;
  private final Class mAdvertisingIdClientClass;

  GoogleAdvertisingIdClient(Context context) {
    // The application context is kept so this object does not hold on to an Activity.
    mContext = context.getApplicationContext();
    mAdvertisingIdClientClass = AdvertisingIdClient.class;
    setShouldSkipGmsCoreVersionCheck(true);
  }

  private void setShouldSkipGmsCoreVersionCheck(boolean value) {
    if (mAdvertisingIdClientClass != null) {
      try {
        mAdvertisingIdClientClass
            .getMethod("setShouldSkipGmsCoreVersionCheck", boolean.class)
            .invoke(null, value);
      }
      catch (Exception e) {
        RealGem.logError("Could not setShouldSkipGmsCoreVersionCheck", e);
      }
    }
  }

  @NonNull Info getAdvertisingIdInfo() {
    Object info = null;
    if (mAdvertisingIdClientClass != null) {
      try {
        // The method is static, so it is invoked with a null receiver. Any failure, including one
        // thrown inside the Play services call, is logged and leaves info null, which Info treats
        // as unknown.
        info = mAdvertisingIdClientClass
            .getMethod("getAdvertisingIdInfo", Context.class)
            .invoke(null, mContext);
      }
      catch (Exception e) {
        RealGem.logError("Could not getAdvertisingIdInfo", e);
      }
    }

    return new Info(info);
  }

  static final class Info {
    private final Object mProxy;
    private final Method mIsLimitAdTrackingEnabledMethod;
    private final Method mGetIdMethod;

    private Info(@Nullable Object delegate) {
      mProxy = delegate;

      Method isLimitAdTrackingEnabledMethod = null;
      Method getIdMethod = null;
      if (mProxy != null) {
        Class clazz = mProxy.getClass();
        // Both lookups share one try. If getId is missing, the limit-tracking method found just
        // before is kept and only the ID falls back to null.
        try {
          isLimitAdTrackingEnabledMethod = clazz.getMethod("isLimitAdTrackingEnabled");
          getIdMethod = clazz.getMethod("getId");
        }
        catch (NoSuchMethodException ignore) {
        }
      }

      mIsLimitAdTrackingEnabledMethod = isLimitAdTrackingEnabledMethod;
      mGetIdMethod = getIdMethod;
    }

    String getId() {
      String id = null;
      if (mProxy != null && mGetIdMethod != null) {
        try {
          id = (String) mGetIdMethod.invoke(mProxy);
        }
        catch (Exception e) {
        }
      }

      return id;
    }

    boolean isLimitAdTrackingEnabled() {
      boolean enabled = true;
      if (mProxy != null && mIsLimitAdTrackingEnabledMethod != null) {
        try {
          // A null return fails on unboxing and is caught, so the result stays true.
          enabled = (Boolean) mIsLimitAdTrackingEnabledMethod.invoke(mProxy);
        }
        catch (Exception e) {
        }
      }

      return enabled;
    }
  }
}
