/*
 * Opens or creates the SQLite database named in DatabaseStatic, with one table that maps string
 * ids to UUID strings. Both constructors open the fixed name and version from DatabaseStatic, and
 * onCreate builds the table the first time the file is created.
 */
package com.dalvovel.rider.databaseHelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.annotation.Nullable;

public class MyHelper extends SQLiteOpenHelper {
    /**
     * The table and column names are written out here as well as in DatabaseStatic, so a rename
     * must change both. Because _id is the primary key, inserting a duplicate _id fails.
     */
    public static String CREATE_TABLE = "create table printUUid" + "(UUID varchar(36), _id varchar(36) primary key) ";
    private Context myContext = null;

    public MyHelper(@Nullable Context context, @Nullable String name, @Nullable SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DatabaseStatic.DATABASE_NAME, null, DatabaseStatic.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("UseDatabase","创建数据库");
        // SQLiteOpenHelper calls this only when the database file does not exist yet, so schema
        // changes do not reach existing installs through this method.
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public MyHelper(Context context) {
        super(context, DatabaseStatic.DATABASE_NAME, null, DatabaseStatic.DATABASE_VERSION);
        myContext = context;
    }
}
