package testutil;

import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;

/**
 * Robolectric keeps a class's static fields from one test to the next, but gives each test a new
 * app: this drops the usage-tracking SDK's database helper, which still holds the last test's file.
 */
public final class Fresh {
    public static void privonorDatabase() throws Exception {
        Field field = Class.forName("io.privonor.sdk.internal.DatabaseContentProvider$DatabaseHelper")
                .getDeclaredField("instance");
        field.setAccessible(true);
        SQLiteOpenHelper helper = (SQLiteOpenHelper) field.get(null);
        if (helper != null) {
            helper.close();
        }
        field.set(null, null);
    }
}
