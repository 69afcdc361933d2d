package com.sysatro.cndao;

import com.sysatro.chain.FlowData;

import java.util.List;

/**
 * Told of the entities a DAO inserted, updated and deleted (each non-empty list, one call per
 * write or transaction). Register with AbstractDao.addObserver.
 */
public class _DaoObserver<T, K> extends FlowData {
    private int thread = ObserverThread.CALLER;
    private boolean post;

    public void insert(List<T> entities) {
    }

    public void update(List<T> entities) {
    }

    public void delete(List<T> entities) {
    }

    /** Be told on the main thread. */
    @Override
    public _DaoObserver<T, K> onMain() {
        super.onMain();
        thread = ObserverThread.MAIN;
        return this;
    }

    /** Be told on a worker thread. */
    @Override
    public _DaoObserver<T, K> onAsync() {
        super.onAsync();
        thread = ObserverThread.ASYNC;
        return this;
    }

    /** Be told later, never inside the write's own call. */
    @Override
    public _DaoObserver<T, K> onPost() {
        super.onPost();
        post = true;
        return this;
    }

    void dispatch(final List<T> inserted, final List<T> updated, final List<T> deleted) {
        if (inserted.isEmpty() && updated.isEmpty() && deleted.isEmpty()) {
            return;
        }
        ObserverThread.run(thread, post, () -> {
            if (!inserted.isEmpty()) insert(inserted);
            if (!updated.isEmpty()) update(updated);
            if (!deleted.isEmpty()) delete(deleted);
        });
    }
}
