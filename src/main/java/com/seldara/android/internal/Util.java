/*
 * Provides main-thread dispatch and navigation helpers. The navigation methods start a VIEW
 * activity from the given context and recover from a missing handler instead of throwing. The Play
 * Store helper falls back to the web page, and the browser helper falls back to a log line.
 */
package com.seldara.android.internal;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public final class Util {
  /**
   * Bound to the main looper when the class loads, so posting works from any thread.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  /**
   * Runs at once on the main thread, else posts to it.
   */
  public static void runOnMainThread(Runnable runnable) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      // On the main thread the runnable finishes before this method returns. From other threads it
      // runs later, in post order.
      runnable.run();
    }
    else {
      MAIN.post(runnable);
    }
  }

  /**
   * The Play Store app, or its web page where the app is missing.
   */
  public static void openPlayStore(Context context, String appId) {
    try {
      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
    }
    catch (ActivityNotFoundException e) {
      openBrowser(context, Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
    }
  }

  public static void openBrowser(Context context, Uri uri) {
    try {
      context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
    catch (ActivityNotFoundException e) {
      RealGem.logError("No browser to open " + uri, e);
    }
  }
}
