package io.privonor.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

import app.telemetry.HttpResponse;

final class UsageModule {
    /**
     * Sends the partner apps' usage sessions that no earlier run sent. The rows of one run share a
     * transaction id, which stays on them once the backend took them.
     */
    static final class UsageTracker {
        private static final UsageTracker INSTANCE = new UsageTracker();

        static UsageTracker getInstance() {
            return INSTANCE;
        }

        synchronized void track(Context context) throws Exception {
            Uri log = DatabaseContentProvider.buildAuthorityUri(context, "AppActivityLog");
            String transactionId = UUID.randomUUID().toString();
            ContentValues claim = new ContentValues();
            claim.put("transaction_id", transactionId);
            claim.put("is_sending", 1);
            int claimed = context.getContentResolver().update(log, claim,
                    "is_partner_app = 1 AND transaction_id IS NULL", null);
            if (claimed == 0) {
                return;
            }
            JSONArray sessions = new JSONArray();
            Cursor cursor = context.getContentResolver().query(log, null, "transaction_id = ?",
                    new String[]{transactionId}, "start");
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        sessions.put(new JSONObject()
                                .put("AppID", cursor.getString(cursor.getColumnIndexOrThrow("package_name")))
                                .put("Start", SdkUtils.formatDate(cursor.getLong(cursor.getColumnIndexOrThrow("start"))))
                                .put("Stop", SdkUtils.formatDate(cursor.getLong(cursor.getColumnIndexOrThrow("stop")))));
                    }
                } finally {
                    cursor.close();
                }
            }
            HttpResponse response = BackendClient.getInstance(context).trackUsage(context, transactionId, sessions);
            ContentValues done = new ContentValues();
            done.put("is_sending", 0);
            if (!response.isSuccessful()) {
                // Unclaimed, the rows go out again with the next run.
                done.putNull("transaction_id");
            }
            context.getContentResolver().update(log, done, "transaction_id = ?", new String[]{transactionId});
            Logger.info("Playtime", "Tracked " + sessions.length() + " sessions: " + response.statusCode);
        }
    }
}
