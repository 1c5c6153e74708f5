package io.privonor.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

import app.telemetry.HttpException;
import telemetry.StringAppender;
import app.telemetry.StringBuilders;

/**
 * This broadcast receiver listens to {@code android.intent.action.PACKAGE_ADDED}
 * and checks if any newly installed app is a partner app.
 */
public class PrivonorPackageInstallReceiver extends BroadcastReceiver {
	
	private static final ConcurrentLinkedQueue<Pair<Context, InstallCallback>> pendingInstallChecks = new ConcurrentLinkedQueue<>();
	
	static void onCheckFinished() {
		dequeueAndContinue();
	}
	
	static void enqueueCheck(@NonNull Context context) {
		// Adding and checking the size together, so only the check that finds an empty queue runs.
		synchronized (pendingInstallChecks) {
			pendingInstallChecks.add(new Pair<Context, InstallCallback>(context, null));
			if (pendingInstallChecks.size() > 1) {
				return;
			}
		}
		checkInstalledPartnerApps(context, null);
	}
	
	static void enqueueCheckWithCallback(@NonNull Context context, @Nullable InstallCallback callback) {
		synchronized (pendingInstallChecks) {
			pendingInstallChecks.add(new Pair<>(context, callback));
			if (pendingInstallChecks.size() > 1) {
				return;
			}
		}
		checkInstalledPartnerApps(context, callback);
	}
	
	private static void dequeueAndContinue() {
		final Pair<Context, InstallCallback> headOfQueue;
		synchronized (pendingInstallChecks) {
			pendingInstallChecks.remove();
			headOfQueue = pendingInstallChecks.peek();
		}
		if (headOfQueue != null) {
			checkInstalledPartnerApps(headOfQueue.first, headOfQueue.second);
		}
	}
	
	private static void checkInstalledPartnerApps(@Nullable final Context context, @Nullable final InstallCallback callback) {
		if (context == null) {
			if (callback != null) callback.onFinished();
			dequeueAndContinue();
			return;
		}
		
		final Collection<PartnerApp> allPartnerApps = PartnerAppRepository.getPartnerApps(context);
		
		if (allPartnerApps.isEmpty()) {
			if (callback != null) callback.onFinished();
			dequeueAndContinue();
			return;
		}
		
		final Map<String, PartnerAppInfo> mapInstalledApps = new AppInstallMapper().map(context);
		boolean hasPartner = false;
		
		for (PartnerApp app : allPartnerApps) {
			if (StringValidator.isValid(app.getClickUuid())
				// check local app list first
				&& mapInstalledApps.containsKey(app.getPackageName())) {
				hasPartner = true;
				Logger.debug(StringAppender.build(StringBuilders.startBuilder("Installed app "), app.getPackageName(), "."));
				Logger.debug("Playtime", StringAppender.build(new StringBuilder(), app.getPackageName(), " is partner app."));
				
				try {
					final JSONObject value = new JSONObject();
					value.put("AppID", app.getPackageName());
					value.put("ClickUUID", app.getClickUuid());
					value.put("ViewUUID", app.getViewUuid());
					
					try {
						final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(app.getPackageName(), 0);
						// this is the time when the app was installed
						value.put("InstalledAt", SdkUtils.formatDate(packageInfo.firstInstallTime));
						value.put("AppUpdatedAt", SdkUtils.formatDate(packageInfo.lastUpdateTime));
					} catch (PackageManager.NameNotFoundException ex) {
						Logger.notice("Playtime", "Cannot get the first install and last update time of " + app.getPackageName() + " because of Android 11 restrictions.");
					}
					
					BackendClient.getInstance(context).postEvent(context, "app_installed", "system", null, value, null);
				} catch (Exception e) {
					Logger.error("Pokemon", e);
				}
			}
		}
		
		if (hasPartner) {
			try {
				final BackendClient client = BackendClient.getInstance(context);
				client.sendInstalledApps(context, mapInstalledApps.values(), new BackendCallback(context) {
					@Override
					public final void onError(HttpException exception) {
						super.onError(exception);
						if (callback != null) callback.onFinished();
						onCheckFinished();
					}
					
					@Override
					public final void onObjectResponse(JSONObject data) {
						super.onObjectResponse(data);
						if (callback != null) callback.onFinished();
						onCheckFinished();
					}
				});
			} catch (Exception e) {
				Logger.error("Playtime", "Exception while sending installed apps.", e);
				if (callback != null) callback.onFinished();
				dequeueAndContinue();
			}
		} else {
			if (callback != null) callback.onFinished();
			dequeueAndContinue();
		}
	}
	
	@Override
	public final void onReceive(@NonNull Context context, Intent intent) {
		try {
			String action = intent.getAction();
			if (action != null && action.equals(Intent.ACTION_PACKAGE_ADDED)) {
				Uri data = intent.getData();
				if (data == null) {
					return;
				}
				String packageName = data.getSchemeSpecificPart();
				Logger.debug("Playtime", "Package " + packageName + " installed. Checking if partner app...");
				final PartnerApp app = PartnerAppRepository.findByPackage(context, packageName);
				if (app != null && !app.isInstalled()) {
					try {
						new InstalledAppsCheckTask().execute(context);
					} catch (Exception e) {
						Logger.error("Playtime", "Exception while starting async task to check installed apps.", e);
					}
				}
			}
		} catch (Exception e) {
			Logger.error("Pokemon", e);
		}
	}
}
