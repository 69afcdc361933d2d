/*
 * Builds its SELECT, INSERT, UPDATE and DELETE SQL once in the constructor from the config's table
 * name and columns. Each write compiles one of these statements, binds the entity through the
 * subclass's bindValues, and runs it. The single writes and their InTx forms share private helpers
 * that take a compiled statement, so a batch reuses one statement inside one transaction. After a
 * public write succeeds, notifyChanged hands the written entities to the DAO observers and makes
 * every query observer reload. Reads go through loadCurrent, which returns the identity scope's
 * cached instance for a key when there is one.
 */
package com.sysatro.cndao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.sysatro.chain.Chain;
import com.sysatro.cndao.database.Database;
import com.sysatro.cndao.database.DatabaseStatement;
import com.sysatro.cndao.internal.CnChains;
import com.sysatro.cndao.internal.DaoConfig;
import com.sysatro.cndao.query.QueryBuilder;

import org.greenrobot.greendao.identityscope.IdentityScope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;

/**
 * Base of the generated DAOs (shaped like greenDAO's AbstractDao): reads and writes one table,
 * keeps one instance per key when the config has an identity scope, tells its observers of each
 * change, and offers every write also as a chain step (the cn* verbs).
 *
 * @param <T> entity type
 * @param <K> primary key type
 */
public abstract class AbstractDao<T, K> {
    protected final DaoConfig config;
    protected final Database db;
    protected final AbstractDaoSession session;
    /**
     * May be null, and then nothing is cached: every read builds a new entity.
     */
    protected final IdentityScope<K, T> identityScope;

    /**
     * Copy-on-write lists let notifyChanged iterate a snapshot, so an observer that adds or
     * removes observers while it is being told does not disturb the loop.
     */
    private final List<_QueryObserver<T>> queryObservers = new CopyOnWriteArrayList<>();
    private final List<_DaoObserver<T, K>> daoObservers = new CopyOnWriteArrayList<>();

    private final String selectSql;
    private final String insertSql;
    private final String updateSql;
    private final String deleteSql;
    private final String pkColumn;

    @SuppressWarnings("unchecked")
    public AbstractDao(DaoConfig config, AbstractDaoSession daoSession) {
        this.config = config;
        this.db = config.db;
        this.session = daoSession;
        // The cast through Object takes the config's scope as this DAO's key and entity types
        // without a run-time check.
        this.identityScope = (IdentityScope<K, T>) (Object) config.getIdentityScope();
        String table = '"' + config.tablename + '"';
        String[] columns = config.allColumns;
        StringBuilder select = new StringBuilder("SELECT ");
        StringBuilder insert = new StringBuilder("INSERT INTO ").append(table).append(" (");
        StringBuilder values = new StringBuilder();
        StringBuilder update = new StringBuilder("UPDATE ").append(table).append(" SET ");
        // For columns {"_id","NAME"} in table NOTE this gives SELECT T."_id",T."NAME" FROM "NOTE"
        // T, INSERT INTO "NOTE" ("_id","NAME") VALUES (?,?) and UPDATE "NOTE" SET "_id"=?,"NAME"=?
        // WHERE "_id"=?.
        for (int i = 0; i < columns.length; i++) {
            String sep = i == 0 ? "" : ",";
            select.append(sep).append("T.\"").append(columns[i]).append('"');
            insert.append(sep).append('"').append(columns[i]).append('"');
            values.append(sep).append('?');
            update.append(sep).append('"').append(columns[i]).append("\"=?");
        }
        selectSql = select.append(" FROM ").append(table).append(" T").toString();
        insertSql = insert.append(") VALUES (").append(values).append(')').toString();
        // Without a primary-key property, SQLite's rowid is the key column for update, delete and
        // refresh.
        pkColumn = config.pkProperty != null ? config.pkProperty.columnName : "rowid";
        // The key placeholder comes after one placeholder per column, so its index is
        // allColumns.length + 1, which is where update binds it.
        updateSql = update.append(" WHERE \"").append(pkColumn).append("\"=?").toString();
        deleteSql = "DELETE FROM " + table + " WHERE \"" + pkColumn + "\"=?";
    }

