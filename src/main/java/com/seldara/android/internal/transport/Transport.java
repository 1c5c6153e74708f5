package com.seldara.android.internal.transport;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.WebSettings;

import com.seldara.android.internal.SeldaRaRuntime;
import com.seldara.android.internal.Config;
import com.seldara.android.internal.SessionIdProvider;
import com.seldara.android.internal.SingletonReference;
import com.seldara.android.internal.data.Data;
import com.seldara.android.internal.tracking.AdTracking;

import ie.b0_2;
import ie.d0_2;
import ie.e0_2;
import ie.v_2;
import ie.w_2;
import ie.z_2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ze.d_2;
import ze.f_2;
import ze.x_2;
import ze.y_2;

public final class Transport {
  private final Context mContext;
  private final SessionIdProvider mSessionIdProvider;
  private volatile Map<String, String> mOptionalFields;
  private final AdTracking mAdTracking;

  private final String mSeldaRaBaseUrl;
  private w_2 mTrafficInterceptor;
  private volatile RetrofitService mService;

  public Transport(Context context, SessionIdProvider sessionIdProvider, String url) {
    mContext = context.getApplicationContext();
    mSessionIdProvider = sessionIdProvider;
    mSeldaRaBaseUrl = url;
    mAdTracking = new AdTracking(context);
  }

  public RetrofitService getRetrofitService() {
    // Double-checked lazy creation. Because mService is volatile, a thread that sees it non-null
    // sees it fully built.
    if (mService == null) {
      synchronized (this) {
        if (mService == null) {
          z_2.a_2 builder = new z_2.a_2()
              .L(30L, TimeUnit.SECONDS)
              .a(new w_2() {
                final SingletonReference<String, Context> userAgent =
                    new SingletonReference<>(WebSettings::getDefaultUserAgent);

                // Requests to the SeldaRa API carry the SDK query parameters and the WebView user agent.
                @Override
                public d0_2 intercept(a_2 chain) throws IOException {
                  b0_2 request = chain.D();
                  v_2 url = request.k();
                  // Only requests under the base URL get the SDK parameters and user agent. Other
                  // URLs, such as those passed to followRedirects, go out unchanged.
                  if (url.toString().startsWith(mSeldaRaBaseUrl)) {
                    b0_2.a_2 newRequest = request.i()
                        .q(appendSeldaRaQueryParams(url.k()).d())
                        .f("User-Agent", userAgent.get(mContext));

                    request = newRequest.b();
                  }

                  return chain.a(request);
                }
              })
              .a(chain -> {
                // Read once into a local so that a concurrent setHttpInterceptor cannot swap it
                // between the check and the call. With none set, the request proceeds unchanged.
                w_2 tempTrafficInterceptor = mTrafficInterceptor;
                return tempTrafficInterceptor != null
                    ? tempTrafficInterceptor.intercept(chain)
                    : chain.a(chain.D());
              });

          mService = new y_2.b_2()
              .c(mSeldaRaBaseUrl)
              .a(af.a_2.f(Data.jsonParser()))
              .f(builder.b())
              .d()
              .b(RetrofitService.class);
        }
      }
    }

    return mService;
  }

  public String getBaseUrl() {
    return mSeldaRaBaseUrl;
  }

  private v_2.a_2 appendSeldaRaQueryParams(v_2.a_2 builder) {
    Config config = Config.get(mContext);
    SeldaRaRuntime runtime = SeldaRaRuntime.get(mContext);
    boolean adTrackingEnabled = mAdTracking.isGoogleAdTrackingEnabled();
    // gaid is sent only when tracking is enabled, while ad_tracking_enabled is always sent.
    if (adTrackingEnabled) {
      builder.H("gaid", mAdTracking.getGoogleAdvertisingId());
    }

    builder.H("ad_tracking_enabled", Boolean.toString(adTrackingEnabled));

    builder
        .H("appid", Integer.toString(config.applicationId))
        .H("platform", "Android")
        .H("sdk_type", "Android")
        .H("osversion", Build.VERSION.RELEASE)
        .H("device", Build.MODEL)
        .H("devicename", runtime.getDeviceId())
        .H("sdk_version", "4.0.2")
        .H("pkg_id", runtime.packageName)
        .H("pkg_rev", runtime.versionCode)
        .H("app_version", runtime.versionName)
        .H("display_w", Integer.toString(runtime.displayWidth))
        .H("display_h", Integer.toString(runtime.displayHeight))
        .H("display_d", Float.toString(runtime.displayDensity))
        .H("language_code", Locale.getDefault().getISO3Language())
        .H("timezone", runtime.getTimeZone())
        .H("carrier_name", runtime.getCarrierName())
        .H("app_session_id", mSessionIdProvider.getSessionId());

    // One read of the volatile reference. Extra fields are appended after the fixed ones on every
    // request.
    Map<String, String> optionalFields = mOptionalFields;
    if (optionalFields != null) {
      if (config.debuggable) {
        Log.i("SeldaRa", "Sending extra fields: " + optionalFields);
      }

      for (Map.Entry<String, String> entry : optionalFields.entrySet()) {
        builder.H(entry.getKey(), entry.getValue());
      }
    }

    return builder;
  }

  /**
   * Built directly rather than through the interceptor, so it gets the shared parameters here.
   * salt and location come before them.
   */
  public String getOfferwallUrl(String salt) {
    return appendSeldaRaQueryParams(v_2.m(mSeldaRaBaseUrl)
        .k()
        .b("wall")
        .H("salt", salt)
        .H("location", "sdk"))
        .toString();
  }

  /**
   * The first call stores a copy, so later changes to the caller's map are not seen. Later calls
   * merge into that copy, and a repeated key takes the new value.
   */
  public synchronized void addOptionalFields(Map<String, String> fields) {
    Map<String, String> optionalFields = mOptionalFields;
    if (optionalFields != null) {
      optionalFields.putAll(fields);
    }
    else {
      setOptionalFields(fields);
    }
  }

  public synchronized boolean hasOptionalField(String key) {
    Map<String, String> optionalFields = mOptionalFields;
    if (optionalFields != null) {
      return optionalFields.containsKey(key);
    }

    return false;
  }

  /**
   * Replaces all fields with a copy. A null map throws.
   */
  public synchronized void setOptionalFields(Map<String, String> fields) {
    mOptionalFields = new HashMap<>(fields);
  }

  public void setHttpInterceptor(w_2 interceptor) {
    mTrafficInterceptor = interceptor;
  }

  /**
   * Both the response and the failure are ignored; the request is only sent.
   */
  public void followRedirects(String url) {
    d_2<e0_2> call = mService.get(url);
    call.b(new f_2<e0_2>() {
      @Override
      public void onResponse(d_2<e0_2> completedCall, x_2<e0_2> response) {
      }

      @Override
      public void onFailure(d_2<e0_2> failedCall, Throwable throwable) {
      }
    });
  }
}
