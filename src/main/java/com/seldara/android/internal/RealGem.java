/*
 * Holds the process-wide SDK instance for one application context, built by init. Construction
 * reads Config for the base URL. It creates a SessionTracker registered on the Application, a
 * Transport that uses that tracker, and an Offerwall over that transport. Each session start
 * enqueues a trackSession call on the transport's Retrofit service and is also delivered to the
 * Offerwall, which is registered as a second session callback. Offer-completion polling is
 * switched on when the instance is built.
 */
package com.seldara.android.internal;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.seldara.android.internal.data.SessionStartAction;
import com.seldara.android.internal.offerwall.Offerwall;
import com.seldara.android.internal.transport.SeldaRaResponse;
import com.seldara.android.internal.transport.Transport;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The set-up SDK: its config, the session tracker, the transport and the offer wall, joined so
 * that each session start is reported and drives the offer wall.
 */
public final class RealGem {
  /**
   * A shared cached pool: threads are created on demand and reused while idle.
   */
  public static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool();

  /**
   * Volatile so that get() on any thread sees the instance published by the synchronized init.
   */
  private static volatile RealGem sInstance;

  private final Context mContext;
  private final Transport mTransport;
  private final Offerwall mOfferwall;

  private RealGem(Context context) {
    mContext = context;
    Config config = Config.get(context);
    // init passes getApplicationContext(), which this cast expects to be the Application.
    SessionTracker sessionTracker = new SessionTracker((Application) context);
    mTransport = new Transport(context, sessionTracker, config.baseUrl);
    mOfferwall = new Offerwall(context, mTransport);
    sessionTracker.addCallback(new SessionTracker.SessionCallback() {
      @Override
      public void onSessionStart() {
        // Enqueued asynchronously through Retrofit. The answer body is not read; only failures are
        // logged.
        mTransport.getRetrofitService().trackSession().enqueue(new Callback<SeldaRaResponse<SessionStartAction>>() {
          @Override
          public void onResponse(Call<SeldaRaResponse<SessionStartAction>> call, Response<SeldaRaResponse<SessionStartAction>> response) {
          }

          @Override
          public void onFailure(Call<SeldaRaResponse<SessionStartAction>> call, Throwable t) {
            logError("Could not track the session", t);
          }
        });
      }

      @Override
      public void onSessionEnd() {
      }
    });
    // Added after the tracking callback. On each session start, the callbacks run in the order
    // they were added, so the report is enqueued before the Offerwall is told.
    sessionTracker.addCallback(mOfferwall);
    mOfferwall.setOfferCompletionPollingEnabled(true);
  }

  /**
   * Sets the SDK up for the app of this context. Set up again for another application, it moves
   * the offer wall's callbacks to the new instance.
   */
  public static synchronized RealGem init(Context context) {
    Context application = context.getApplicationContext();
    RealGem previous = sInstance;
    // Compares by reference, so calling init again with any context of the same app returns the
    // existing instance unchanged.
    if (previous == null || previous.mContext != application) {
      RealGem next = new RealGem(application);
      if (previous != null) {
        // Done before next is published, so the new offer wall already holds the callbacks by the
        // time get() can return it.
        previous.mOfferwall.transferTo(next.mOfferwall);
      }
      sInstance = next;
    }
    return sInstance;
  }

  /**
   * The set-up SDK, or null before init.
   */
  public static RealGem get() {
    return sInstance;
  }

  public Offerwall getOfferWall() {
    return mOfferwall;
  }

  public Transport getTransport() {
    return mTransport;
  }

  public static void logError(String message) {
    Log.e("SeldaRa", message);
  }

  public static void logError(String message, Throwable throwable) {
    Log.e("SeldaRa", message, throwable);
  }
}
