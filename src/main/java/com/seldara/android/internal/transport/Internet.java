/*
 * Tracks network connectivity and passes changes on to registered callbacks. The receiver for the
 * connectivity broadcast is registered only while at least one callback is present: the first add
 * registers it and removing the last one unregisters it. Each broadcast is reduced to connected or
 * disconnected, and every callback is told which. isConnected answers directly from the active
 * network instead.
 */
package com.seldara.android.internal.transport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.seldara.android.internal.LockFreeReference;

import java.util.ArrayList;
import java.util.List;

public final class Internet {
  private static final LockFreeReference<Internet, Context> INSTANCE =
      new LockFreeReference<>(Internet::new);

  private final Context mContext;

  private final ConnectivityManager mConnectivityManager;

  private final List<ConnectivityCallback> mCallbacks =
      new ArrayList<>();

  public static Internet get(Context context) {
    return INSTANCE.get(context);
  }

  private final ConnectivityChangeReceiver mConnectivityChangeReceiver =
      new ConnectivityChangeReceiver();

  private Internet(Context context) {
    mContext = context.getApplicationContext();
    mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  public void addConnectivityCallback(ConnectivityCallback callback) {
    // A callback added twice is stored twice and notified twice, and it needs two removals before
    // the receiver is unregistered.
    if (mCallbacks.isEmpty()) {
      IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
      mContext.registerReceiver(mConnectivityChangeReceiver, filter);
    }

    mCallbacks.add(callback);
  }

  public boolean isConnected() {
    NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
    return networkInfo != null && networkInfo.isConnected();
  }

  public void removeConnectivityCallback(ConnectivityCallback callback) {
    // Removing a callback that was never added returns false here, so unregisterReceiver is never
    // called for a receiver that is not registered.
    if (mCallbacks.remove(callback) && mCallbacks.isEmpty()) {
      mContext.unregisterReceiver(mConnectivityChangeReceiver);
    }
  }

  private final class ConnectivityChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
      if (networkInfo != null) {
        // The broadcast's snapshot is swapped for the manager's current info on the same network
        // type. A missing extra, or no current info, both count as disconnected.
        networkInfo = mConnectivityManager.getNetworkInfo(networkInfo.getType());
      }

      boolean isConnected = networkInfo != null && networkInfo.isConnected();
      for (ConnectivityCallback callback : mCallbacks) {
        if (isConnected) {
          callback.onInternetConnected();
        }
        else {
          callback.onInternetDisconnected();
        }
      }
    }
  }

  public interface ConnectivityCallback {
    void onInternetConnected();
    void onInternetDisconnected();
  }
}
