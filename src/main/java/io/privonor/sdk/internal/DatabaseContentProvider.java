/*
 * Exposes an on-device SQLite database, "privonor.db", to callers through a ContentProvider whose
 * URIs name a table in their single path segment. Reads, updates and deletes go through query,
 * update and delete, each of which matches the URI, opens the shared DatabaseHelper and runs one
 * statement. Bulk inserts go through call instead: the method name picks a batch layout, the arg
 * names the table, and each row is inserted or, on a key clash, updated, all inside one
 * transaction. Each entry point first makes sure CrashReporter is initialized and records the call
 * in a small in-memory list. On failure, a counter is bumped in SharedPreferencesProvider.
 */
package io.privonor.sdk.internal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Its state is shared across instances through static fields: the matcher, the initialization flag
 * and the recent-call list all live at class level. Each CRUD method reaches the database only
 * through DatabaseHelper.getInstance.
 */
public class DatabaseContentProvider extends ContentProvider {
    /**
     * Match code that the matcher returns for any URI on this provider's authority with one path
     * segment. It is only compared for equality with match results, so any value other than
     * UriMatcher.NO_MATCH would serve.
     */
    private static final int ALL_ROWS_OF_ANY_TABLE_IN_DATABASE = 1052672;

    /**
     * Wrapped with Collections.synchronizedList so that single add and set calls are thread-safe.
     * logCall also locks it explicitly, because its size check and write must happen together.
     */
    final static List<String> recentCalls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Set after the first successful CrashReporter.initialize, so later calls skip initialization.
     */
    private static boolean initialized = false;
    /**
     * Assigned in onCreate. update, delete and query call match on it without a null check, so
     * they rely on onCreate having run first.
     */
    private static UriMatcher uriMatcher;

    static Uri buildAuthorityUri(@NonNull final Context context, String path) {
        return Uri.parse(new StringBuilder()
                .append("content://")
                .append(context.getPackageName())
                .append(".io.privonor.sdk.contentprovider.database")
                .append(".AUTHORITY")
                .toString()
        ).buildUpon()
                .appendPath(path)
                .build();
    }

    /**
     * Ensure the {@link CrashReporter} is initialized before any operations are executed on the DB.
     */
    private static void ensureInitialized(@NonNull final Context context) {
        // The flag is static, so CrashReporter.initialize runs once per process however many
        // provider calls arrive, as long as it does not throw.
        if (!initialized) {
            CrashReporter.initialize(context);
            initialized = true;
        }
    }

    /**
     * Keep track of the five most recently executed calls.
     */
    private static void logCall(String method, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Any failure while building or storing the entry is logged and swallowed, so recording a
        // call never stops the database operation that follows.
        try {
            String currentCall = new StringBuilder()
                    .append(System.currentTimeMillis())
                    .append(" | ")
                    .append(method)
                    .append(" | ")
                    .append(uri)
                    .append(" | ")
                    .append(Arrays.toString(projection))
                    .append(" | ")
                    .append(selection)
                    .append(" | ")
                    .append(Arrays.toString(selectionArgs))
                    .append(" | ")
                    .append(sortOrder)
                    .toString();

            // Once five entries are held, the list stops growing and a slot is reused instead. The
            // check and the change are made under the list's lock, so concurrent calls cannot pass five.
            synchronized (recentCalls) {
                // Trace when full: rotate by one moves the element at index 4 to index 0 and
                // shifts the others up by one. set(0, …) then overwrites that moved element, so
                // one entry is dropped and the size stays at five.
                if (recentCalls.size() == 5) {
                    Collections.rotate(recentCalls, 1);
                    recentCalls.set(0, currentCall);
                } else {
                    recentCalls.add(currentCall);
                }
            }
        } catch (Exception e) {
            // Swallowed here instead of rethrown, so a logging failure never reaches the caller of
            // the provider method.
            Logger.error("Pokemon", e);
        }
    }

    @Override
    public final boolean onCreate() {

        // Rebuilt on every onCreate, so the matcher holds only the single pattern added below.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // getContext() is read twice here. The branch only registers the URI pattern when a
        // context exists, because the authority depends on the package name.
        if (getContext() != null) {
            ensureInitialized(getContext());
            uriMatcher.addURI(buildAuthorityUri(getContext(), "*").getAuthority(),
                    "*",
                    ALL_ROWS_OF_ANY_TABLE_IN_DATABASE);
        } else {
            Logger.warn("Playtime", "Could not add uri match because context is null");
            // Returning false reports a failed start to the framework. The matcher then stays
            // empty, so every later match returns NO_MATCH.
            return false;
        }
        return true;
    }

