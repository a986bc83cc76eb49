/*
 * Opens the SQLite database that stores alarm records and keeps its table carrying a sound column.
 * The constructor opens it for writing, creating the table through onCreate on first use, then
 * adds the column; onUpgrade checks the table's stored schema before adding it. getDbHelper shares
 * one instance.
 */
package com.hp.eos.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    private static String TAG = "DBHelper";

    private static String dbname = "local_notification.db";
	private static String ddl = "create table  if not exists alarm_t (" +
            "id_f     integer not null primary key autoincrement," +
            "title_f  varchar(100)," +
            "action_f text," +
            "body_f   text," +
            "time_f interger);";
    
	private SQLiteDatabase database;

    private static final int DATABASE_VERSION = 1;
    
    public static DBHelper db;

    /**
     * Builds the shared helper on the first call only; later calls return it and ignore their
     * context argument.
     */
    public static DBHelper getDbHelper(Context context) {
        if (db == null) {
            db = new DBHelper(context);

        }
        return db;
    }

	public DBHelper(Context context) {
		super(context, dbname, null, DATABASE_VERSION);
        ddl = ddl;
        // add the sound column; fails silently if it already exists
        try {
            // Opening for writing runs onCreate first when the file is new, so the table exists
            // before the alter statement; if sound_f is already there the statement throws and the
            // catch drops the error.
            SQLiteDatabase database = getWritableDatabase();
            database.execSQL("alter table alarm_t add sound_f text");

        } catch (Exception e) {

        }
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		this.database = db;
		this.database.execSQL(ddl);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        this.database = db;
        this.database.execSQL(ddl);

        String[] columns = "sql".split(",");
        Cursor curs = db.query("sqlite_master", columns,
                "tbl_name = ? and type = ?", new String[] { "alarm_t",
                        "table" }, null, null, null);
        if (curs == null || !curs.moveToFirst()) {
            return;
        }
        // add the sound column if the existing table lacks it
        String sql = curs.getString(0);
        if (sql == null || sql.contains("sound_f")) {
            return;
        }
        curs.close();

        db.execSQL("alter table alarm_t add sound_f text");
	}
}
