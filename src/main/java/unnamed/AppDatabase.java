/*
 * Wraps one SQLite database of tracked apps, with one row per unique package_name, and moves rows
 * through numeric state codes. loadPendingApps promotes rows from state 3 to 7 once the package is
 * found on the device. updateInstallResult sets 15, setKeepResult sets 31, and insertApp writes
 * whatever state it is given. open must succeed before any other method, since every query uses
 * the database field, which is null until then and again after close. Writes run in their own
 * transaction and print failures to standard error instead of throwing; single-value reads fall
 * back to a default.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class AppDatabase {

    private SQLiteDatabase database;
    private boolean initialized;

    // The argument is not used.
    public AppDatabase(int ignored) {
    }

    /**
     * Compiles and runs a query that yields one long. Any failure, including a query that matches
     * no rows, leaves defaultValue as the result. The statement is closed in every case.
     */
    public static long queryLong(SQLiteDatabase database, String sql, long defaultValue) {
        SQLiteStatement statement = null;
        try {
            statement = database.compileStatement(sql);
            defaultValue = statement.simpleQueryForLong();
        } catch (Throwable ex) {
            System.err.print(ex);
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        return defaultValue;
    }

    /**
     * Works like queryLong for a text value, but failures are dropped without printing.
     */
    private String queryString(SQLiteDatabase database, String sql, String defaultValue) {
        SQLiteStatement st = null;
        try {
            st = database.compileStatement(sql);
            defaultValue = st.simpleQueryForString();
        } catch (Throwable ignored) {
        } finally {
            if (st != null) {
                st.close();
            }
        }
        return defaultValue;
    }

    /**
     * Returns the code column as stored; loadPendingApps and AppInstallConfirmTask pass it through
     * SecretStore.decrypt. Null means no matching row. String.valueOf turns a null name into the
     * text "null" before escaping, so the quoted literal is always well formed.
     */
    public String getAppCode(String packageName) {
        String sql = "select code from apps where package_name=" + DatabaseUtils.sqlEscapeString(String.valueOf(packageName));
        return this.queryString(this.database, sql, null);
    }

    /**
     * Deletes rows whose created time is older than the given number of days. For days = 30 the
     * cutoff is now minus 2,592,000,000 ms. DAY_IN_MILLIS is a long, so the product is computed in
     * long arithmetic. Errors are ignored.
     */
    public synchronized void deleteExpired(int days) {
        long time = System.currentTimeMillis() - days * DateUtils.DAY_IN_MILLIS;
        String sql = "delete from apps where created < " + time;
        try {
            database.execSQL(sql);
        } catch (Throwable ex) {
        }
    }

    public synchronized void deleteById(long id) {
        SQLiteStatement st = this.database.compileStatement("delete from apps where _id=?");
        this.database.beginTransaction();
        try {
            st.bindLong(1, id);
            st.execute();
            this.database.setTransactionSuccessful();
        } catch (Throwable ex) {
            System.err.print(ex);
        } finally {
            if (st != null) {
                st.close();
            }
            this.database.endTransaction();
        }
    }

    /**
     * Moves the package's row to state 15 and records the current time as the install-result date.
     * A null appName clears the stored name. No row changes if the package has none.
     */
    public synchronized void updateInstallResult(String packageName, String appName) {
        SQLiteStatement st = this.database.compileStatement("update apps set state=?, app_name=?,  install_result_date=? where package_name=?");
        this.database.beginTransaction();
        try {
            st.bindLong(1, 15);
            if (appName != null) {
                st.bindString(2, appName);
            } else {
                st.bindNull(2);
            }
            st.bindLong(3, System.currentTimeMillis());
            st.bindString(4, packageName);
            st.execute();
            this.database.setTransactionSuccessful();
        } catch (Throwable ex) {
            System.err.print(ex);
        } finally {
            if (st != null) {
                st.close();
            }
            this.database.endTransaction();
        }
    }

    /**
     * Because package_name has a unique index, "or replace" swaps out an existing row for the
     * package, with a fresh created time. code is stored exactly as given, so it must be in the
     * form SecretStore.decrypt later reads back. Empty or null appName and link are stored as
     * NULL.
     */
    public synchronized void insertApp(String packageName, String code, long expirationTime, int state, String appName, String link) {
        this.database.beginTransaction();
        SQLiteStatement st = this.database.compileStatement("insert or replace into apps(created, package_name, state, code, expiration_time, app_name, link) values(?,?,?,?,?,?,?)");
        try {
            st.bindLong(1, System.currentTimeMillis());
            st.bindString(2, packageName);
            st.bindLong(3, state);
            st.bindString(4, code);
            st.bindLong(5, expirationTime);
            if (TextUtils.isEmpty(appName)) {
                st.bindNull(6);
            } else {
                st.bindString(6, appName);
            }

            if (TextUtils.isEmpty(link)) {
                st.bindNull(7);
            } else {
                st.bindString(7, link);
            }
            st.executeInsert();
            this.database.setTransactionSuccessful();
        } catch (Throwable ex) {
            System.err.print(ex);
        } finally {
            if (st != null) {
                st.close();
            }
            this.database.endTransaction();
        }
    }

    /**
     * Sets state 31 and stores keepResult as 1 or 0 for the package's row.
     */
    public synchronized void setKeepResult(String packageName, boolean keepResult) {
        SQLiteStatement st = this.database.compileStatement("update apps set state=?, keep_result=? where package_name=?");
        this.database.beginTransaction();
        try {
            st.bindLong(1, 31);
            st.bindLong(2, keepResult ? 1 : 0);
            st.bindString(3, packageName);
            st.execute();
            this.database.setTransactionSuccessful();
        } catch (Throwable ex) {
            System.err.print(ex);
        } finally {
            if (st != null) {
                st.close();
            }
            this.database.endTransaction();
        }
    }

    public boolean isOpen() {
        SQLiteDatabase database = this.database;
        return database != null && database.isOpen();
    }

    /**
     * Opens the database only when SecretStore holds a signature; otherwise it returns false and
     * leaves the field as it was. On success it takes a writable handle from AppDbHelper, which
     * creates or upgrades the schema on first use.
     */
    public boolean open(Context context, SecretStore secrets) {
        String signature = secrets.getSignature();
        if (signature == null) {
            return false;
        } else {
            if (!this.initialized) {
                this.initialized = true;
            }

            this.database = new AppDbHelper(context).getWritableDatabase();
            return true;
        }
    }

    /**
     * Returns 0 when the package has no row or the query fails, so 0 also means not tracked. The
     * long is narrowed to int.
     */
    public int getState(String packageName) {
        String sql = "select state from apps where package_name=" + DatabaseUtils.sqlEscapeString(String.valueOf(packageName));
        long state = AppDatabase.queryLong(this.database, sql, 0L);
        return (int) state;
    }

    /**
     * Works in two passes. First it reads every package in state 3. Each one with a non-empty
     * label from the PackageManager becomes state 7 with that label, and one without a label
     * becomes state 7 only if PackageUtils reports it installed. Then it reads all rows in state
     * 7, including those just promoted, and decrypts each code using its package name. Returns
     * null, not an empty list, when no row is in state 7.
     */
    public synchronized List<AppEntry> loadPendingApps(Context context, SecretStore secrets) {
        Cursor cursor = this.database.query("apps", new String[]{"package_name"}, "state=?", new String[]{Integer.toString(3)}, null, null, null);
        int count = cursor.getCount();
        List<String> packageList = null;
        if (count > 0) {
            packageList = new ArrayList<>(count);

            while (cursor.moveToNext()) {
                packageList.add(cursor.getString(0));
            }
        }

        cursor.close();
        if (packageList != null) {
            PackageManager pm = context.getPackageManager();
            for (String packageName : packageList) {
                String appName = PackageUtils.getAppLabelFromManager(pm, packageName);
                if (!TextUtils.isEmpty(appName)) {
                    // markReadyWithName and markReady are synchronized on this same object, so
                    // calling them while holding the lock does not block.
                    markReadyWithName(packageName, appName);
                } else if (PackageUtils.isInstalled(pm, packageName)) {
                    markReady(packageName);
                }
            }
        }

        List<AppEntry> result = null;
        cursor = database.query("apps", new String[]{"package_name", "app_name", "code"}, "state=?", new String[]{Integer.toString(7)}, null, null, null);

        count = cursor.getCount();
        if (count > 0) {
            result = new ArrayList<>(count);
            while (cursor.moveToNext()) {
                String appPackageName = cursor.getString(0);
                String name = cursor.getString(1);
                String code = secrets.decrypt(appPackageName, cursor.getString(2));
                result.add(new AppEntry(appPackageName, name, code));
            }
        }

        cursor.close();
        return result;
    }

    /**
     * Nulling the field makes isOpen report false; other methods then throw NullPointerException
     * until open runs again.
     */
    public void close() {
        SQLiteDatabase database = this.database;
        if (database != null) {
            database.close();
            this.database = null;
        }
    }

    /**
     * Same state-7 promotion as markReady, but also stores the label found by loadPendingApps.
     */
    public synchronized void markReadyWithName(String packageName, String appName) {
        SQLiteStatement statement = database.compileStatement("update apps set state=?, app_name=? where package_name=?");
        database.beginTransaction();
        try {
            statement.bindLong(1, 7);
            statement.bindString(2, appName);
            statement.bindString(3, packageName);
            statement.execute();
            database.setTransactionSuccessful();
        } catch (Throwable ex) {
            System.err.print(ex);
        } finally {
            if (statement != null) {
                statement.close();
            }
            database.endTransaction();
        }
    }

    /**
     * Returns the live handle, or null before open or after close.
     */
    public SQLiteDatabase getDatabase() {
        return this.database;
    }

    public synchronized void markReady(String packageName) {
        SQLiteStatement statement = database.compileStatement("update apps set state=? where package_name=?");
        database.beginTransaction();
        try {
            statement.bindLong(1, 7);
            statement.bindString(2, packageName);
            statement.execute();
            database.setTransactionSuccessful();
        } catch (Throwable ex) {
            System.err.print(ex);
        } finally {
            if (statement != null) {
                statement.close();
            }
            this.database.endTransaction();
        }
    }
}