    @Override
    public final int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                            @Nullable String[] selectionArgs) {
        final Context context = getContext();
        // The context check comes before the try block, so this exception propagates without
        // bumping the failure counter.
        if (context == null) {
            throw new NullPointerException("context is null");
        }

        try {
            ensureInitialized(context);
            logCall("UPDATE", uri, null, selection, selectionArgs, null);
            // Rejects any URI that does not have exactly one path segment on this provider's
            // authority.
            if (uriMatcher.match(uri) !=
                    ALL_ROWS_OF_ANY_TABLE_IN_DATABASE) {
                throw new IllegalArgumentException("unsupported uri " + uri);
            }

            // The single matched segment is used as the table name. It is passed as-is to
            // SQLiteDatabase.update, so any table in privonor.db can be addressed.
            String tableName = uri.getPathSegments().get(0);
            if (tableName == null) {
                throw new IllegalArgumentException("table name must not be null");
            }

            int count;
            // Uses the process-wide helper, so this provider and any other user of DatabaseHelper
            // share one connection pool.
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
            // The transaction wraps a single statement. If update throws, endTransaction runs
            // without setTransactionSuccessful and the change is rolled back.
            db.beginTransaction();
            try {
                count = db.update(tableName, values, selection, selectionArgs);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            return count;
        } catch (Exception e) {
            // Every failure, including a rejected URI, adds one to the "dk_stat_a" counter before
            // the exception is rethrown unchanged to the caller.
            new SharedPreferencesProvider.Editor().incrementCounter("dk_stat_a").apply(context);
            throw e;
        }
    }


    @Override
    public final int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        final Context context = getContext();
        if (context == null) {
            throw new NullPointerException("context is null");
        }

        try {
            ensureInitialized(context);

            logCall("DELETE", uri, null, selection, selectionArgs, null);
            if (uriMatcher.match(uri) !=
                    ALL_ROWS_OF_ANY_TABLE_IN_DATABASE) {
                throw new IllegalArgumentException("unsupported uri " + uri);
            }

            String tableName = uri.getPathSegments().get(0);
            if (tableName == null) {
                throw new IllegalArgumentException("table name must not be null");
            }

            // SQLiteDatabase.delete returns the number of rows removed only when it is given a
            // where clause. Passing "1" deletes every row and still reports the count; for
            // example, it returns 12 for a 12-row table instead of 0.
            if (selection == null) {
                selection = "1";
            }
            // Stays 0 only if delete throws. In that case the exception propagates and this value
            // is never returned.
            int deleted = 0;
            final SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
            try {
                // Here beginTransaction sits inside the try. If it throws, the finally block still
                // calls endTransaction.
                db.beginTransaction();
                deleted = db.delete(tableName, selection, selectionArgs);
                Logger.info("Playtime", "Deleted " + deleted + " records from " + tableName);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            return deleted;
        } catch (Exception e) {
            new SharedPreferencesProvider.Editor().incrementCounter("dk_stat_a").apply(context);
            throw e;
        }
    }

    @Override
    @Nullable
    public final Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // insertions are happening using the call method.
        Logger.logInsertAttempt();
        // Any insert through the standard API is refused: it returns null and counts as a failure
        // in "dk_stat_a", the same counter that the other methods bump on error.
        new SharedPreferencesProvider.Editor().incrementCounter("dk_stat_a").apply(getContext());
        return null;
    }

    @Override
    @Nullable
    public final Bundle call(@NonNull String method, String arg, Bundle extras) {
        // As in update, a missing context throws before the try block, so the failure counter is
        // not bumped.
        final Context context = getContext();
        if (context == null) {
            throw new NullPointerException("context is null");
        }

        ensureInitialized(context);

        // method, arg and extras are recorded in the projection slot of the log entry. A null
        // extras would throw here, outside the catch block below.
        logCall("CALL", null, new String[]{method, arg, extras.toString()}, null, null, null);
        // The writable database is opened outside the try, so a failure to open it propagates to
        // the caller instead of being counted.
        final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        try {
            // Every branch reads the same layout from extras: an int "count" and one nested Bundle
            // per row, keyed "0", "1", … up to count−1. arg is the target table. Method names not
            // listed here fall to default and write nothing.
            switch (method) {
                case "insert_partner_app":
                    // Every row of one batch shares a transaction. An exception in any row skips
                    // setTransactionSuccessful, so the whole batch is rolled back.
                    db.beginTransaction();
                    try {
                        // If "count" is absent, getInt returns 0 and the loop writes nothing.
                        final int partnerAppsCount = extras.getInt("count");
                        for (int i = 0; i < partnerAppsCount; i++) {
                            // Missing or non-Bundle entries come back null and are skipped. For
                            // example, with count 3 and only "0" and "2" present, two rows are
                            // written.
                            Bundle partnerAppBundle = extras.getBundle(String.valueOf(i));

                            if (partnerAppBundle != null) {
                                ContentValues values = new ContentValues(14);
                                values.put("package_name", partnerAppBundle.getString("package_name"));
                                values.put("install_clicked", partnerAppBundle.getLong("install_clicked"));
                                values.put("installed", partnerAppBundle.getBoolean("installed"));
                                values.put("click_uuid", partnerAppBundle.getString("click_uuid"));
                                values.put("view_uuid", partnerAppBundle.getString("view_uuid"));
                                values.put("creative_set_uuid", partnerAppBundle.getString("creative_set_uuid"));
                                values.put("targeting_group_uuid", partnerAppBundle.getString("targeting_group_uuid"));
                                values.put("click_url", partnerAppBundle.getString("click_url"));
                                values.put("view_url", partnerAppBundle.getString("view_url"));
                                values.put("campaign_uuid", partnerAppBundle.getString("campaign_uuid"));
                                values.put("usage", partnerAppBundle.getLong("usage"));
                                values.put("last_reward_time", partnerAppBundle.getLong("last_reward_time"));
                                values.put("app_name", partnerAppBundle.getString("app_name"));
                                values.put("installed_at", partnerAppBundle.getLong("installed_at"));
                                values.put("post_install_reward_coins", partnerAppBundle.getInt("post_install_reward_coins"));
                                values.put("hide_engagement_notif", partnerAppBundle.getBoolean("hide_engagement_notif"));
                                values.put("campaign_type", partnerAppBundle.getString("campaign_type"));

                                // With CONFLICT_IGNORE a clash on the table's unique key returns
                                // -1 instead of throwing. For PartnerApp that key is package_name.
                                long rowId = db.insertWithOnConflict(arg,
                                        null,
                                        values,
                                        SQLiteDatabase.CONFLICT_IGNORE);

                                // A -1 is answered by an update keyed on package_name. Together
                                // with the insert this gives an upsert: an existing row has every
                                // listed column overwritten with the bundle's values.
                                if (rowId == -1) {
                                    db.update(arg, values, "package_name = ?", new String[]{partnerAppBundle.getString("package_name")});
                                }
                            }
                        }
                        // Reached only after every row of the batch has gone through without an
                        // exception. This marks the transaction for commit when endTransaction
                        // runs.
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    break;
                case "insert_app_activity_log_entry":
                    db.beginTransaction();
                    try {
                        // Activity log rows come from the bundle keyed "0" … count−1.
                        // AppActivityLog's primary key is (package_name, start), so two entries
                        // for one package with different start times are kept as separate rows.
                        final int appActivityLogCount = extras.getInt("count");
                        for (int i = 0; i < appActivityLogCount; i++) {
                            Bundle entryBundle = extras.getBundle(String.valueOf(i));
                            if (entryBundle != null) {
                                ContentValues values = new ContentValues();
                                values.put("package_name", entryBundle.getString("package_name"));
                                values.put("start", entryBundle.getLong("start"));
                                values.put("stop", entryBundle.getLong("stop"));
                                values.put("is_partner_app", entryBundle.getBoolean("is_partner_app"));
                                values.put("is_sending", entryBundle.getBoolean("is_sending"));
                                values.put("transaction_id", entryBundle.getString("transaction_id"));
                                values.put("updated_at", entryBundle.getLong("updated_at"));

                                // Conflicts on (package_name, start) return -1 here instead of
                                // throwing.
                                long rowId = db.insertWithOnConflict(arg,
                                        null,
                                        values,
                                        SQLiteDatabase.CONFLICT_IGNORE);

                                if (rowId == -1) {
                                    // The update matches the same two-column key as the table's
                                    // primary key. start is inlined as a long literal, so a start
                                    // of 1700 gives "package_name = ? AND start = 1700".
                                    String selection = "package_name = ? AND start = " + entryBundle.getLong("start");
                                    db.update(arg, values, selection, new String[]{entryBundle.getString("package_name")});
                                }
                            }
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    break;
                case "insert_reward_level":
                    db.beginTransaction();
                    try {
                        // Reward level rows are keyed by (level, package_name) in the schema from
                        // createTables and step 10 of onUpgrade.
                        final int rewardLevelsCount = extras.getInt("count");
                        for (int i = 0; i < rewardLevelsCount; i++) {
                            Bundle rewardLevelBundle = extras.getBundle(String.valueOf(i));

                            if (rewardLevelBundle != null) {
                                ContentValues values = new ContentValues(5);
                                values.put("level", rewardLevelBundle.getInt("level"));
                                values.put("package_name", rewardLevelBundle.getString("package_name"));
                                values.put("seconds", rewardLevelBundle.getLong("seconds"));
                                values.put("value", rewardLevelBundle.getLong("value"));
                                values.put("currency", rewardLevelBundle.getString("currency"));

                                long rowId = db.insertWithOnConflict(arg,
                                        null,
                                        values,
                                        SQLiteDatabase.CONFLICT_IGNORE);

                                // On a key clash the row for this level and package is
                                // overwritten. The where clause inlines the int level and binds
                                // package_name.
                                if (rowId == -1) {
                                    String whereClause = "package_name = ?" + " AND level = " + rewardLevelBundle.getInt("level");
                                    db.update(arg, values, whereClause, new String[]{rewardLevelBundle.getString("package_name")});
                                }
                            }
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    break;
                case "insert_app_list_entry":
                    db.beginTransaction();
                    try {
                        // AppList rows are keyed by package_name alone, so each package has at
                        // most one row.
                        final int appListCount = extras.getInt("count");
                        for (int i = 0; i < appListCount; i++) {
                            Bundle appListBundle = extras.getBundle(String.valueOf(i));

                            if (appListBundle != null) {
                                ContentValues values = new ContentValues(4);
                                values.put("package_name", appListBundle.getString("package_name"));
                                values.put("installed_at", appListBundle.getLong("installed_at"));
                                values.put("flags", appListBundle.getInt("flags"));
                                values.put("seconds_sum", appListBundle.getLong("seconds_sum"));

                                long rowId = db.insertWithOnConflict(arg,
                                        null,
                                        values,
                                        SQLiteDatabase.CONFLICT_IGNORE);

                                // On a clash, the row with the same package_name takes the new
                                // installed_at, flags and seconds_sum values.
                                if (rowId == -1) {
                                    db.update(arg, values, "package_name = ?", new String[]{appListBundle.getString("package_name")});
                                }
                            }
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    break;
                case "insert_partner_app_icon":
                    db.beginTransaction();
                    try {
                        // Icons are stored one per package_name, with the image bytes going into a
                        // BLOB column.
                        final int partnerAppIconsCount = extras.getInt("count");
                        for (int i = 0; i < partnerAppIconsCount; i++) {
                            Bundle entryBundle = extras.getBundle(String.valueOf(i));

                            if (entryBundle != null) {
                                ContentValues values = new ContentValues(2);
                                values.put("package_name", entryBundle.getString("package_name"));
                                values.put("image_data", entryBundle.getByteArray("image_data"));

                                long rowId = db.insertWithOnConflict(arg,
                                        null,
                                        values,
                                        SQLiteDatabase.CONFLICT_IGNORE);

                                // An existing icon for the package is replaced by the new image
                                // bytes.
                                if (rowId == -1) {
                                    db.update(arg, values, "package_name = ?", new String[]{entryBundle.getString("package_name")});
                                }
                            }
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    break;
                case "insert_app_launch_activity_entry":
                    db.beginTransaction();
                    try {
                        // AppLaunchActivity's primary key is (package_name, activity_name), so
                        // each pair is stored once.
                        final int activitiesCount = extras.getInt("count");
                        for (int i = 0; i < activitiesCount; i++) {
                            Bundle entryBundle = extras.getBundle(String.valueOf(i));

                            if (entryBundle != null) {
                                ContentValues values = new ContentValues(2);
                                values.put("package_name", entryBundle.getString("package_name"));
                                values.put("activity_name", entryBundle.getString("activity_name"));

                                // No update follows here. A pair that is already stored holds
                                // nothing more to change, so an ignored conflict is the whole
                                // upsert.
                                db.insertWithOnConflict(arg,
                                        null,
                                        values,
                                        SQLiteDatabase.CONFLICT_IGNORE);
                            }
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    break;
                // An unknown method name writes nothing and returns null, the same as a successful
                // call.
                default:
                    break;
            }
        } catch (Exception e) {
            // Errors from any branch are logged and counted but never rethrown. The caller
            // therefore cannot tell a failed batch from a successful one by the return value.
            Logger.error("Pokemon", e);
            new SharedPreferencesProvider.Editor().incrementCounter("dk_stat_a").apply(getContext());
        }

        // Every path returns null; callers learn nothing about how many rows were written.
        return null;
    }

    @Override
    @Nullable
    public final Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                              @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // Unlike update and delete, the context check here sits inside the try, so a missing
        // context is also counted in "dk_stat_a" before rethrowing.
        try {
            Context context = getContext();
            if (context == null) {
                throw new NullPointerException("context is null");
            }

            ensureInitialized(context);

            logCall("QUERY", uri, projection, selection, selectionArgs, sortOrder);
            // Uses the same one-segment rule as update and delete.
            if (uriMatcher.match(uri) !=
                    ALL_ROWS_OF_ANY_TABLE_IN_DATABASE) {
                throw new IllegalArgumentException("unsupported uri " + uri);
            }

            String tableName = uri.getPathSegments().get(0);
            if (tableName == null) {
                // Throws NullPointerException for this case here, where update and delete throw
                // IllegalArgumentException.
                throw new NullPointerException("table name must not be null");
            }

            // A readable database is enough for query. Because write-ahead logging is enabled,
            // reads can run alongside writes made through the same helper.
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();

            // No grouping or having clause is applied. The returned Cursor belongs to the caller,
            // who has to close it.
            return db.query(tableName, projection, selection, selectionArgs,
                    null, null, sortOrder);
        } catch (Exception e) {
            // getContext() is called again here because the local context variable is scoped to
            // the try block.
            new SharedPreferencesProvider.Editor().incrementCounter("dk_stat_a").apply(getContext());
            throw e;
        }
    }

    @Override
    @Nullable
    public final String getType(@NonNull Uri uri) {
        try {
            Context context = getContext();
            if (context == null) {
                throw new NullPointerException("context is null");
            }

            // Must match the authority in buildAuthorityUri. The same item MIME type is returned
            // for every URI, whether or not it names a table.
            String authority = context.getPackageName() + ".io.privonor.sdk.contentprovider.database.AUTHORITY";

            // return a vendor-specific MIME type
            return "vnd.android.cursor.item/vnd." + authority + ".item";
        } catch (Exception e) {
            new SharedPreferencesProvider.Editor().incrementCounter("dk_stat_a").apply(getContext());
            throw e;
        }
    }

    /**
     * Opens and migrates "privonor.db". A single instance per process is shared by all provider
     * calls.
     */
    private static final class DatabaseHelper extends SQLiteOpenHelper {

        // Database settings
        private static final String DATABASE_NAME = "privonor.db";
        /**
         * The version number drives onUpgrade and onDowngrade. onUpgrade has a step for every
         * threshold it checks up to 22, so raising this value needs a matching new step there and,
         * usually, a change to createTables.
         */
        private static final int DATABASE_VERSION = 22;

        /**
         * The single shared helper. It is created lazily and guarded by the synchronized
         * getInstance.
         */
        private static DatabaseHelper instance;

        private DatabaseHelper(@NonNull Context context) {
            // Passing a null factory makes SQLiteOpenHelper use the default cursor factory.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);

            // enable write-ahead logging
            setWriteAheadLoggingEnabled(true);
        }

        /**
         * Only the first caller's context is used to create the helper. Later contexts are ignored
         * and the same instance is returned.
         */
        static synchronized DatabaseHelper getInstance(@NonNull Context context) {
            if (instance == null) {
                instance = new DatabaseHelper(context);
            }
            return instance;
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            try {
                // Errors are logged and swallowed. A failed create still lets the database open at
                // the new version, possibly with some tables missing.
                createTables(db);
            } catch (Exception e) {
                Logger.error("Pokemon", e);
            }
        }

        @Override
        public final void onDowngrade(final SQLiteDatabase db, int oldVersion, final int newVersion) {
            // A downgrade rebuilds everything from scratch and loses all stored rows.
            // UsageStatsHistory is dropped here but is not recreated by createTables.
            try {
                db.execSQL("DROP TABLE IF EXISTS AppActivityLog");
                db.execSQL("DROP TABLE IF EXISTS PartnerApp");
                db.execSQL("DROP TABLE IF EXISTS RewardLevel");
                db.execSQL("DROP TABLE IF EXISTS UsageStatsHistory");
                db.execSQL("DROP TABLE IF EXISTS AppList");
                db.execSQL("DROP TABLE IF EXISTS PartnerAppIcon");
                db.execSQL("DROP TABLE IF EXISTS AppLaunchActivity");

                // Recreates the current schema. Because the old tables were all dropped first,
                // every CREATE TABLE IF NOT EXISTS here actually creates a table.
                createTables(db);
                Logger.debug("Playtime", "Successfully Downgraded DB from " + oldVersion + " to " + newVersion);
            } catch (Exception e) {
                Logger.error("Pokemon", e);
            }
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // The steps are cumulative: a database at oldVersion N runs every block whose
            // threshold is greater than N, in order. For example, oldVersion 17 runs the blocks
            // for 18, 19, 20, 21 and 22.
            if (oldVersion < 2) {
                db.execSQL("DROP TABLE IF EXISTS RewardLevel");
                db.execSQL("CREATE TABLE IF NOT EXISTS RewardLevel (" +
                        "level INTEGER, " +
                        "package_name VARCHAR(255), " +
                        "seconds BIGINT, " +
                        "value BIGINT, " +
                        "currency VARCHAR(255), " +
                        "CONSTRAINT reward_level_primary_key PRIMARY KEY (level, package_name), " +
                        "FOREIGN KEY (package_name) REFERENCES AppActivityLog" +
                        ")");
            }
            // Adds ad_format to PartnerApp with the default 'offerwall', so existing rows get that
            // value. Step 8 relies on this column.
            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE PartnerApp ADD COLUMN ad_format VARCHAR(255) DEFAULT 'offerwall'");
            }
            // Recreates RewardLevel with ad_format in its primary key. Dropping the table discards
            // any existing reward levels.
            if (oldVersion < 4) {
                db.execSQL("DROP TABLE IF EXISTS RewardLevel");
                db.execSQL("CREATE TABLE IF NOT EXISTS RewardLevel (" +
                        "level INTEGER, " +
                        "package_name VARCHAR(255), " +
                        "seconds BIGINT, " +
                        "value BIGINT, " +
                        "currency VARCHAR(255), " +
                        "ad_format VARCHAR(100), " +
                        "CONSTRAINT reward_level_primary_key PRIMARY KEY (level, package_name, ad_format), " +
                        "FOREIGN KEY (package_name) REFERENCES AppActivityLog" +
                        ")");
            }
            // Each ALTER adds one nullable column. Existing rows read NULL for these columns until
            // they are updated.
            if (oldVersion < 5) {
                db.execSQL("ALTER TABLE PartnerApp ADD COLUMN creative_set_uuid VARCHAR(255)");
                db.execSQL("ALTER TABLE PartnerApp ADD COLUMN targeting_group_uuid VARCHAR(255)");
                db.execSQL("ALTER TABLE PartnerApp ADD COLUMN click_url VARCHAR(255)");
                db.execSQL("ALTER TABLE PartnerApp ADD COLUMN view_url VARCHAR(255)");
                db.execSQL("ALTER TABLE PartnerApp ADD COLUMN campaign_uuid VARCHAR(255)");
            }
            // Existing activity log rows get is_sending 0 from the default.
            if (oldVersion < 6) {
                db.execSQL("ALTER TABLE AppActivityLog ADD COLUMN is_sending INTEGER DEFAULT 0");
            }
            // Because SQLite cannot change a foreign key in place, the table is rebuilt: back it
            // up, create a new table, copy the rows, drop the old table and rename the new one.
            if (oldVersion < 7) {
                // Recreate RewardLevel with a foreign key to PartnerApp, keeping its rows
                if (db.inTransaction()) {
                    // setForeignKeyConstraintsEnabled may not be called while a transaction is
                    // open. If one is already open, this step is skipped with only a warning.
                    Logger.warn("Playtime", "migrateSchema called with pending transaction");
                } else {
                    // The table names carry the old version number; with oldVersion 5 they are
                    // "_RewardLevel_5_old" and "_RewardLevel_5_new". The backup table is not
                    // dropped afterwards.
                    String backupTableName = "_RewardLevel_" + oldVersion + "_old";
                    String migrationTableName = "_RewardLevel_" + oldVersion + "_new";
                    Logger.info("Playtime", "migrating table " + "RewardLevel" + " with columns " + "*");
                    Logger.info("Playtime", "using migration table " + migrationTableName);
                    Logger.info("Playtime", "disabling FK constraints");
                    // Foreign keys are turned off so that dropping and renaming RewardLevel does
                    // not trip constraint checks while the tables are swapped.
                    db.setForeignKeyConstraintsEnabled(false);
                    try {
                        Logger.info("Playtime", "starting transaction");
                        // All five statements share one transaction, so a failure leaves the
                        // original RewardLevel in place.
                        db.beginTransaction();
                        Logger.info("Playtime", "backing up old table");
                        // CREATE TABLE … AS SELECT copies the columns and rows but not the keys or
                        // constraints.
                        db.execSQL("CREATE TABLE " + backupTableName + " AS SELECT * FROM RewardLevel");
                        Logger.info("Playtime", "creating migration table with new schema");
                        db.execSQL("CREATE TABLE " + migrationTableName + " (" +
                                "level INTEGER, " +
                                "package_name VARCHAR(255), " +
                                "seconds BIGINT, " +
                                "value BIGINT, " +
                                "currency VARCHAR(255), " +
                                "ad_format VARCHAR(100), " +
                                "CONSTRAINT reward_level_primary_key PRIMARY KEY (level, package_name, ad_format), " +
                                "FOREIGN KEY (package_name) REFERENCES PartnerApp" +
                                ")");
                        Logger.info("Playtime", "inserting data into migration table");
                        // A positional SELECT * copy, so the new table's columns must be in the
                        // same order as the old ones: level, package_name, seconds, value,
                        // currency, ad_format.
                        db.execSQL("INSERT INTO " + migrationTableName + " SELECT * FROM RewardLevel;");
                        Logger.info("Playtime", "dropping old table");
                        db.execSQL("DROP TABLE " + "RewardLevel");
                        Logger.info("Playtime", "renaming migration table");
                        // Once renamed, the migration table takes over the RewardLevel name, so
                        // later steps and queries address it as before.
                        db.execSQL("ALTER TABLE " + migrationTableName + " RENAME TO RewardLevel;");
                        db.setTransactionSuccessful();
                    } catch (SQLException e) {
                        // An SQLException is logged and not rethrown. The transaction then ends
                        // without being marked successful and rolls back, and the later steps
                        // still run.
                        Logger.errorWithCause("Playtime", "migration failed: " + e.toString(), e);
                    } finally {
                        Logger.info("Playtime", "ending transaction");
                        // This runs on success and on failure alike, and commits only if
                        // setTransactionSuccessful was reached.
                        db.endTransaction();
                        // Foreign keys are turned back on after the transaction has closed,
                        // whatever the outcome.
                        db.setForeignKeyConstraintsEnabled(true);
                        Logger.info("Playtime", "enabled FK constraints");
                    }
                }
            }
            // Removes every row whose ad_format is not 'offerwall'. Rows with a NULL ad_format are
            // kept, because a comparison with NULL is not true in SQL.
            if (oldVersion < 8) {
                db.delete("RewardLevel", "ad_format != 'offerwall'", new String[]{});
                db.delete("PartnerApp", "ad_format != 'offerwall'", new String[]{});
            }
            if (oldVersion < 9) {
                db.execSQL("ALTER TABLE PartnerApp ADD COLUMN app_name VARCHAR(255)");
                db.execSQL("ALTER TABLE PartnerApp ADD COLUMN installed_at BIGINT");
            }
            // Drops RewardLevel without IF EXISTS and recreates it with the two-column key (level,
            // package_name), which createTables also uses. All stored reward levels are lost.
            if (oldVersion < 10) {
                db.execSQL("DROP TABLE RewardLevel");
                db.execSQL("CREATE TABLE IF NOT EXISTS RewardLevel (" +
                        "level INTEGER, " +
                        "package_name VARCHAR(255), " +
                        "seconds BIGINT, " +
                        "value BIGINT, " +
                        "currency VARCHAR(255), " +
                        "CONSTRAINT reward_level_primary_key PRIMARY KEY (level, package_name), " +
                        "FOREIGN KEY (package_name) REFERENCES PartnerApp" +
                        ")");
            }
            // Trace for oldVersion 8: step 9 has already added app_name, so the first ALTER here
            // throws "duplicate column name: app_name", which is swallowed. The installed_at ALTER
            // is then not attempted. Any other SQLite error is rethrown.
            if (oldVersion < 11) {
                // Ignore duplicate column errors, the columns may already exist
                try {
                    db.execSQL("ALTER TABLE PartnerApp ADD COLUMN app_name VARCHAR(255)");
                    db.execSQL("ALTER TABLE PartnerApp ADD COLUMN installed_at BIGINT");
                } catch (SQLiteException e) {
                    // Matches on the start of SQLite's error message text. Any differently worded
                    // error is rethrown and aborts the upgrade.
                    if (!e.getMessage().startsWith("duplicate column name: app_name")) {
                        throw e;
                    }
                }
            }
            // IF NOT EXISTS makes this safe to repeat. Step 16 issues the same statement again for
            // databases that start above 14.
            if (oldVersion < 14) {
                db.execSQL("CREATE TABLE IF NOT EXISTS PartnerAppIcon (" +
                        "package_name VARCHAR(255) PRIMARY KEY, " +
                        "image_data BLOB " + // Store the image data as binary
                        ")");
            }
            if (oldVersion < 15) {
                db.execSQL("DROP TABLE IF EXISTS UsageStatsHistory");
                db.execSQL("CREATE TABLE IF NOT EXISTS AppList (" +
                        "package_name VARCHAR(255) PRIMARY KEY, " +
                        "installed_at BIGINT, " +
                        "flags INTEGER, " +
                        "seconds_sum BIGINT" +
                        ")");
            }
            // Repeats steps 14 and 15 with IF NOT EXISTS, so databases that already ran those
            // steps are unchanged. UsageStatsHistory is still dropped again.
            if (oldVersion < 16) {
                db.execSQL("CREATE TABLE IF NOT EXISTS PartnerAppIcon (" +
                        "package_name VARCHAR(255) PRIMARY KEY, " +
                        "image_data BLOB " + // Store the image data as binary
                        ")");
                db.execSQL("DROP TABLE IF EXISTS UsageStatsHistory");
                db.execSQL("CREATE TABLE IF NOT EXISTS AppList (" +
                        "package_name VARCHAR(255) PRIMARY KEY, " +
                        "installed_at BIGINT, " +
                        "flags INTEGER, " +
                        "seconds_sum BIGINT" +
                        ")");
            }
            // Creates the launch activity table. Its primary key is what lets call() rely on
            // CONFLICT_IGNORE for duplicate pairs.
            if (oldVersion < 17) {
                db.execSQL("CREATE TABLE IF NOT EXISTS AppLaunchActivity (" +
                        "package_name VARCHAR(255) NOT NULL," +
                        "activity_name VARCHAR(512) NOT NULL," +
                        // PK to prevent duplicated entries with the same package name and activity name
                        "PRIMARY KEY (package_name, activity_name))");
            }
            // post_install_reward_coins is NOT NULL with a default of 0, which SQLite requires for
            // adding a NOT NULL column to a table that may already hold rows.
            if (oldVersion < 18) {
                db.execSQL("ALTER TABLE AppActivityLog ADD COLUMN transaction_id VARCHAR(36)");
                db.execSQL("ALTER TABLE AppActivityLog ADD COLUMN updated_at BIGINT DEFAULT 0");
                db.execSQL("ALTER TABLE PartnerApp ADD COLUMN post_install_reward_coins INTEGER DEFAULT 0 NOT NULL");
            }
            // Drops and recreates AppActivityLog with the (package_name, start) primary key, which
            // call() uses for its upserts. All stored activity log rows are discarded.
            if (oldVersion < 19) {
                db.execSQL("DROP TABLE IF EXISTS AppActivityLog");
                db.execSQL("CREATE TABLE IF NOT EXISTS AppActivityLog (" +
                        "package_name VARCHAR(255), " +
                        "start BIGINT, " +
                        "stop BIGINT, " +
                        "is_partner_app INTEGER, " +
                        "is_sending INTEGER DEFAULT 0, " +
                        "transaction_id VARCHAR(36), " +
                        "updated_at BIGINT DEFAULT 0, " +
                        "CONSTRAINT app_activity_log_primary_key PRIMARY KEY (package_name, start)" +
                        ")");
                db.execSQL("CREATE TABLE IF NOT EXISTS AppLaunchActivity (" +
                        "package_name VARCHAR(255) NOT NULL," +
                        "activity_name VARCHAR(512) NOT NULL," +
                        // PK to prevent duplicated entries with the same package name and activity name
                        "PRIMARY KEY (package_name, activity_name))");
            }
            // For databases that ran step 18, this ALTER fails on the duplicate column. The
            // exception is caught and logged as a warning, and the upgrade goes on.
            if (oldVersion < 20) {
                try {
                    db.execSQL("ALTER TABLE PartnerApp ADD COLUMN post_install_reward_coins INTEGER DEFAULT 0 NOT NULL");
                } catch (Exception e) {
                    Logger.warn("Playtime", "Column already exists");
                }
            }
            // NOT NULL with a default of 0, so existing PartnerApp rows get 0.
            if (oldVersion < 21) {
                db.execSQL("ALTER TABLE PartnerApp ADD COLUMN hide_engagement_notif INTEGER DEFAULT 0 NOT NULL");
            }
            // Existing rows read NULL for campaign_type until call() writes a value.
            if (oldVersion < 22) {
                db.execSQL("ALTER TABLE PartnerApp ADD COLUMN campaign_type VARCHAR(255)");
            }
        }

        /**
         * Builds the current schema for a new database and after a downgrade. Every statement uses
         * IF NOT EXISTS, so running it on a database that already has these tables changes
         * nothing.
         */
        private void createTables(final SQLiteDatabase db) {

            db.execSQL("CREATE TABLE IF NOT EXISTS AppActivityLog (" +
                    "package_name VARCHAR(255), " +
                    "start BIGINT, " +
                    "stop BIGINT, " +
                    "is_partner_app INTEGER, " +
                    "is_sending INTEGER DEFAULT 0, " +
                    "transaction_id VARCHAR(36), " +
                    "updated_at BIGINT DEFAULT 0, " +
                    "CONSTRAINT app_activity_log_primary_key PRIMARY KEY (package_name, start)" +
                    ")");
            // package_name is the primary key, which is the clash that call()'s
            // "insert_partner_app" upsert relies on. Unlike databases upgraded through step 3,
            // this schema has no ad_format column.
            db.execSQL("CREATE TABLE IF NOT EXISTS PartnerApp (" +
                    "package_name VARCHAR(255) PRIMARY KEY, " +
                    "install_clicked BIGINT, " +
                    "installed INTEGER, " +
                    "hide_engagement_notif INTEGER DEFAULT 0 NOT NULL, " +
                    "click_uuid VARCHAR(255), " +
                    "view_uuid VARCHAR(255), " +
                    "creative_set_uuid VARCHAR(255), " +
                    "targeting_group_uuid VARCHAR(255), " +
                    "click_url VARCHAR(255), " +
                    "view_url VARCHAR(255), " +
                    "campaign_uuid VARCHAR(255), " +
                    "usage BIGINT DEFAULT 0, " +
                    "last_reward_time BIGINT DEFAULT 0," +
                    "app_name VARCHAR(255)," +
                    "installed_at BIGINT," +
                    "campaign_type VARCHAR(255), " +
                    "post_install_reward_coins INTEGER DEFAULT 0 NOT NULL" +
                    ")");
            // The foreign key names PartnerApp without a column, so it refers to PartnerApp's
            // primary key, package_name.
            db.execSQL("CREATE TABLE IF NOT EXISTS RewardLevel (" +
                    "level INTEGER, " +
                    "package_name VARCHAR(255), " +
                    "seconds BIGINT, " +
                    "value BIGINT, " +
                    "currency VARCHAR(255), " +
                    "CONSTRAINT reward_level_primary_key PRIMARY KEY (level, package_name), " +
                    "FOREIGN KEY (package_name) REFERENCES PartnerApp" +
                    ")");
            db.execSQL("CREATE TABLE IF NOT EXISTS AppList (" +
                    "package_name VARCHAR(255) PRIMARY KEY, " +
                    "installed_at BIGINT, " +
                    "flags INTEGER, " +
                    "seconds_sum BIGINT" +
                    ")");
            db.execSQL("CREATE TABLE IF NOT EXISTS PartnerAppIcon (" +
                    "package_name VARCHAR(255) PRIMARY KEY, " +
                    "image_data BLOB " + // Store the image data as binary
                    ")");
            db.execSQL("CREATE TABLE IF NOT EXISTS AppLaunchActivity (" +
                    "package_name VARCHAR(255) NOT NULL," +
                    "activity_name VARCHAR(512) NOT NULL," +
                    // PK to prevent duplicated entries with the same package name and activity name
                    "PRIMARY KEY (package_name, activity_name))");
        }
    }
}
