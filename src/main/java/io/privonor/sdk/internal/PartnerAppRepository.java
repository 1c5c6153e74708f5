/*
 * Queries the PartnerApp table through the content resolver at the DatabaseContentProvider URI and
 * collects the rows into a map keyed by package name. All lookups share one query helper. A null
 * cursor gives an empty map, so the collection getters never return null.
 */
package io.privonor.sdk.internal;

import android.content.Context;
import android.database.Cursor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads PartnerApp rows through DatabaseContentProvider.
 */
final class PartnerAppRepository {
    static Map<String, PartnerApp> getPartnerAppMap(Context context) {
        return query(context, null, null);
    }

    static Collection<PartnerApp> getPartnerApps(Context context) {
        // A view of the map's values, in no defined order.
        return getPartnerAppMap(context).values();
    }

    static PartnerApp findByPackage(Context context, String packageName) {
        // Null when no row has this package name.
        return query(context, "package_name = ?", new String[]{packageName}).get(packageName);
    }

    private static Map<String, PartnerApp> query(Context context, String selection, String[] selectionArgs) {
        Map<String, PartnerApp> apps = new HashMap<>();
        Cursor cursor = context.getContentResolver().query(
                DatabaseContentProvider.buildAuthorityUri(context, "PartnerApp"), null, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    PartnerApp app = new PartnerApp(cursor);
                    // If a package name repeats, the last row read is kept.
                    apps.put(app.getPackageName(), app);
                }
            } finally {
                // Closed in finally, so a column error thrown by PartnerApp still releases the
                // cursor.
                cursor.close();
            }
        }
        return apps;
    }
}
