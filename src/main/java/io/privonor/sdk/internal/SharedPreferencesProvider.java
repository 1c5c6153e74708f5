/*
 * Exposes the app's "privonor" SharedPreferences through a ContentProvider and adds a time-limited
 * lock kept in those same preferences. The static getters and Editor.apply build content URIs
 * under an authority derived from the package name and go through the ContentResolver into query
 * and insert, which map each URI to a typed read or a batched write. Doubles are stored as their
 * long bit pattern, and counters travel as prefixed strings that insert adds to the stored long.
 * Semaphores are taken and given back through call, which keeps an expiry time and an owner UUID
 * per key. initAuthority must run before any URI is built or matched: onCreate calls it, and so
 * does every client path that finds baseUri still null.
 */
package io.privonor.sdk.internal;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A {@link ContentProvider} that gives shared access to the "privonor" SharedPreferences and offers a simple
 * semaphore stored in those preferences.
 */
public class SharedPreferencesProvider extends ContentProvider {
    /**
     * Passed as the mode to getSharedPreferences.
     */
    public static final int MODE = Context.MODE_PRIVATE;

    /**
     * Built once by initAuthority; insert and query use it without a null check, so they rely on
     * onCreate having already set it.
     */
    private static final AtomicReference<UriMatcher> uriMatcher = new AtomicReference<>(null);
    /**
     * Root content URI that every client request is built from; client helpers call initAuthority
     * first if it is still null.
     */
    private static final AtomicReference<Uri> baseUri = new AtomicReference<>(null);
    /**
     * Makes CrashReporter.initialize run at most once per process, however many entry points call
     * initReporting.
     */
    private static final AtomicBoolean reportSent = new AtomicBoolean(false);

    /**
     * Per-instance lock that makes the read-check-write in acquireSem and releaseSem atomic with
     * respect to other call invocations on this provider, which can arrive on several threads.
     */
    private final Object lock = new Object();

    /**
     * Codes the UriMatcher returns for the path patterns registered in initAuthority; only their
     * distinctness is used.
     */
    private static final int INSERT = 0x11101;
    private static final int QUERY_MULTIPLE = 0x11100;
    private static final int QUERY_INT = 0x10100;
    private static final int QUERY_LONG = 0x10101;
    private static final int QUERY_FLOAT = 0x10102;
    private static final int QUERY_DOUBLE = 0x10103;
    private static final int QUERY_STRING = 0x10104;
    private static final int QUERY_BOOLEAN = 0x10105;
    private static final int QUERY_ALL = 0x10106;

