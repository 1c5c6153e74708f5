/*
 * An immutable copy of one PartnerApp row, read in full from the cursor's current position. The
 * cursor can move or close afterwards.
 */
package io.privonor.sdk.internal;

import android.database.Cursor;

/**
 * One row of the PartnerApp table.
 */
final class PartnerApp {
    private final String packageName;
    private final String clickUuid;
    private final String viewUuid;
    private final boolean installed;
    private final long usage;

    PartnerApp(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException if the query did not return this
        // column.
        packageName = cursor.getString(cursor.getColumnIndexOrThrow("package_name"));
        clickUuid = cursor.getString(cursor.getColumnIndexOrThrow("click_uuid"));
        viewUuid = cursor.getString(cursor.getColumnIndexOrThrow("view_uuid"));
        // Stored as an integer; any non-zero value reads as installed.
        installed = cursor.getInt(cursor.getColumnIndexOrThrow("installed")) != 0;
        usage = cursor.getLong(cursor.getColumnIndexOrThrow("usage"));
    }

    String getPackageName() {
        return packageName;
    }

    String getClickUuid() {
        return clickUuid;
    }

    String getViewUuid() {
        return viewUuid;
    }

    boolean isInstalled() {
        return installed;
    }

    long getValidUsageMillis() {
        return usage;
    }
}
