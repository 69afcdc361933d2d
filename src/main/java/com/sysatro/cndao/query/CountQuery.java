/*
 * Holds a finished COUNT statement with its arguments, and runs it against the DAO's database on
 * each call.
 */
package com.sysatro.cndao.query;

import android.database.Cursor;

import com.sysatro.cndao.AbstractDao;

/** A built query counting rows. */
public class CountQuery<T> {
    private final AbstractDao<T, ?> dao;
    private final String sql;
    private final String[] args;

    CountQuery(AbstractDao<T, ?> dao, String sql, String[] args) {
        this.dao = dao;
        this.sql = sql;
        this.args = args;
    }

    public CountQuery<T> forCurrentThread() {
        return this;
    }

    public long count() {
        // The SQL from buildCount yields a single row, read from its first column; the cursor is
        // closed even when reading throws.
        Cursor cursor = dao.getDatabase().rawQuery(sql, args);
        try {
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }
}
