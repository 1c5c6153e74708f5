package io.privonor.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

/**
 * This {@link BroadcastReceiver} listens to Tracking alarms and starts the tracking routine by calling
 * {@link UsageCollector#collect(Context)} and {@link UsageModule.UsageTracker#track(Context)}.
 */
public class AppTrackingAlarmReceiver extends BroadcastReceiver {
	/**
	 * Invoke TrackingTask after initializing the SDK
	 *
	 * @param context Context
	 * @param intent  Intent
	 */
	@Override
	public final void onReceive(@NonNull Context context, Intent intent) {
		TrackingInitializer.initialize(context);
		
		final PendingResult result = goAsync();
		
		final TrackingTask trackingTask = new TrackingTask(result);
		trackingTask.execute(context);
	}
	
	private static final class TrackingTask extends TrackedTask {
		
		private final PendingResult pendingResult;
		
		TrackingTask(final PendingResult pendingResult) {
			super("atr");
			this.pendingResult = pendingResult;
		}
		
		@Override
		protected final Object doInBackground(@NonNull final Context context) {
			try {
				// track then collect
				UsageModule.UsageTracker.getInstance().track(context);
				UsageCollector.collect(context);
				
				new SharedPreferencesProvider.Editor().incrementCounter("dk_stat_c").apply(context);
				
				if (!SdkUtils.isTrackingDisabled(context)) {
					AppTrackingScheduler.schedule(context);
				}
				
			} catch (Exception e) {
				Logger.error("Pokemon", e);
			}
			return null;
		}
		
		@Override
		protected final void onPostExecute(Object o) {
			pendingResult.finish();
		}
	}
	
}
