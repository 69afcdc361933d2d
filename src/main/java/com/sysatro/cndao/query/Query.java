package com.sysatro.cndao.query;

import com.sysatro.cndao.AbstractDao;

import java.util.List;

/** A built query returning entities. */
public class Query<T> {
    private final AbstractDao<T, ?> dao;
    private final String sql;
    private final String[] args;

    Query(AbstractDao<T, ?> dao, String sql, String[] args) {
        this.dao = dao;
        this.sql = sql;
        this.args = args;
    }

    /** This query, for use on the current thread (it holds no state that threads share). */
    public Query<T> forCurrentThread() {
        return this;
    }

    public List<T> list() {
        return dao.loadAllAndCloseCursor(dao.getDatabase().rawQuery(sql, args));
    }

    /** The one matching entity, or null; more than one is an error. */
    public T unique() {
        List<T> list = list();
        if (list.size() > 1) {
            throw QueryBuilder.notUnique(list.size());
        }
        return list.isEmpty() ? null : list.get(0);
    }
}
