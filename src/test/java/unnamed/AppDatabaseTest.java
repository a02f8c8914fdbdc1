/*
 * Tests AppDatabase directly: opening needs stored keys, app rows move through their states, old
 * rows expire, and a version 2 file gains new columns when opened.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A separate instance from the Application's, so each test opens and closes its own.
     */
    private final AppDatabase database = new AppDatabase(0);
    private SecretStore secrets;

    @Before
    public void openWithKeys() {
        PreferencesProvider.getPreferences(app).edit().clear().commit();
        // With preferences cleared there are no keys, so open fails and leaves the database
        // closed.
        assertFalse(database.open(app, new SecretStore(app)));
        assertFalse(database.isOpen());

        SecretStore.save(app, SecretStoreTest.WMID, SecretStoreTest.AUKEY, SecretStoreTest.SALT);
        secrets = new SecretStore(app);
        assertTrue(database.open(app, secrets));
    }

    @After
    public void close() {
        database.close();
    }

    @Test
    public void appRecordsMoveThroughTheirStates() {
        // Codes go in encrypted per package, and both rows start at state 3.
        database.insertApp("com.example.game", secrets.encrypt("com.example.game", "C1"), 0, 3, null, null);
        database.insertApp("com.example.absent", secrets.encrypt("com.example.absent", "C2"), 0, 3, null, null);
        assertEquals(3, database.getState("com.example.game"));
        // A package with no row reads as state 0.
        assertEquals(0, database.getState("com.example.unknown"));
        assertEquals("C1", secrets.decrypt("com.example.game", database.getAppCode("com.example.game")));

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.game";
        shadowOf(app.getPackageManager()).installPackage(installed);
        // Only the installed package is pending. Its code comes back decrypted and its state moves
        // from 3 to 7, while the absent package stays at 3.
        List<AppEntry> pending = database.loadPendingApps(app, secrets);
        assertEquals(1, pending.size());
        assertEquals("com.example.game", pending.get(0).packageName);
        assertEquals("C1", pending.get(0).code);
        assertEquals(7, database.getState("com.example.game"));
        assertEquals(3, database.getState("com.example.absent"));

        database.updateInstallResult("com.example.game", "Game");
        assertEquals(15, database.getState("com.example.game"));
        // Once the install result sets state 15, nothing is pending, and loadPendingApps reports
        // that as null, not as an empty list.
        assertNull(database.loadPendingApps(app, secrets));
        database.setKeepResult("com.example.game", true);
        assertEquals(31, database.getState("com.example.game"));
    }

    @Test
    public void deleteExpiredRemovesOnlyOldRows() {
        database.insertApp("com.example.old", "00", 0, 3, null, null);
        database.insertApp("com.example.new", "00", 0, 3, null, null);
        // The row is moved 31 days back; the L keeps 31 * 86400000 = 2,678,400,000 from
        // overflowing int.
        database.getDatabase().execSQL("update apps set created=? where package_name=?",
                new Object[]{System.currentTimeMillis() - 31 * 86400000L, "com.example.old"});

        // With a 30-day limit, the 31-day-old row goes and the fresh one stays.
        database.deleteExpired(30);
        assertEquals(0, database.getState("com.example.old"));
        assertEquals(3, database.getState("com.example.new"));
    }

    @Test
    public void version2DatabaseGetsTheNewColumns() {
        database.close();
        app.deleteDatabase("cashbox.db");
        // Writes a version 2 file by hand, with an apps table lacking link, install_result_date
        // and keep_result.
        new SQLiteOpenHelper(app, "cashbox.db", null, 2) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table apps (_id integer primary key autoincrement,created integer not null,package_name text not null,app_name text,state integer,code text,expiration_time integer)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase().close();

        // Opening upgrades the file; the query fails unless all three columns were added.
        assertTrue(database.open(app, secrets));
        Cursor cursor = database.getDatabase().rawQuery("select link, install_result_date, keep_result from apps", null);
        assertEquals(3, cursor.getColumnCount());
        cursor.close();
    }
}
