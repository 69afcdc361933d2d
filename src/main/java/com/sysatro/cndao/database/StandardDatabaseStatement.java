/*
 * Adapts an Android SQLiteStatement so that the row count of an UPDATE or DELETE reaches callers.
 */
package com.sysatro.cndao.database;

import android.database.sqlite.SQLiteStatement;

/** Android's SQLiteStatement as a {@link DatabaseStatement} (greenDAO's StandardDatabaseStatement). */
public class StandardDatabaseStatement extends org.greenrobot.greendao.database.StandardDatabaseStatement
        implements DatabaseStatement {

    public StandardDatabaseStatement(SQLiteStatement delegate) {
        super(delegate);
    }

    @Override
    public int executeUpdateDelete() {
        // The cast holds because the constructor only accepts a SQLiteStatement, which becomes the
        // raw statement.
        return ((SQLiteStatement) getRawStatement()).executeUpdateDelete();
    }
}
