/*
 * Names the SQLite database file, its schema version, and the table and column names used by the
 * helper.
 */
package com.dalvovel.rider.databaseHelper;

public class DatabaseStatic {

    /**
     * 数据库表的名称
     */
    public static final String TABLE_NAME = "printUUid";
    public static final String DATABASE_NAME = "unipluginCg.db";

    public static final int DATABASE_VERSION = 1;
    /**
     * uid
     */
    public static final String UUID = "UUID";

    /**
     * id（主键）
     */
    public static final String ID = "_id";

}
