/*
 * Wraps an Android SQLiteDatabase as this package's Database, so every compiled statement offers
 * executeUpdateDelete.
 */
package com.sysatro.cndao.database;

import android.database.sqlite.SQLiteDatabase;

/** Android's SQLiteDatabase as a {@link Database} (greenDAO's StandardDatabase). */
public class StandardDatabase extends org.greenrobot.greendao.database.StandardDatabase implements Database {

    public StandardDatabase(SQLiteDatabase delegate) {
        super(delegate);
    }

    @Override
    public DatabaseStatement compileStatement(String sql) {
        // Makes a new wrapper on each call.
        return new StandardDatabaseStatement(getSQLiteDatabase().compileStatement(sql));
    }
}
