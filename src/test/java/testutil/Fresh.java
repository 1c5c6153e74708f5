/*
 * Reflection helpers that close and null static singletons, so that the next use builds them again
 * against the current test's app.
 */
package testutil;

import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;

/**
 * Robolectric keeps a class's static fields from one test to the next, but gives each test a new
 * app: these drop what still holds the last test's app.
 */
public final class Fresh {
    public static void privonorDatabase() throws Exception {
        // Reads DatabaseHelper's private static field instance by name. Renaming either one breaks
        // this only at run time.
        Field field = Class.forName("io.privonor.sdk.internal.DatabaseContentProvider$DatabaseHelper")
                .getDeclaredField("instance");
        field.setAccessible(true);
        SQLiteOpenHelper helper = (SQLiteOpenHelper) field.get(null);
        if (helper != null) {
            // Closed before the field is cleared, so its open connection is not left behind.
            helper.close();
        }
        field.set(null, null);
    }

    /** The offer-wall SDK's connectivity watcher, which holds the last test's app. */
    public static void seldaraInternet() throws Exception {
        Field instance = com.seldara.android.internal.transport.Internet.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        // INSTANCE is read as a LockFreeReference. Its mValue AtomicReference is emptied while
        // INSTANCE itself stays in place.
        Field value = com.seldara.android.internal.LockFreeReference.class.getDeclaredField("mValue");
        value.setAccessible(true);
        ((java.util.concurrent.atomic.AtomicReference<?>) value.get(instance.get(null))).set(null);
    }
}
