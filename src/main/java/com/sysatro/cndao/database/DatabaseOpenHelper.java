/*
 * Opens the app's SQLite file through greenDAO's helper, but types every database it hands out as
 * this package's Database, so compiled statements can report changed row counts. Subclasses
 * override the Database-typed hooks at the end; the final overrides above them only cast or wrap
 * and then forward.
 */
package com.sysatro.cndao.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * greenDAO's open helper handing {@link Database}s to its hooks; a downgrade goes to
 * {@link #onDowngrade(Database, int, int)} instead of failing.
 */
public abstract class DatabaseOpenHelper extends org.greenrobot.greendao.database.DatabaseOpenHelper {

    public DatabaseOpenHelper(Context context, String name, int version) {
        super(context, name, version);
    }

    @Override
    public Database getWritableDb() {
        return (Database) super.getWritableDb();
    }

    @Override
    public Database getReadableDb() {
        return (Database) super.getReadableDb();
    }

    @Override
    protected Database wrap(SQLiteDatabase sqLiteDatabase) {
        return new StandardDatabase(sqLiteDatabase);
    }

    @Override
    public final void onCreate(org.greenrobot.greendao.database.Database db) {
        onCreate((Database) db);
    }

    @Override
    public final void onUpgrade(org.greenrobot.greendao.database.Database db, int oldVersion, int newVersion) {
        onUpgrade((Database) db, oldVersion, newVersion);
    }

    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Android passes a raw SQLiteDatabase here, unlike the other two hooks, so it is wrapped
        // first; each call makes a new wrapper.
        onDowngrade(wrap(db), oldVersion, newVersion);
    }

    /**
     * Left empty, creating the file makes no tables.
     */
    public void onCreate(Database db) {
    }

    public void onUpgrade(Database db, int oldVersion, int newVersion) {
    }

    public void onDowngrade(Database db, int oldVersion, int newVersion) {
    }
}
