/*
 * Counts started activities through the Application's lifecycle callbacks. On the change from zero
 * to one it sets a new session id and notifies callbacks; on the change back to zero it notifies
 * them that the session ended. Callbacks are notified in the order they were added. The id is read
 * by other code through SessionIdProvider.
 */
package com.seldara.android.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A session lasts while at least one of the app's activities is started: the first start opens
 * one with a new id, the last stop ends it.
 */
public final class SessionTracker implements Application.ActivityLifecycleCallbacks, SessionIdProvider {
  /**
   * Copy-on-write, so a callback can be added while a notification loop is running. Each loop sees
   * the list as it was when the loop began.
   */
  private final List<SessionCallback> mCallbacks = new CopyOnWriteArrayList<>();
  /**
   * Changed only from lifecycle callbacks, which Android delivers on the main thread.
   */
  private int mStartedActivities;
  /**
   * Volatile because readers may run off the main thread. It is null before the first session and
   * is not cleared when a session ends.
   */
  private volatile String mSessionId;

  public interface SessionCallback {
    void onSessionStart();

    void onSessionEnd();
  }

  public SessionTracker(Application application) {
    application.registerActivityLifecycleCallbacks(this);
  }

  public void addCallback(SessionCallback callback) {
    mCallbacks.add(callback);
  }

  @Override
  public String getSessionId() {
    return mSessionId;
  }

  @Override
  public void onActivityStarted(Activity activity) {
    if (mStartedActivities++ == 0) {
      // The new id is set before the callbacks run, so they already see the new session's id.
      mSessionId = UUID.randomUUID().toString();
      for (SessionCallback callback : mCallbacks) {
        callback.onSessionStart();
      }
    }
  }

  @Override
  public void onActivityStopped(Activity activity) {
    // The > 0 guard stops a stop event with no matching counted start from driving the count
    // negative or ending a session twice.
    if (mStartedActivities > 0 && --mStartedActivities == 0) {
      for (SessionCallback callback : mCallbacks) {
        callback.onSessionEnd();
      }
    }
  }

  @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
  @Override public void onActivityResumed(Activity activity) { }
  @Override public void onActivityPaused(Activity activity) { }
  @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
  @Override public void onActivityDestroyed(Activity activity) { }
}