    static boolean getBoolean(@NonNull Context context, String key, boolean defaultValue) {
        long t = System.nanoTime();
        Cursor cursor = null;
        try {
            Uri uri = buildUri(context, key, "boolean");
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor == null) {
                return defaultValue;
            }
            if (cursor.moveToFirst()) {
                // The provider encodes true as 1, so a stored true gives 1 > 0 and a stored false
                // gives 0.
                defaultValue = cursor.getInt(0) > 0;
            }
        } catch (Exception e) {
            Logger.error("PrivonorSPP", e);
            sendErrorReport(context, "getBoolean", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Elapsed nanoseconds divided by 1,000,000 gives milliseconds, e.g. 2,500,000 ns is logged
        // as 2.5ms; the early null-cursor return skips this log.
        Logger.info("PrivonorSPP", "SharedPreferencesProvider.getBoolean took " +
                ((System.nanoTime() - t) / 1000000d) + "ms");
        return defaultValue;
    }

	private static Uri buildUri(@NonNull Context context, String key, String type) {
        if (baseUri.get() == null) {
            initAuthority(context);
        }
        return baseUri.get().buildUpon()
                .appendPath(type).appendPath(key).build();
    }

    /**
     * Asks the provider, through call, for the CRITICAL semaphore with a one-minute hold; returns
     * null when the provider refuses, for example because another holder's expiry is still in the
     * future.
     */
    @Nullable
    static Semaphore acquireSemRemote(@NonNull Context context) {
        Bundle bundle = new Bundle(2);
        bundle.putLong("timeout", 60_000L);
        bundle.putString("key", Semaphore.CRITICAL);
        ContentResolver resolver = context.getContentResolver();
        if (baseUri.get() == null) {
            initAuthority(context);
        }
        // The provider's reply carries the new owner UUID, or is null when the lock is taken.
        Bundle ret = resolver.call(baseUri.get().buildUpon().build(), "acquire_sem",
                null, bundle);
        if (ret != null) {
            String uuid = ret.getString("sem_uuid");
            // The reply's "timeout" holds the absolute expiry time set by the provider, not a
            // duration, so isExpired can compare it directly with the current clock.
            return new Semaphore(uuid, Semaphore.CRITICAL, ret.getLong("timeout"));
        }
        return null;
    }

    /**
     * Sends a crash report describing which helper failed; with a null context it only logs.
     */
    private static void sendErrorReport(@Nullable Context context, @NonNull String functionName, Throwable t) {
        if (context == null) {
            Logger.debug("PrivonorSPP", "sendErrorReport: failed to send error report, context is null");
            return;
        }
        // DeviceInfo is given the application context rather than the caller's context.
        Context applicationContext = context.getApplicationContext();
        CrashReporter.create("webview")
                .withMessage("Error in SharedPreferencesProvider")
                .withThrowable(t)
                .putString("MethodName", functionName)
                .putBoolean("IsScreenOn", DeviceInfo.isScreenOn(applicationContext))
                // A failed getBoolean is not read again, which would report its failure without end.
                .putBoolean("IsDreaming", !"getBoolean".equals(functionName)
                        && SharedPreferencesProvider.getBoolean(context, "o", false))
                .send();
    }

    /**
     * Returns every preference as a string keyed by its name; an empty map comes back on a null
     * cursor or an error.
     */
    static Map<String, String> getAll(@NonNull Context context) {
        long t = System.nanoTime();
        Map<String,String> prefs = new HashMap<>();
        Cursor cursor = null;
        try {
            Uri uri = buildUri(context, "null", "all");
            cursor = context.getContentResolver().query(uri, null,
                    null, null, null);
            if (cursor == null) {
                return prefs;
            }
            // The provider sends one row with a column per preference, its values already turned
            // to strings, so a double arrives as its long bit pattern, e.g. 1.0 as
            // "4607182418800017408".
            if (cursor.moveToNext()) {
                for(int i = 0;i < cursor.getColumnCount(); i++){
                    prefs.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
        } catch (Exception e) {
            Logger.error("PrivonorSPP", e);
            sendErrorReport(context, "getAll", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Logger.info("PrivonorSPP", "SharedPreferencesProvider.getAll took " +
                ((System.nanoTime() - t) / 1000000d) + "ms");
        return prefs;
    }

    /**
     * Same flow as getBoolean on the "float" path, reading column 0 as a float.
     */
    static float getFloat(@NonNull Context context, String key, float defaultValue) {
        long t = System.nanoTime();
        Cursor cursor = null;
        try {
            Uri uri = buildUri(context, key, "float");
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor == null) {
                return defaultValue;
            }
            if (cursor.moveToFirst()) {
                defaultValue = cursor.getFloat(0);
            }
        } catch (Exception e) {
            Logger.error("PrivonorSPP", e);
            sendErrorReport(context, "getFloat", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Logger.info("PrivonorSPP", "SharedPreferencesProvider.getFloat took " +
                ((System.nanoTime() - t) / 1000000d) + "ms");
        return defaultValue;
    }

    /**
     * Same flow as getBoolean on the "int" path, reading column 0 as an int.
     */
    static int getInt(@NonNull Context context, String key, int defaultValue) {
        long t = System.nanoTime();
        Cursor cursor = null;
        try {
            Uri uri = buildUri(context, key, "int");
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor == null) {
                return defaultValue;
            }
            if (cursor.moveToFirst()) {
                defaultValue = cursor.getInt(0);
            }
        } catch (Exception e) {
            Logger.error("PrivonorSPP", e);
            sendErrorReport(context, "getInt", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Logger.info("PrivonorSPP", "SharedPreferencesProvider.getInt took " +
                ((System.nanoTime() - t) / 1000000d) + "ms");
        return defaultValue;
    }

    /**
     * Same flow as getBoolean on the "long" path; acquireSem uses this to read semaphore expiry
     * times.
     */
    static long getLong(@NonNull Context context, String key, long defaultValue) {
        long t = System.nanoTime();
        Cursor cursor = null;
        try {
            Uri uri = buildUri(context, key, "long");
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor == null) {
                return defaultValue;
            }
            if (cursor.moveToFirst()) {
                defaultValue = cursor.getLong(0);
            }
        } catch (Exception e) {
            Logger.error("PrivonorSPP", e);
            sendErrorReport(context, "getLong", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Logger.info("PrivonorSPP", "SharedPreferencesProvider.getLong took " +
                ((System.nanoTime() - t) / 1000000d) + "ms");
        return defaultValue;
    }

    /**
     * Same flow as getBoolean on the "string" path; an absent key gives back defaultValue, which
     * may be null.
     */
    static String getString(@NonNull Context context, String key, String defaultValue) {
        long t = System.nanoTime();
        Cursor cursor = null;
        try {
            Uri uri = buildUri(context, key, "string");
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor == null) {
                return defaultValue;
            }
            if (cursor.moveToFirst()) {
                defaultValue = cursor.getString(0);
            }
        } catch (Exception e) {
            Logger.error("PrivonorSPP", e);
            sendErrorReport(context, "getString", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Logger.info("PrivonorSPP", "SharedPreferencesProvider.getString took " +
                ((System.nanoTime() - t) / 1000000d) + "ms");
        return defaultValue;
    }

    /**
     * Reads several keys of differing types with one query and returns them in a ValueMap; keys
     * that are not stored get no entry, so the ValueMap getters fall back to their defaults.
     */
    @NonNull
    static ValueMap getMultiple(@NonNull Context context, NameType... nameTypes) {
        long t = System.nanoTime();
        Map<String, Object> values = new HashMap<>();
        ValueMap valueMap = new ValueMap(values);
        // With no names there is nothing to ask, and the empty ValueMap is returned without a
        // query.
        if (nameTypes.length == 0) {
            return valueMap;
        }
        try {
            if (baseUri.get() == null) {
                initAuthority(context);
            }
            Uri.Builder builder = baseUri.get().buildUpon().appendPath("multiple");
            for (NameType nameType: nameTypes) {
                // Each key becomes a query parameter name with its type as the value, e.g.
                // ?semto_bf=long&sem_bf=string.
                builder.appendQueryParameter(nameType.name, nameType.type);
            }
            Uri uri = builder.build();
            Cursor c = context.getContentResolver().query(uri, null, null, null, null);
            if (c == null) {
                return valueMap;
            }
            // Each row holds name, type and value in that column order, as built by the
            // QUERY_MULTIPLE branch of query.
            while (c.moveToNext()) {
                Object value = null;
                String name = c.getString(0);
                String queryType = c.getString(1);
                // A type not listed here leaves value null; the provider already rejects such
                // types by throwing.
                switch (queryType) {
                    case "boolean":
                        // Booleans travel as 1 or 0.
                        value = c.getInt(2) == 1;
                        break;
                    case "string":
                        value = c.getString(2);
                        break;
                    case "double":
                        value = c.getDouble(2);
                        break;
                    case "float":
                        value = c.getFloat(2);
                        break;
                    case "long":
                        value = c.getLong(2);
                        break;
                    case "int":
                        value = c.getInt(2);
                        break;
                }
                values.put(name, value);
            }
            c.close();
        } catch (Exception e) {
            Logger.error("PrivonorSPP", e);
        }

        Logger.info("PrivonorSPP", "SharedPreferencesProvider.getMultiple took " +
                ((System.nanoTime() - t) / 1000000d) + "ms");

        return valueMap;
    }

    /**
     * Grants the semaphore for semKey when no unexpired expiry is stored, recording a fresh UUID
     * and an expiry of now plus timeoutMillis; returns null otherwise.
     */
    private Semaphore acquireSem(@NonNull String semKey, long timeoutMillis) {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        // A call whose extras carry no "timeout" reads it as 0 and is refused here.
        if (timeoutMillis <= 0) {
            return null;
        }

        Semaphore sem;
        synchronized (lock) {
            // Reads back through the ContentResolver into this same provider; an unset key gives
            // 0.
            long semExpiry = getLong(getContext(), Semaphore.SEMTO_PREFIX + semKey, 0);
            // E.g. an expiry of 61,000 checked at time 30,000 is still held, so the request is
            // refused.
            if (semExpiry > System.currentTimeMillis()) {
                return null;
            }

            // A non-zero expiry in the past means the last holder let it lapse; releaseSem writes
            // 0, so a properly released semaphore does not trigger this warning.
            if (semExpiry != 0) {
                Logger.warn("PrivonorSPP", "SharedPreferencesProvider#acquireSem: " +
                        "Previous owner did not release sem.", new Exception());
            }

            // E.g. now = 1,000 with a timeout of 60,000 gives an expiry of 61,000.
            sem = new Semaphore(semKey, System.currentTimeMillis() + timeoutMillis);
            // Both values go in one insert, so they are applied together in a single preferences
            // edit.
            new SharedPreferencesProvider.Editor()
                    .putLong(Semaphore.SEMTO_PREFIX + semKey, sem.expiryTime)
                    .putString(Semaphore.SEM_PREFIX + semKey, sem.semUUID)
                    .apply(context);
        }
        return sem;
    }

    /**
     * Clears the semaphore for semKey when it has expired, is held by semUUID, or has no recorded
     * owner; a live semaphore held by another UUID is left alone.
     */
    private void releaseSem(@NonNull String semKey, @NonNull String semUUID) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        synchronized (lock) {
            // Both the expiry and the owner are fetched in one query.
            ValueMap valueMap = getMultiple(context,
                    new NameType(Semaphore.SEMTO_PREFIX + semKey, "long"),
                    new NameType(Semaphore.SEM_PREFIX + semKey, "string")
            );
            long semTo = valueMap.getLong(Semaphore.SEMTO_PREFIX + semKey, 0);
            String heldUUID = valueMap.getString(Semaphore.SEM_PREFIX + semKey, "");

            boolean free = false;
            if (semTo < System.currentTimeMillis()) {
                free = true;
            } else if (semUUID.equals(heldUUID)) {
                free = true;
            } else if (heldUUID.isEmpty()) {
                free = true;
            }

            // Writing 0 and "" returns the key to the state acquireSem treats as free without a
            // warning.
            if (free) {
                new Editor()
                        .putLong(Semaphore.SEMTO_PREFIX + semKey, 0L)
                        .putString(Semaphore.SEM_PREFIX + semKey, "")
                        .apply(context);
            }
        }
    }

    /**
     * Sets up the URI matcher and the base content URI for this package's authority once.
     *
     * @param context App Context
     */
    private static synchronized void initAuthority(@NonNull Context context) {
        // Must stay equal to the authority used by Semaphore.release and the MIME type in getType.
        String authority = context.getPackageName() +
                ".io.privonor.sdk.contentprovider.sharedpreferences.AUTHORITY";
        // Each reference is checked on its own, so a repeated call leaves existing values in
        // place; the method is synchronized, so concurrent callers cannot build them twice.
        if (uriMatcher.get() == null) {
            UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
            matcher.addURI(authority, "insert", INSERT);
            matcher.addURI(authority, "multiple", QUERY_MULTIPLE);
            // "*" matches exactly one path segment, so int/<key> matches but a key path with
            // further segments does not.
            matcher.addURI(authority, "int/*", QUERY_INT);
            matcher.addURI(authority, "long/*", QUERY_LONG);
            matcher.addURI(authority, "float/*", QUERY_FLOAT);
            matcher.addURI(authority, "double/*", QUERY_DOUBLE);
            matcher.addURI(authority, "string/*", QUERY_STRING);
            matcher.addURI(authority, "boolean/*", QUERY_BOOLEAN);
            matcher.addURI(authority, "all/*", QUERY_ALL);
            uriMatcher.set(matcher);
        }
        if (baseUri.get() == null) {
            baseUri.set(Uri.parse("content://" + authority));
        }
    }

    private static synchronized void initReporting(@NonNull Context context) {
        // getAndSet flips the flag and reports its old value in one step, so only the first call
        // with a non-null context initializes the reporter.
        if ((context != null) && !reportSent.getAndSet(true)) {
            CrashReporter.initialize(context);
        }
    }

    @Nullable
    @Override
    public final Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
    	if (getContext() == null) {
    	    return null;
        }
        try {
            switch (method) {
                case "acquire_sem":
                    if (extras == null) {
                        return null;
                    }
                    // Key and timeout come from extras; Bundle.getLong gives 0 for a missing
                    // "timeout".
                    Semaphore sem = acquireSem(extras.getString("key"),
                            extras.getLong("timeout"));
                    if (sem == null) {
                        return null;
                    }

                    Bundle bundle = new Bundle(2);
                    bundle.putString("sem_uuid", sem.semUUID);
                    // The absolute expiry goes back under the name "timeout".
                    bundle.putLong("timeout", sem.expiryTime);
                    return bundle;
                case "release_sem":
                    if (extras == null) {
                        return null;
                    }
                    String uuid = extras.getString("sem_uuid");
                    String semKey = extras.getString("key");
                    // A release without a UUID is ignored.
                    if (uuid != null) {
                        releaseSem(semKey, uuid);
                    }
                    return null;
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.warn("PrivonorSPP", "SPP Call Failed with Exception", e);
        }
        return null;
    }

    @Override
    public final boolean onCreate() {
        // Reporting is set up first, then the authority and matcher that insert and query depend
        // on.
        initReporting(getContext());
        initAuthority(getContext());
        return true;
    }

    @Nullable
    @Override
    public final String getType(@NonNull Uri uri) {
        // Every URI reports the same item MIME type.
        return "vnd.android.cursor.item/vnd." + getContext().getPackageName() +
                ".io.privonor.sdk.contentprovider.sharedpreferences.AUTHORITY.item";
    }

    /**
     * Applies every entry of values to the preferences in one edit; only the "insert" URI is
     * accepted.
     */
    @Nullable
    @Override
    public final Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        initReporting(getContext());
        int match = uriMatcher.get().match(uri);
        switch (match) {
            case INSERT:
                if (values == null) {
                    throw new IllegalArgumentException("unsupported uri " + uri);
                }
                SharedPreferences prefs = getContext().getSharedPreferences("privonor", MODE);
                SharedPreferences.Editor editor = prefs.edit();
                for (Map.Entry<String, Object> value : values.valueSet()) {
                    String key = value.getKey();
                    Object objectValue = value.getValue();

                    // A null value, as sent by Editor.putNull, removes the key.
                    if (objectValue == null) {
                        editor.remove(key);
                    } else if (objectValue instanceof Integer) {
                        editor.putInt(key, (Integer) objectValue);
                    } else if (objectValue instanceof Long) {
                        editor.putLong(key, (Long) objectValue);
                    } else if (objectValue instanceof Float) {
                        editor.putFloat(key, (Float) objectValue);
                    } else if (objectValue instanceof Double) {
                        // Doubles are kept as their raw long bits; query turns them back with
                        // longBitsToDouble.
                        editor.putLong(key, Double.doubleToLongBits((Double) objectValue));
                    } else if (objectValue instanceof String &&  ((String) objectValue).startsWith(Editor.INCREMENT_PREFIX)) {
                        long lVal = 1;
                        try {
                            // Adds the number after the prefix to the stored long, e.g. a stored 3
                            // and a suffix of 5 give 8; if parsing fails or the stored value is
                            // not a long, lVal stays 1.
                            lVal = prefs.getLong(key, 0) + Long.parseLong(((String) objectValue).substring(Editor.INCREMENT_PREFIX.length()));
                        } catch (Exception e) {
                            // set to 1 here
                        }
                        editor.putLong(key, lVal);
                    } else if (objectValue instanceof String) {
                        editor.putString(key, (String) objectValue);
                    } else if (objectValue instanceof Boolean) {
                        editor.putBoolean(key, (Boolean) objectValue);
                    } else {
                        throw new IllegalArgumentException("unsupported type " + objectValue.getClass().getName());
                    }
                }
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so later queries already see the new values.
                editor.apply();
                return null;
            default:
                throw new IllegalArgumentException("unsupported uri " + uri);
        }
    }

    /**
     * Answers "multiple" with one row per present key, each with name, type and value columns;
     * answers every other path with a one-column cursor named after the key, holding one row, or
     * none when the key is absent.
     */
    @Nullable
    @Override
    public final Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        initReporting(getContext());
        int match = uriMatcher.get().match(uri);
        if (match == QUERY_MULTIPLE) {
            Context context = getContext();
            try {
                MatrixCursor cursor = new MatrixCursor(new String[] { "name", "type", "value" });
                SharedPreferences prefs = context.getSharedPreferences("privonor", MODE);
                PreferenceReader reader = new PreferenceReader(prefs);
                // Each parameter name is a key; getQueryParameterNames gives each name once and
                // getQueryParameter returns its first value, so a key listed twice yields one row
                // with its first type.
                for (String key: uri.getQueryParameterNames()) {
                    // Absent keys get no row, which leaves them out of the caller's map.
                    if (!reader.contains(key)) {
                        continue;
                    }
                    MatrixCursor.RowBuilder builder = cursor.newRow();
                    builder.add(key);
                    String type = uri.getQueryParameter(key);
                    switch (type) {
                        case "int":
                            builder.add("int");
                            builder.add(reader.getInt(key, 0));
                            break;
                        case "long":
                            builder.add("long");
                            builder.add(reader.getLong(key, 0));
                            break;
                        case "float":
                            builder.add("float");
                            builder.add(reader.getFloat(key, 0));
                            break;
                        case "double":
                            builder.add("double");
                            // The default is the bit pattern of 0.0, so a missing value decodes to
                            // 0.0.
                            builder.add(Double.longBitsToDouble(reader.getLong(key, Double.doubleToLongBits(0))));
                            break;
                        case "string":
                            builder.add("string");
                            builder.add(reader.getString(key, null));
                            break;
                        case "boolean":
                            builder.add("boolean");
                            builder.add(reader.getBoolean(key, false) ? 1 : 0);
                            break;
                        default:
                            throw new IllegalArgumentException("unsupported type " + type);
                    }
                }
                return cursor;
            } catch (Exception e) {
                // Counts the failed read under "dk_stat_b" and then lets the exception reach the
                // caller.
                new Editor().incrementCounter("dk_stat_b")
                        .apply(context);
                throw e;
            }
        } else {
            MatrixCursor cursor;
            // The second path segment is the key, e.g. "o" in boolean/o, or "null" for all/null.
            String key = uri.getPathSegments().get(1);
            Context context = getContext();
            try {
                cursor = new MatrixCursor(new String[]{key});
                SharedPreferences prefs = context.getSharedPreferences("privonor", MODE);
                PreferenceReader reader = new PreferenceReader(prefs);
                // QUERY_ALL skips the presence check because its key segment is not a real
                // preference.
                if (match == QUERY_ALL || reader.contains(key)) {
                    MatrixCursor.RowBuilder row = cursor.newRow();
                    switch (match) {
                        case QUERY_INT:
                            row.add(reader.getInt(key, 0));
                            break;
                        case QUERY_LONG:
                            row.add(reader.getLong(key, 0));
                            break;
                        case QUERY_FLOAT:
                            row.add(reader.getFloat(key, 0));
                            break;
                        case QUERY_DOUBLE:
                            row.add(Double.longBitsToDouble(reader.getLong(key, Double.doubleToLongBits(0))));
                            break;
                        case QUERY_STRING:
                            row.add(reader.getString(key, null));
                            break;
                        case QUERY_BOOLEAN:
                            row.add(reader.getBoolean(key, false) ? 1 : 0);
                            break;
                        case QUERY_ALL:
                            Map<String, ?> all = reader.getAll();
                            // The cursor is replaced by one with a column per preference name,
                            // filled with a single row of stringified values.
                            cursor =  new MatrixCursor(all.keySet().toArray(new String[0]));
                            List<String> values = new ArrayList<>();
                            for (Object value : all.values()) {
                                values.add(String.valueOf(value));
                            }
                            cursor.addRow(values);
                            break;
                        default:
                            throw new IllegalArgumentException("unsupported type " + match);
                    }
                }
            } catch (Exception e) {
                // Same failure counting as the multiple branch before rethrowing.
                new Editor().incrementCounter("dk_stat_b")
                        .apply(context);
                throw e;
            }
            return cursor;
        }
    }

    /**
     * Removal is done through insert with a null value, so delete and update change nothing and
     * report 0 rows.
     */
    @Override
    public final int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }

    /**
     * Key name and type string that getMultiple turns into one query parameter; equals and
     * hashCode compare both fields and treat nulls as equal to each other.
     */
    static final class NameType {
        final String name;
        final String type;

        public NameType(String name, String type) {
            this.name = name;
            this.type = type;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            NameType nameType = (NameType) o;

            if (name != null ? !name.equals(nameType.name) : nameType.name != null)
                return false;
            return type != null ? type.equals(nameType.type) : nameType.type == null;
        }

        @Override
        public final int hashCode() {
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + (type != null ? type.hashCode() : 0);
            return result;
        }
    }

    /**
     * Typed view over getMultiple's results; a getter only returns the stored value when its boxed
     * type matches exactly, e.g. an entry decoded as "int" read with getLong gives the default.
     */
    static final class ValueMap {
        @NonNull
        private final Map<String, Object> values;

        ValueMap(@NonNull Map<String, Object> values) {
            this.values = values;
        }

        /**
         * Has no default parameter; an absent or non-Boolean entry gives false.
         */
        final boolean getBoolean(String key) {
            if (!values.containsKey(key)) {
                return false;
            }
            Object value = values.get(key);
            if (value == null && !values.containsKey(key)) {
                return false;
            } else if (!(value instanceof Boolean)) {
                return false;
            } else {
                return (Boolean) value;
            }
        }

        final String getString(String key, String defValue) {
            Object value = values.get(key);
            if (value == null && !values.containsKey(key)) {
                return defValue;
            } else if (!(value instanceof String)) {
                return defValue;
            } else {
                return (String) value;
            }
        }

        final long getLong(String key, long defValue) {
            Object value = values.get(key);
            if (value == null && !values.containsKey(key)) {
                return defValue;
            } else if (!(value instanceof Long)) {
                return defValue;
            } else {
                return (Long) value;
            }
        }

        final int getInt(String key, int defValue) {
            Object value = values.get(key);
            if (value == null && !values.containsKey(key)) {
                return defValue;
            } else if (!(value instanceof Integer)) {
                return defValue;
            } else {
                return (Integer) value;
            }
        }
    }

    /**
     * Lock handle; the provider keeps its owner under SEM_PREFIX plus key and its expiry under
     * SEMTO_PREFIX plus key, e.g. "sem_bf" and "semto_bf" for CRITICAL.
     */
    static final class Semaphore {
        private static final String SEM_PREFIX = "sem_";
        private static final String SEMTO_PREFIX = "semto_";
        private static final String CRITICAL = "bf";

        private final String semUUID;
        private final String key;
        private final long expiryTime;

        /**
         * Used on the provider side, which generates a fresh random UUID as the owner token.
         */
        private Semaphore(String key, long expiryTime) {
            this.key = key;
            this.semUUID = UUID.randomUUID().toString();
            this.expiryTime = expiryTime;
        }

        /**
         * Used on the client side with the UUID and expiry returned by the provider; the stored
         * key is CRITICAL, the key acquireSemRemote requests.
         */
        private Semaphore(String semUUID, String key, long expiryTime) {
            this.semUUID = semUUID;
            this.key = CRITICAL;
            this.expiryTime = expiryTime;
        }

        /**
         * The handle counts as expired from the exact expiry millisecond onward.
         */
        final boolean isExpired() {
            return System.currentTimeMillis() >= expiryTime;
        }

        final void release(Context context) {
            // ContentResolver.call taking an authority string exists only from Android 10 (API
            // 29), so older versions skip the release and let the semaphore expire.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return;
            }
            // An expired semaphore is already treated as free by both acquireSem and releaseSem.
            if (isExpired()) {
                return;
            }
            Bundle bundle = new Bundle(2);
            bundle.putString("sem_uuid", semUUID);
            bundle.putString("key", key);
            context.getContentResolver().call(context.getPackageName() +
                    ".io.privonor.sdk.contentprovider.sharedpreferences.AUTHORITY",
                    "release_sem", null, bundle);
        }

        @NonNull
        @Override
        public final String toString() {
            // Builds a readable form for logs, showing the expiry as formatted time.
            final StringBuilder sb = new StringBuilder("PrivonorSem{");
            sb.append("semUUID='").append(semUUID).append("\'");
            sb.append(", semKey='").append(key).append("\'");
            sb.append(", expiryTime=").append(DeviceInfo.formatTime(expiryTime));
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Collects values into one ContentValues, which apply sends as a single insert so they are
     * stored together.
     */
    static final class Editor {
        private final ContentValues values = new ContentValues();

        /**
         * Marks a string as an amount that insert adds to the stored long rather than storing as
         * text.
         */
        private static final String INCREMENT_PREFIX = "$__PRIVONOR_INCR__";

        public Editor putInt(String key, int value) {
            values.put(key, value);
            return this;
        }

        public Editor putNull(String key) {
            values.putNull(key);
            return this;
        }

        public Editor putLong(String key, long value) {
            values.put(key, value);
            return this;
        }

        public Editor putFloat(String key, float value) {
            values.put(key, value);
            return this;
        }

        public Editor putDouble(String key, double value) {
            values.put(key, value);
            return this;
        }

        public Editor putString(String key, String value) {
            values.put(key, value);
            return this;
        }

        public Editor putBoolean(String key, boolean value) {
            values.put(key, value);
            return this;
        }

        public Editor incrementCounter(String key) {
            // Adds 1 to the long stored under key.
            values.put(key, INCREMENT_PREFIX + Long.toString(1));
            return this;
        }

        public Editor putDuration(long value) {
            // Adds value to the long stored under "dk_stat_d".
            values.put("dk_stat_d", INCREMENT_PREFIX + Long.toString(value));
            return this;
        }

        /**
         * Sends the collected values to the provider; failures are logged, counted and reported,
         * and never thrown to the caller.
         */
        public void apply(@NonNull Context context) {
            long t = System.nanoTime();
            try {
                ContentResolver resolver = context.getContentResolver();
                if (baseUri.get() == null) {
                    initAuthority(context);
                }
                resolver.insert(baseUri.get().buildUpon()
                        .appendPath("insert").build(), values);
            } catch (Exception e) {
                Logger.error("PrivonorSPP", e);
                try {
                    // The nested Editor's own values contain "dk_stat_b", so if that apply also
                    // fails it does not count again, which ends the recursion after one level.
                    if (!values.containsKey("dk_stat_b")) {
                        new Editor().incrementCounter("dk_stat_b")
                                .apply(context);
                    }
                } catch (Exception ce) {
                    // counting the failure is best effort
                }
                sendErrorReport(context, "Editor#apply", e);
            }
            Logger.info("PrivonorSPP", "SharedPreferencesProvider.Editor.apply took " +
                    ((System.nanoTime() - t) / 1000000d) + "ms");
        }
    }
}
