/*
 * Exercises the database content provider through ContentResolver: batch insert via call(),
 * update, delete, rejection of bad URIs, and schema changes on upgrade and downgrade. Each test
 * starts from a reset database, and columns() and clickUuid() read back state through the
 * provider. partnerApps() builds the batch Bundle that ActionBroadcastTest also uses.
 */
package io.privonor.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import testutil.Fresh;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DatabaseProviderTest {
    /**
     * Every table whose columns are compared across the version 17 upgrade.
     */
    private static final String[] TABLES = {"AppActivityLog", "PartnerApp", "RewardLevel", "AppList", "PartnerAppIcon", "AppLaunchActivity"};
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void fresh() throws Exception {
        Fresh.privonorDatabase();
    }

    private Uri table(String name) {
        return DatabaseContentProvider.buildAuthorityUri(context, name);
    }

    private Set<String> columns(String name) {
        // A null projection returns every column, which lets the upgrade test compare whole
        // schemas.
        try (Cursor cursor = context.getContentResolver().query(table(name), null, null, null, null)) {
            return new HashSet<>(Arrays.asList(cursor.getColumnNames()));
        }
    }

    /**
     * Package-private so ActionBroadcastTest can seed the same row; count gives the number of rows
     * and the single row sits under key "0".
     */
    static Bundle partnerApps(String packageName, String clickUuid) {
        Bundle row = new Bundle();
        row.putString("package_name", packageName);
        row.putString("click_uuid", clickUuid);
        Bundle extras = new Bundle();
        extras.putInt("count", 1);
        extras.putBundle("0", row);
        return extras;
    }

    private String clickUuid(String packageName) {
        try (Cursor cursor = context.getContentResolver().query(table("PartnerApp"), new String[]{"click_uuid"},
                "package_name = ?", new String[]{packageName}, null)) {
            // null when the package has no row, which the delete and downgrade tests rely on.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void batchInsertUpsertsAndRowsCanBeUpdatedAndDeleted() {
        context.getContentResolver().call(table("PartnerApp"), "insert_partner_app", "PartnerApp", partnerApps("a.b", "first"));
        // A second insert for the same package replaces the row, so the later click UUID wins.
        context.getContentResolver().call(table("PartnerApp"), "insert_partner_app", "PartnerApp", partnerApps("a.b", "second"));
        assertEquals("second", clickUuid("a.b"));

        ContentValues values = new ContentValues();
        values.put("click_uuid", "third");
        assertEquals(1, context.getContentResolver().update(table("PartnerApp"), values, "package_name = ?", new String[]{"a.b"}));
        assertEquals("third", clickUuid("a.b"));
        // A null selection deletes every row; only one exists, so the count is 1.
        assertEquals(1, context.getContentResolver().delete(table("PartnerApp"), null, null));
        assertNull(clickUuid("a.b"));
    }

    @Test
    public void unsupportedUriThrowsAndIsCounted() {
        try {
            // One extra path segment makes the URI unsupported; the query throws
            // IllegalArgumentException and dk_stat_a is incremented once.
            context.getContentResolver().query(table("PartnerApp").buildUpon().appendPath("x").build(), null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals(1, SharedPreferencesProvider.getLong(context, "dk_stat_a", 0));
        }
    }

    @Test
    public void version17UpgradesToTheFreshSchema() throws Exception {
        Set<String>[] fresh = new Set[TABLES.length];
        for (int i = 0; i < TABLES.length; i++) {
            // Captured first, from a schema created fresh, as the baseline each upgraded table
            // must cover.
            fresh[i] = columns(TABLES[i]);
        }
        Fresh.privonorDatabase();
        context.deleteDatabase("privonor.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("privonor.db"), null);
        // These hand-written tables stand for the version 17 schema; the upgrade must add whatever
        // the fresh schema has beyond them.
        old.execSQL("CREATE TABLE AppActivityLog (package_name VARCHAR(255), start BIGINT, stop BIGINT, is_partner_app INTEGER, is_sending INTEGER DEFAULT 0)");
        old.execSQL("CREATE TABLE PartnerApp (package_name VARCHAR(255) PRIMARY KEY, install_clicked BIGINT, installed INTEGER, click_uuid VARCHAR(255), view_uuid VARCHAR(255), usage BIGINT DEFAULT 0, last_reward_time BIGINT DEFAULT 0, ad_format VARCHAR(255) DEFAULT 'offerwall', creative_set_uuid VARCHAR(255), targeting_group_uuid VARCHAR(255), click_url VARCHAR(255), view_url VARCHAR(255), campaign_uuid VARCHAR(255), app_name VARCHAR(255), installed_at BIGINT)");
        old.execSQL("CREATE TABLE RewardLevel (level INTEGER, package_name VARCHAR(255), seconds BIGINT, value BIGINT, currency VARCHAR(255))");
        old.execSQL("CREATE TABLE AppList (package_name VARCHAR(255) PRIMARY KEY, installed_at BIGINT, flags INTEGER, seconds_sum BIGINT)");
        old.execSQL("CREATE TABLE PartnerAppIcon (package_name VARCHAR(255) PRIMARY KEY, image_data BLOB)");
        old.execSQL("CREATE TABLE AppLaunchActivity (package_name VARCHAR(255) NOT NULL, activity_name VARCHAR(512) NOT NULL, PRIMARY KEY (package_name, activity_name))");
        old.execSQL("INSERT INTO PartnerApp (package_name, click_uuid) VALUES ('kept.app', 'c')");
        // Marking the file as version 17 makes the next provider access run the upgrade path
        // rather than create the tables.
        old.setVersion(17);
        old.close();

        for (int i = 0; i < TABLES.length; i++) {
            assertTrue(TABLES[i], columns(TABLES[i]).containsAll(fresh[i]));
        }
        // The row written before the upgrade keeps its click UUID.
        assertEquals("c", clickUuid("kept.app"));
    }

    @Test
    public void downgradeStartsOverWithTheFreshSchema() throws Exception {
        context.getContentResolver().call(table("PartnerApp"), "insert_partner_app", "PartnerApp", partnerApps("a.b", "c"));
        Fresh.privonorDatabase();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("privonor.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // After version 30 is stored, the earlier row is gone and PartnerApp has campaign_type, so
        // the tables were rebuilt rather than migrated.
        db.setVersion(30);
        db.close();

        assertNull(clickUuid("a.b"));
        assertTrue(columns("PartnerApp").contains("campaign_type"));
    }
}
