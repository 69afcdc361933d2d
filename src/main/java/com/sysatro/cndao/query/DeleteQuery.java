package com.sysatro.cndao.query;

import com.sysatro.cndao.AbstractDao;

import java.util.Collections;

/** A built query deleting rows. */
public class DeleteQuery<T> {
    private final AbstractDao<T, ?> dao;
    private final String sql;
    private final String[] args;

    DeleteQuery(AbstractDao<T, ?> dao, String sql, String[] args) {
        this.dao = dao;
        this.sql = sql;
        this.args = args;
    }

    /** Deletes the rows; entities already read stay as they are in the identity scope. */
    public void executeDeleteWithoutDetachingEntities() {
        dao.getDatabase().execSQL(sql, args);
        dao.notifyChanged(Collections.<T>emptyList(), Collections.<T>emptyList(), Collections.<T>emptyList());
    }
}
