/*
 * Builds and shares the HTTP stack for the SeldaRa API. getRetrofitService lazily creates one
 * Retrofit service whose OkHttp client runs two interceptors in order. The first adds device, app
 * and session query parameters and the WebView user agent to requests under the base URL. The
 * second hands each request to an optional caller-set interceptor. The offerwall URL gets the same
 * parameters, plus any optional fields set through the synchronized field methods, but it is built
 * as a string rather than requested.
 */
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

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class Transport {
  private final Context mContext;
  private final SessionIdProvider mSessionIdProvider;
  /**
   * The map is replaced as a whole rather than mutated, so a request reading it sees one
   * consistent map.
   */
  private volatile Map<String, String> mOptionalFields;
  private final AdTracking mAdTracking;

  private final String mSeldaRaBaseUrl;
  private Interceptor mTrafficInterceptor;
  /**
   * Volatile so the double-checked creation below hands a fully built service to other threads.
   */
  private volatile RetrofitService mService;

  public Transport(Context context, SessionIdProvider sessionIdProvider, String url) {
    mContext = context.getApplicationContext();
    mSessionIdProvider = sessionIdProvider;
    mSeldaRaBaseUrl = url;
    mAdTracking = new AdTracking(context);
  }

  public RetrofitService getRetrofitService() {
    if (mService == null) {
      synchronized (this) {
        if (mService == null) {
          // callTimeout caps the whole call, including redirects and reading the body, at 30
          // seconds.
          OkHttpClient.Builder builder = new OkHttpClient.Builder()
              .callTimeout(30L, TimeUnit.SECONDS)
              .addInterceptor(new Interceptor() {
                // Resolved through WebSettings.getDefaultUserAgent with the application context
                // when a matching request needs it.
                final SingletonReference<String, Context> userAgent =
                    new SingletonReference<>(WebSettings::getDefaultUserAgent);

                // Requests to the SeldaRa API carry the SDK query parameters and the WebView user agent.
                @Override
                public Response intercept(Chain chain) throws IOException {
                  Request request = chain.request();
                  HttpUrl url = request.url();
                  // This is a plain prefix match, so a get(url) to another host passes through
                  // unchanged.
                  if (url.toString().startsWith(mSeldaRaBaseUrl)) {
                    Request.Builder newRequest = request.newBuilder()
                        .url(appendSeldaRaQueryParams(url.newBuilder()).build())
                        .header("User-Agent", userAgent.get(mContext));

                    request = newRequest.build();
                  }

                  return chain.proceed(request);
                }
              })
              .addInterceptor(chain -> {
                // Read once into a local so a concurrent setHttpInterceptor cannot change it
                // between the null check and the call.
                Interceptor tempTrafficInterceptor = mTrafficInterceptor;
                return tempTrafficInterceptor != null
                    ? tempTrafficInterceptor.intercept(chain)
                    : chain.proceed(chain.request());
              });

          // Retrofit rejects a base URL whose path does not end in a slash, so the url given to
          // the constructor must end in one.
          mService = new Retrofit.Builder()
              .baseUrl(mSeldaRaBaseUrl)
              .addConverterFactory(GsonConverterFactory.create(Data.jsonParser()))
              .client(builder.build())
              .build()
              .create(RetrofitService.class);
        }
      }
    }

    return mService;
  }

  public String getBaseUrl() {
    return mSeldaRaBaseUrl;
  }

  private HttpUrl.Builder appendSeldaRaQueryParams(HttpUrl.Builder builder) {
    Config config = Config.get(mContext);
    SeldaRaRuntime runtime = SeldaRaRuntime.get(mContext);
    // The advertising ID is sent only when tracking is enabled, while ad_tracking_enabled is
    // always sent, as true or false.
    boolean adTrackingEnabled = mAdTracking.isGoogleAdTrackingEnabled();
    if (adTrackingEnabled) {
      builder.addQueryParameter("gaid", mAdTracking.getGoogleAdvertisingId());
    }

    builder.addQueryParameter("ad_tracking_enabled", Boolean.toString(adTrackingEnabled));

    builder
        .addQueryParameter("appid", Integer.toString(config.applicationId))
        .addQueryParameter("platform", "Android")
        .addQueryParameter("sdk_type", "Android")
        .addQueryParameter("osversion", Build.VERSION.RELEASE)
        .addQueryParameter("device", Build.MODEL)
        .addQueryParameter("devicename", runtime.getDeviceId())
        .addQueryParameter("sdk_version", "4.0.2")
        .addQueryParameter("pkg_id", runtime.packageName)
        .addQueryParameter("pkg_rev", runtime.versionCode)
        .addQueryParameter("app_version", runtime.versionName)
        .addQueryParameter("display_w", Integer.toString(runtime.displayWidth))
        .addQueryParameter("display_h", Integer.toString(runtime.displayHeight))
        .addQueryParameter("display_d", Float.toString(runtime.displayDensity))
        .addQueryParameter("language_code", Locale.getDefault().getISO3Language())
        .addQueryParameter("timezone", runtime.getTimeZone())
        .addQueryParameter("carrier_name", runtime.getCarrierName())
        .addQueryParameter("app_session_id", mSessionIdProvider.getSessionId());

    // One volatile read, so the loop below walks a single map even if the fields are replaced
    // meanwhile.
    Map<String, String> optionalFields = mOptionalFields;
    if (optionalFields != null) {
      if (config.debuggable) {
        Log.i("SeldaRa", "Sending extra fields: " + optionalFields);
      }

      // addQueryParameter appends, so an optional key that matches a standard name, say appid,
      // adds a second appid rather than replacing the first.
      for (Map.Entry<String, String> entry : optionalFields.entrySet()) {
        builder.addQueryParameter(entry.getKey(), entry.getValue());
      }
    }

    return builder;
  }

  public String getOfferwallUrl(String salt) {
    // This URL is not fetched through the client, so the interceptor never sees it. The common
    // parameters are appended here instead, after salt and location.
    return appendSeldaRaQueryParams(HttpUrl.get(mSeldaRaBaseUrl)
        .newBuilder()
        .addPathSegment("wall")
        .addQueryParameter("salt", salt)
        .addQueryParameter("location", "sdk"))
        .toString();
  }

  /**
   * The first call stores a copy, so later changes to the caller's map are not seen. Later calls
   * merge into a new copy that replaces it, so a request reading the old one is not disturbed, and
   * a repeated key takes the new value.
   */
  public synchronized void addOptionalFields(Map<String, String> fields) {
    Map<String, String> optionalFields = mOptionalFields;
    if (optionalFields != null) {
      optionalFields = new HashMap<>(optionalFields);
      optionalFields.putAll(fields);
      mOptionalFields = optionalFields;
    }
    else {
      // Both methods lock this object, so the nested call simply re-enters the same monitor.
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

  public synchronized void setOptionalFields(Map<String, String> fields) {
    // Unlike addOptionalFields, this discards all earlier fields.
    mOptionalFields = new HashMap<>(fields);
  }

  public void setHttpInterceptor(Interceptor interceptor) {
    // The second interceptor reads this on every request, so a change applies even after the
    // service exists. It sees the already rewritten request, and null restores plain pass-through.
    mTrafficInterceptor = interceptor;
  }

  public void followRedirects(String url) {
    // The request is queued asynchronously, and OkHttp follows redirects by default. The result
    // and any failure are ignored.
    Call<ResponseBody> call = getRetrofitService().get(url);
    call.enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> completedCall, retrofit2.Response<ResponseBody> response) {
      }

      @Override
      public void onFailure(Call<ResponseBody> failedCall, Throwable throwable) {
      }
    });
  }
}
