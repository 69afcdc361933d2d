/*
 * Maps each entity class to its DAO as subclasses register them, and keeps the database they
 * share.
 */
package com.sysatro.cndao;

import com.sysatro.cndao.database.Database;

import java.util.HashMap;
import java.util.Map;

/** The DAOs of one database, by entity class. */
public abstract class AbstractDaoSession {
    private final Database db;
    private final Map<Class<?>, AbstractDao<?, ?>> entityToDao = new HashMap<>();

    public AbstractDaoSession(Database db) {
        this.db = db;
    }

    /**
     * A second registration for the same class replaces the first.
     */
    protected <T> void registerDao(Class<T> entityClass, AbstractDao<T, ?> dao) {
        entityToDao.put(entityClass, dao);
    }

    public Database getDatabase() {
        return db;
    }
}