    /**
     * The offset is the index of the entity's first column in the cursor; the reads here always
     * pass 0.
     */
    protected abstract T readEntity(Cursor cursor, int offset);

    protected abstract K readKey(Cursor cursor, int offset);

    protected abstract void readEntity(Cursor cursor, T entity, int offset);

    protected abstract void bindValues(DatabaseStatement stmt, T entity);

    protected abstract void bindValues(SQLiteStatement stmt, T entity);

    /**
     * Gets the row id from the insert and returns the key that attach then stores in the identity
     * scope.
     */
    protected abstract K updateKeyAfterInsert(T entity, long rowId);

    protected abstract K getKey(T entity);

    protected abstract boolean hasKey(T entity);

    protected abstract boolean isEntityUpdateable();

    /** Called for every entity read or written; generated DAOs hand the session to it. */
    protected void attachEntity(T entity) {
    }

    public String getTablename() {
        return config.tablename;
    }

    public Database getDatabase() {
        return db;
    }

    public AbstractDaoSession getSession() {
        return session;
    }

    /** "SELECT T."col",... FROM "table" T", the start of every query of this table. */
    public String getSelectSql() {
        return selectSql;
    }

    public QueryBuilder<T> queryBuilder() {
        return new QueryBuilder<>(this);
    }

    public long count() {
        // Compiled anew on each call and closed in finally, even when the query throws.
        DatabaseStatement stmt = db.compileStatement("SELECT COUNT(*) FROM \"" + config.tablename + '"');
        try {
            return stmt.simpleQueryForLong();
        } finally {
            stmt.close();
        }
    }

    // ---- reading

