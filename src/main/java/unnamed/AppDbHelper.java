/*
 * Creates and upgrades the SQLite file behind AppDatabase at schema version 4. A new database gets
 * the base apps table and a unique index on package_name, then replays the migrations from version
 * 1 upward. A freshly created database and an upgraded one therefore end with the same columns.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppDbHelper extends SQLiteOpenHelper {

    public AppDbHelper(Context context) {
        super(context,"cashbox.db", null, 4);
    }

    /**
     * Only versions 3 and 4 add columns; every other version has no step and returns early.
     */
    private void applyMigration(SQLiteDatabase database, int version) {
        String sql;
        if(3 == version) {
            sql = "alter table apps add link text";
        }
        else if(4 == version) {
            database.execSQL("alter table apps add install_result_date integer");
            sql = "alter table apps add keep_result integer";
        }
        else {
            return;
        }

        database.execSQL(sql);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("create table apps (_id integer primary key autoincrement,created integer not null,package_name text not null,app_name text,state integer,code text,expiration_time integer)");
        database.execSQL("CREATE UNIQUE INDEX package_name_idx ON apps(package_name)");
        this.onUpgrade(database, 0, 4);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // The pre-increment applies each version after oldVersion through newVersion; from 2 to 4
        // it runs 3, then 4.
        while(++oldVersion <= newVersion) {
            this.applyMigration(database, oldVersion);
        }
    }
}
