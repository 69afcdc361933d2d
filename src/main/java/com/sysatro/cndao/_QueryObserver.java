package com.sysatro.cndao;

import com.sysatro.chain.Chain;
import com.sysatro.chain.FlowData;
import com.sysatro.cndao.internal.CnChains;
import com.sysatro.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Watches the result of a query: when added to a DAO and after each write to it, the query
 * ({@link #getQuery()}, by default {@link #initQuery()}) runs again and {@link #changed} is told
 * which rows came in, which of the kept rows were updated, and which left; the whole result is
 * {@link #getAllData()}. Once its lifecycle is destroyed it is told nothing more and leaves the DAO.
 */
public abstract class _QueryObserver<T> extends FlowData {
    private Chain<Object, List<T>> query;
    private volatile List<T> allData = new ArrayList<>();
    private int thread = ObserverThread.CALLER;
    private boolean post;
    private Lifecycle lifecycle;
    private boolean notifyWhenAdded = true;
    /** Reloads are numbered as they start; a result older than the one delivered last is dropped. */
    private long reloads;
    private long delivered;
    /** The keys each reload was asked for, until a result as new as that reload is delivered. */
    private final TreeMap<Long, Set<Object>> pendingKeys = new TreeMap<>();

    public abstract Chain<Object, List<T>> initQuery();

    public abstract void changed(List<T> added, List<T> updated, List<T> removed);

    public Chain<Object, List<T>> getQuery() {
        return query;
    }

    public void setQuery(Chain<Object, List<T>> query) {
        this.query = query;
    }

    /** The latest result of the query. */
    public List<T> getAllData() {
        return allData;
    }

    public boolean getNotifyWhenAdded() {
        return notifyWhenAdded;
    }

    /** false: the first result, when added to a DAO, is only kept, not told. */
    public void setNotifyWhenAdded(boolean notifyWhenAdded) {
        this.notifyWhenAdded = notifyWhenAdded;
    }

    /** Be told on the main thread. */
    @Override
    public _QueryObserver<T> onMain() {
        super.onMain();
        thread = ObserverThread.MAIN;
        return this;
    }

    /** Be told on a worker thread. */
    @Override
    public _QueryObserver<T> onAsync() {
        super.onAsync();
        thread = ObserverThread.ASYNC;
        return this;
    }

    /** Be told later, never inside the write's own call. */
    @Override
    public _QueryObserver<T> onPost() {
        super.onPost();
        post = true;
        return this;
    }

    @Override
    public _QueryObserver<T> onLifecycle(Lifecycle lifecycle) {
        super.onLifecycle(lifecycle);
        this.lifecycle = lifecycle;
        return this;
    }

    private boolean isDead() {
        return lifecycle != null && lifecycle.isDestroyed();
    }

    void reload(final AbstractDao<T, ?> dao, final Set<Object> updatedKeys, final boolean adding) {
        if (isDead()) {
            dao.removeObserver(this);
            return;
        }
        if (query == null) {
            query = initQuery();
        }
        final long reload;
        synchronized (this) {
            reload = ++reloads;
            pendingKeys.put(reload, updatedKeys);
        }
        CnChains.load(query, (List<? extends T> result) -> {
            deliver(dao, reload, result, adding);
            return kotlin.Unit.INSTANCE;
        });
    }

    /**
     * Writers reload on their own threads, so a query that started earlier can end later: its
     * result is older than the one delivered and is dropped. The newer result carries the keys
     * that the dropped reloads were asked for.
     */
    private void deliver(AbstractDao<T, ?> dao, long reload, List<? extends T> result, boolean adding) {
        final List<T> added = new ArrayList<>();
        final List<T> updated = new ArrayList<>();
        final List<T> removed;
        synchronized (this) {
            if (reload < delivered) {
                return;
            }
            delivered = reload;
            Map<Long, Set<Object>> asked = pendingKeys.headMap(reload, true);
            Set<Object> updatedKeys = new HashSet<>();
            for (Set<Object> keys : asked.values()) {
                updatedKeys.addAll(keys);
            }
            asked.clear();
            Map<Object, T> old = new LinkedHashMap<>();
            for (T entity : allData) {
                old.put(dao.getKey(entity), entity);
            }
            for (T entity : result) {
                Object key = dao.getKey(entity);
                if (old.remove(key) == null) {
                    added.add(entity);
                } else if (updatedKeys.contains(key)) {
                    updated.add(entity);
                }
            }
            removed = new ArrayList<>(old.values());
            allData = new ArrayList<>(result);
        }
        if (adding && !notifyWhenAdded) {
            return;
        }
        ObserverThread.run(thread, post, () -> {
            if (!isDead()) changed(added, updated, removed);
        });
    }
}