    /** Reads every row of the cursor (columns as in getSelectSql) and closes it. */
    public List<T> loadAllAndCloseCursor(Cursor cursor) {
        try {
            List<T> list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                list.add(loadCurrent(cursor));
            }
            return list;
        } finally {
            cursor.close();
        }
    }

    private T loadCurrent(Cursor cursor) {
        // The key is read first so that a cached instance is returned without reading the rest of
        // the row; that instance keeps its in-memory values even if the row now differs.
        K key = readKey(cursor, 0);
        // A null key skips the cache, so such a row always yields a new entity that is never
        // stored.
        if (identityScope != null && key != null) {
            T cached = identityScope.get(key);
            if (cached != null) {
                return cached;
            }
        }
        T entity = readEntity(cursor, 0);
        attach(key, entity);
        return entity;
    }

    /**
     * Runs the attachEntity hook, then stores the entity under its key, replacing any instance
     * already held for that key.
     */
    private void attach(K key, T entity) {
        attachEntity(entity);
        if (identityScope != null && key != null) {
            identityScope.put(key, entity);
        }
    }

    /** Reads the entity's row again into the entity. */
    public void refresh(T entity) {
        K key = getKeyVerified(entity);
        // The key is passed as its toString text, so a Long key 5 is queried as "5".
        Cursor cursor = db.rawQuery(selectSql + " WHERE T.\"" + pkColumn + "\"=?", new String[]{key.toString()});
        try {
            // A key with no row throws, and the cursor is still closed by finally.
            if (!cursor.moveToFirst()) {
                throw new DaoException("Entity does not exist in the database anymore: " + entity.getClass() + " with key " + key);
            }
            readEntity(cursor, entity, 0);
            attach(key, entity);
        } finally {
            cursor.close();
        }
    }

    // ---- writing

    public long insert(T entity) {
        // Observers are told only after the statement ran and was closed; an exception skips the
        // notification.
        DatabaseStatement stmt = db.compileStatement(insertSql);
        long rowId;
        try {
            rowId = insert(stmt, entity);
        } finally {
            stmt.close();
        }
        notifyChanged(Collections.singletonList(entity), Collections.<T>emptyList(), Collections.<T>emptyList());
        return rowId;
    }

    private long insert(DatabaseStatement stmt, T entity) {
        bindValues(stmt, entity);
        long rowId = stmt.executeInsert();
        attach(updateKeyAfterInsert(entity, rowId), entity);
        return rowId;
    }

    public void insertInTx(Iterable<T> entities) {
        // Collects the entities as they are written; if any write throws, the exception leaves
        // before notifyChanged, so observers hear nothing.
        List<T> done = new ArrayList<>();
        DatabaseStatement stmt = db.compileStatement(insertSql);
        // Without setTransactionSuccessful, endTransaction rolls back, so the batch commits whole
        // or not at all.
        db.beginTransaction();
        try {
            for (T entity : entities) {
                insert(stmt, entity);
                done.add(entity);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
        notifyChanged(done, Collections.<T>emptyList(), Collections.<T>emptyList());
    }

    /** Writes every column of the entity's row; returns the number of rows changed. */
    public int update(T entity) {
        DatabaseStatement stmt = db.compileStatement(updateSql);
        int count;
        try {
            count = update(stmt, entity);
        } finally {
            stmt.close();
        }
        notifyChanged(Collections.<T>emptyList(), Collections.singletonList(entity), Collections.<T>emptyList());
        return count;
    }

    private int update(DatabaseStatement stmt, T entity) {
        // The key is checked before binding, so an entity without one throws before the statement
        // changes anything.
        K key = getKeyVerified(entity);
        bindValues(stmt, entity);
        // With two columns, bindValues fills parameters 1 and 2 and the key goes to parameter 3.
        bindKey(stmt, config.allColumns.length + 1, key);
        int count = stmt.executeUpdateDelete();
        attach(key, entity);
        return count;
    }

    public void updateInTx(Iterable<T> entities) {
        List<T> done = new ArrayList<>();
        DatabaseStatement stmt = db.compileStatement(updateSql);
        db.beginTransaction();
        try {
            for (T entity : entities) {
                update(stmt, entity);
                done.add(entity);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
        notifyChanged(Collections.<T>emptyList(), done, Collections.<T>emptyList());
    }

    /** Updates an entity that has a key, inserts one that has none. */
    public void save(T entity) {
        // An entity whose key has no row is updated, changing 0 rows, and is not inserted.
        if (hasKey(entity)) {
            update(entity);
        } else {
            insert(entity);
        }
    }

    public void saveInTx(Iterable<T> entities) {
        // Both statements run in one transaction, and observers get the inserted and updated lists
        // in one call.
        List<T> inserted = new ArrayList<>();
        List<T> updated = new ArrayList<>();
        DatabaseStatement insertStmt = db.compileStatement(insertSql);
        DatabaseStatement updateStmt = db.compileStatement(updateSql);
        db.beginTransaction();
        try {
            for (T entity : entities) {
                if (hasKey(entity)) {
                    update(updateStmt, entity);
                    updated.add(entity);
                } else {
                    insert(insertStmt, entity);
                    inserted.add(entity);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            insertStmt.close();
            updateStmt.close();
        }
        notifyChanged(inserted, updated, Collections.<T>emptyList());
    }

    public void delete(T entity) {
        DatabaseStatement stmt = db.compileStatement(deleteSql);
        try {
            delete(stmt, entity);
        } finally {
            stmt.close();
        }
        notifyChanged(Collections.<T>emptyList(), Collections.<T>emptyList(), Collections.singletonList(entity));
    }

    private void delete(DatabaseStatement stmt, T entity) {
        K key = getKeyVerified(entity);
        // The statement is reused across deleteInTx, so the previous entity's binding is cleared
        // first.
        stmt.clearBindings();
        bindKey(stmt, 1, key);
        stmt.execute();
        // Dropping the key from the scope keeps later reads from returning the deleted instance.
        if (identityScope != null) {
            identityScope.remove(key);
        }
    }

    public void deleteInTx(Iterable<T> entities) {
        List<T> done = new ArrayList<>();
        DatabaseStatement stmt = db.compileStatement(deleteSql);
        db.beginTransaction();
        try {
            for (T entity : entities) {
                delete(stmt, entity);
                done.add(entity);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
        notifyChanged(Collections.<T>emptyList(), Collections.<T>emptyList(), done);
    }

    public void deleteAll() {
        db.execSQL("DELETE FROM \"" + config.tablename + '"');
        if (identityScope != null) {
            identityScope.clear();
        }
        // With all lists empty, DAO observers are not called, since their dispatch returns early,
        // but query observers still reload with an empty key set.
        notifyChanged(Collections.<T>emptyList(), Collections.<T>emptyList(), Collections.<T>emptyList());
    }

    private K getKeyVerified(T entity) {
        K key = getKey(entity);
        if (key == null) {
            throw new DaoException("Entity has no key");
        }
        return key;
    }

    /**
     * Callers pass a key already checked by getKeyVerified; a Long binds as an integer, and any
     * other type binds as its toString text.
     */
    private static void bindKey(DatabaseStatement stmt, int index, Object key) {
        if (key instanceof Long) {
            stmt.bindLong(index, (Long) key);
        } else {
            stmt.bindString(index, key.toString());
        }
    }

    // ---- observers

    public void addObserver(_QueryObserver<T> observer) {
        // An observer already in the list, by equals, is ignored; a new one reloads at once with
        // no changed keys and the flag true.
        if (!queryObservers.contains(observer)) {
            queryObservers.add(observer);
            observer.reload(this, Collections.emptySet(), true);
        }
    }

    public void removeObserver(_QueryObserver<T> observer) {
        queryObservers.remove(observer);
    }

    public void addObserver(_DaoObserver<T, K> observer) {
        if (!daoObservers.contains(observer)) {
            daoObservers.add(observer);
        }
    }

    public void removeObserver(_DaoObserver<T, K> observer) {
        daoObservers.remove(observer);
    }

    /**
     * Tells the DAO observers what was written and has every query observer run its query again.
     * Also called by the delete queries, with empty lists.
     */
    public void notifyChanged(List<T> inserted, List<T> updated, List<T> deleted) {
        // DAO observers are told first; each picks its own thread and skips the call when all
        // three lists are empty.
        for (_DaoObserver<T, K> observer : daoObservers) {
            observer.dispatch(inserted, updated, deleted);
        }
        if (queryObservers.isEmpty()) {
            return;
        }
        // Only updated entities give keys; inserts and deletes reach query observers only through
        // the reload itself.
        Set<Object> updatedKeys = new HashSet<>();
        for (T entity : updated) {
            updatedKeys.add(getKey(entity));
        }
        for (_QueryObserver<T> observer : queryObservers) {
            observer.reload(this, updatedKeys, false);
        }
    }

    // ---- the same writes as chain steps

    public Chain<T, T> cnInsert() {
        // Returns the same entity, so the next step sees the key that insert set on it.
        return CnChains.of((T entity) -> {
            insert(entity);
            return entity;
        });
    }

    public Chain<List<T>, List<T>> cnInsertInTx() {
        return CnChains.of((List<T> entities) -> {
            insertInTx(entities);
            return entities;
        });
    }

    public Chain<T, T> cnSave() {
        return CnChains.of((T entity) -> {
            save(entity);
            return entity;
        });
    }

    public Chain<List<T>, List<T>> cnSaveInTx() {
        return CnChains.of((List<T> entities) -> {
            saveInTx(entities);
            return entities;
        });
    }

    public Chain<T, T> cnUpdate() {
        return CnChains.of((T entity) -> {
            update(entity);
            return entity;
        });
    }

    public Chain<List<T>, List<T>> cnUpdateInTx() {
        return CnChains.of((List<T> entities) -> {
            updateInTx(entities);
            return entities;
        });
    }

    /**
     * A delete has no entity to pass on, so the step yields Unit.
     */
    public Chain<T, Unit> cnDelete() {
        return CnChains.of((T entity) -> {
            delete(entity);
            return Unit.INSTANCE;
        });
    }

    public Chain<List<T>, Unit> cnDeleteInTx() {
        return CnChains.of((List<T> entities) -> {
            deleteInTx(entities);
            return Unit.INSTANCE;
        });
    }

    /**
     * The chain's input is ignored; every row is deleted.
     */
    public Chain<Object, Unit> cnDeleteAll() {
        return CnChains.of((Object ignored) -> {
            deleteAll();
            return Unit.INSTANCE;
        });
    }

    public Chain<T, T> cnRefresh() {
        return CnChains.of((T entity) -> {
            refresh(entity);
            return entity;
        });
    }

    /**
     * Ignores its input and yields the table's row count.
     */
    public Chain<Object, Long> cnCount() {
        return CnChains.of((Object ignored) -> count());
    }
}
