package io.privonor.sdk.internal;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Date;
import java.util.Map;

import telemetry.ResultCode;

/**
 * Receives privonor action broadcasts and handles them on a background thread.
 */
public class PrivonorActionReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(final Context context, final Intent intent) {
		Logger.info("PrivonorActionReceiver", "Received PrivonorAction");
		
		final PendingResult result = goAsync();
		
		try {
			final ActionTask task = new ActionTask(intent, result, context);
			final Thread thread = new Thread(task);
			thread.start();
		} catch (Exception e) {
			Logger.error("PrivonorActionReceiver", "Encountered Exception while handling PRIVONOR_ACTION: ", e);
		}
	}
	
	
	static Bundle buildPostDataBundle(final Context context, final String reportID, final Date now) {
		Bundle bundle = new Bundle();
		bundle.putString("operation_type", "post_data");
		bundle.putString("package_name", context.getPackageName());
		bundle.putString("app_name", SdkUtils.getAppName(context));
		bundle.putString("report_id", reportID);
		bundle.putLong("creation_time", now.getTime());
		return bundle;
	}
	
	@SuppressWarnings("MagicNumber")
	static Bundle buildDiagnosticsBundle(final Context context) {
		final SharedPreferencesProvider.ValueMap prefs = SharedPreferencesProvider.getMultiple(
				context,
				new SharedPreferencesProvider.NameType("h", "string"),
				new SharedPreferencesProvider.NameType("i", "boolean"),
				new SharedPreferencesProvider.NameType("m", "int"),
				new SharedPreferencesProvider.NameType("bo", "boolean"),
				new SharedPreferencesProvider.NameType("q", "long"),
				new SharedPreferencesProvider.NameType("dk_stat_a", "long"),
				new SharedPreferencesProvider.NameType("dk_stat_a", "long"),
				new SharedPreferencesProvider.NameType("dk_stat_b", "long"),
				new SharedPreferencesProvider.NameType("dk_stat_c", "long"),
				new SharedPreferencesProvider.NameType("dk_stat_d", "long"),
				new SharedPreferencesProvider.NameType("dk_stat_e", "long"),
				new SharedPreferencesProvider.NameType("dk_stat_f", "long"),
				new SharedPreferencesProvider.NameType("dk_stat_g", "long"),
				new SharedPreferencesProvider.NameType("dk_stat_h", "long"),
				new SharedPreferencesProvider.NameType("dk_stat_i", "long"),
				new SharedPreferencesProvider.NameType("dk_stat_j", "long"),
				new SharedPreferencesProvider.NameType("dk_stat_k", "long"),
				new SharedPreferencesProvider.NameType("dk_stat_l", "long"),
				new SharedPreferencesProvider.NameType("dk_stat_p", "long"),
				new SharedPreferencesProvider.NameType("dk_stat_m", "long"),
				new SharedPreferencesProvider.NameType("dk_stat_n", "long"),
				new SharedPreferencesProvider.NameType("dk_stat_o", "long"),
				new SharedPreferencesProvider.NameType("bp", "boolean"));
		
		final Map<String, PartnerApp> partners = PartnerAppRepository.getPartnerAppMap(context);
		long installed = 0;
		long validMillis = 0;
		final UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
		long totalMillis = 0;
		
		final long now = System.currentTimeMillis();
		
		final Map<String, UsageStats> recentlyUsedApps = manager.queryAndAggregateUsageStats(0, now);
		
		for (PartnerApp partner : partners.values()) {
			validMillis += partner.getValidUsageMillis();
			
			if (partner.isInstalled()) {
				installed++;
				if (recentlyUsedApps.containsKey(partner.getPackageName())) {
					final UsageStats usageStats = recentlyUsedApps.get(partner.getPackageName());
					if(usageStats != null) {
						totalMillis += usageStats.getTotalTimeInForeground();
					}
				}
			}
		}
		
		Bundle bundle = new Bundle();
		bundle.putString("operation_type", "diag");
		bundle.putString("package_name", context.getPackageName());
		bundle.putString("app_name", SdkUtils.getAppName(context));
		bundle.putString("sdk_version", "Privonor SDK v3.0.0");
		bundle.putString("api_key", prefs.getString("h", "Unknown"));
		bundle.putString("environment", SdkUtils.getBuildProperty("production"));
		bundle.putString("sdk_variant", SdkUtils.getBuildProperty("standard"));
		bundle.putString("build_type", SdkUtils.getBuildProperty("release"));
		bundle.putBoolean("tos_accepted", prefs.getBoolean("i"));
		bundle.putBoolean("usage_allowed", SdkUtils.isUsageAllowed(context));
		bundle.putBoolean("fraud_blocked", prefs.getInt("m", ResultCode.of(1)) == ResultCode.of(2));
		bundle.putBoolean("test_user", prefs.getBoolean("bo"));
		bundle.putLong("target_sdk_version", SdkUtils.getTargetSdkVersion(context));
		bundle.putLong("version_code", 92L);
		bundle.putLong("pre_release_version", 0L);
		bundle.putLong("campaign_count", partners.size());
		bundle.putLong("installed_campaign_count", installed);
		bundle.putLong("last_usage_job_run_time", prefs.getLong("q", 0L));
		bundle.putLong("valid_usage_millis", validMillis);
		bundle.putLong("system_usage_aggregate", totalMillis);
		bundle.putLong("failed_db_query_count", prefs.getLong("dk_stat_a", 0L));
		bundle.putLong("failed_prefs_query_count", prefs.getLong("dk_stat_b", 0L));
		bundle.putLong("usage_job_run_count", prefs.getLong("dk_stat_c", 0L));
		bundle.putLong("total_usage_millis", prefs.getLong("dk_stat_d", 0L));
		bundle.putLong("usage_error_count", prefs.getLong("dk_stat_e", 0L));
		bundle.putLong("successful_net_req_count", prefs.getLong("dk_stat_f", 0L));
		bundle.putLong("successful_net_event_req_count", prefs.getLong("dk_stat_g", 0L));
		bundle.putLong("failed_net_req_count", prefs.getLong("dk_stat_h", 0L));
		bundle.putLong("failed_net_event_req_count", prefs.getLong("dk_stat_i", 0L));
		bundle.putLong("tll_load_resolved_count", prefs.getLong("dk_stat_j", 0L));
		bundle.putLong("tll_load_timeout_count", prefs.getLong("dk_stat_k", 0L));
		bundle.putLong("tll_load_crash_count", prefs.getLong("dk_stat_l", 0L));
		bundle.putLong("tll_load_no_package_count", prefs.getLong("dk_stat_p", 0L));
		bundle.putLong("tll_load_too_many_retry_count", prefs.getLong("dk_stat_m", 0L));
		bundle.putLong("tll_load_fail_unknown_count", prefs.getLong("dk_stat_n", 0L));
		bundle.putLong("tll_market_launch_fail_count", prefs.getLong("dk_stat_o", 0L));
		
		bundle.putBoolean("persisting_logs", prefs.getBoolean("bp"));
		
		return bundle;
	}
}
