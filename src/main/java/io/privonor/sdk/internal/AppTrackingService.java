package io.privonor.sdk.internal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import app.telemetry.NamedThreadFactory;

/**
 * This {@link Service} periodically runs usage collection and tracking
 * on a single-thread scheduled executor.
 */
public class AppTrackingService extends Service {
	
	@Nullable
	protected ScheduledFuture<?> scheduledTask;
	
	@Nullable
	protected ScheduledExecutorService executor;
	
	@Override
	public final void onCreate() {
		TrackingInitializer.initialize(this);
		try {
			Logger.debug("Playtime", "Creating Privonor service");
			final NamedThreadFactory factory = new NamedThreadFactory("privonor");
			if (this.scheduledTask != null) {
				this.scheduledTask.cancel(false);
			}
			
			executor = Executors.newSingleThreadScheduledExecutor(factory);
			if (executor != null) {
				final Runnable runnable = new UsageTrackingRunnable();
				scheduledTask = executor.scheduleAtFixedRate(runnable, 0L, 10000L, TrackingConfig.TIME_UNIT);
			} else {
				Logger.warn("Playtime", "onCreate: scheduledExecutorService is null.");
			}
		} catch (Exception e) {
			Logger.error("Pokemon", e);
		}
	}
	
	@Override
	public final int onStartCommand(@Nullable Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Logger.debug("Playtime", "Privonor service onStartCommand");
		return START_STICKY;
	}
	
	/**
	 * We don't provide binding, so return null.
	 */
	
	@Nullable
	@Override
	public final IBinder onBind(@Nullable Intent intent) {
		return null;
	}
	
	
	/**
	 * Called when the service ends; shuts down the executor.
	 */
	
	@Override
	public final void onDestroy() {
		super.onDestroy();
		Logger.debug("Playtime", "Privonor service destroyed");
		try {
			if (executor != null) {
				executor.shutdown();
			}
		} catch (Exception e) {
			Logger.error("Pokemon", e);
		}
	}
	
	final class UsageTrackingRunnable implements Runnable {
		
		@Override
		public final void run() {
			try {
				Logger.info("Playtime", "Starting UsageCollectionRunnableV1");
				UsageCollector.collect(AppTrackingService.this);
				Logger.debug("Playtime", "Running app tracker now");
				UsageModule.UsageTracker.getInstance().track(AppTrackingService.this);
				if (!SdkUtils.isTrackingDisabled(AppTrackingService.this)) {
					AppTrackingScheduler.schedule(AppTrackingService.this);
				}
			} catch (Exception e) {
				Logger.error("Playtime", "Error while running app tracker", e);
			}
		}
	}
}
