package io.privonor.sdk.internal;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Turns the usage events since the last run ("q") into sessions, one AppActivityLog row each: a
 * session runs from an app's move to the foreground to its next move to the background. A session
 * still open at a run is read again from its start ("open_usage_start") by the next run, which
 * records it once it has ended; sessions that ended before the last run were recorded by it.
 */
final class UsageCollector {
    static void collect(Context context) {
        UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        long lastRun = SharedPreferencesProvider.getLong(context, "q", now - TrackingConfig.RUN_INTERVAL);
        long since = SharedPreferencesProvider.getLong(context, "open_usage_start", lastRun);
        try {
            Set<String> partners = PartnerAppRepository.getPartnerAppMap(context).keySet();
            UsageEvents events = manager.queryEvents(since, now);
            Map<String, Long> started = new HashMap<>();
            Bundle rows = new Bundle();
            int count = 0;
            long total = 0;
            UsageEvents.Event event = new UsageEvents.Event();
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                String packageName = event.getPackageName();
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    started.put(packageName, event.getTimeStamp());
                } else if (event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND && started.containsKey(packageName)) {
                    long start = started.remove(packageName);
                    if (event.getTimeStamp() < lastRun) {
                        continue;
                    }
                    Bundle row = new Bundle();
                    row.putString("package_name", packageName);
                    row.putLong("start", start);
                    row.putLong("stop", event.getTimeStamp());
                    row.putBoolean("is_partner_app", partners.contains(packageName));
                    row.putLong("updated_at", now);
                    rows.putBundle(String.valueOf(count++), row);
                    total += event.getTimeStamp() - start;
                }
            }
            rows.putInt("count", count);
            context.getContentResolver().call(DatabaseContentProvider.buildAuthorityUri(context, "AppActivityLog"),
                    "insert_app_activity_log_entry", "AppActivityLog", rows);
            long openSince = started.isEmpty() ? now : Collections.min(started.values());
            new SharedPreferencesProvider.Editor().putLong("q", now).putLong("open_usage_start", openSince)
                    .putDuration(total).apply(context);
            Logger.debug("Playtime", "Collected " + count + " usage sessions");
        } catch (Exception e) {
            new SharedPreferencesProvider.Editor().incrementCounter("dk_stat_e").apply(context);
            Logger.error("Playtime", "Error while collecting usage", e);
        }
    }
}
