/*
 * Runs video-page analyses in the background ahead of playback and keeps their results.
 * preAnalysisVideoUrl fills a ContainPreparePlayParameter for a video id in this order: from the
 * container itself, then from a 64-entry least-recently-used cache, and otherwise by queuing an
 * AnalysisThread on one shared pool. The worker writes the result into both the container and the
 * cache. Every cache access goes through put_get_Parameter, which locks the map. A container with
 * a positive analysis_join_time is skipped, and queuing sets that time.
 */
package com.download.ytb.details.preAnalysis;

import com.common.unit.ALog;
import com.download.ytb.details.AnalysisThread;
import com.download.ytb.details.PlayAnalysisHelper;
import com.download.ytb.home.bean.YtWebBaseBean;
import com.download.ytb.utils.YtbUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PreThreadPoolExecutor extends ThreadPoolExecutor {
    /**
     * The pool size is read once, when the singleton is built, so changing this value later does
     * not resize the pool.
     */
    public static int nThread_num = 5;
    public static LRUCacheParameter<String, PlayAnalysisHelper.PreparePlayParameter> ParameterMap = new LRUCacheParameter<>(64);

    /**
     * ThreadPoolExecutor adds threads above the core count only when the queue refuses a task, and
     * an unbounded LinkedBlockingQueue never refuses one. So at most nThread_num threads run, and
     * extra tasks wait in order.
     */
    public PreThreadPoolExecutor() {
        this(nThread_num, nThread_num + 5, 2000, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), new AnalysisThreadFactory());
        allowsCoreThreadTimeOut();
    }

    public PreThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
                                 long keepAliveTime, TimeUnit unit,
                                 BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }

    /**
     * Names threads pool-N-thread-M, where N counts factories and M counts threads per factory;
     * for example, the first factory's second thread is pool-1-thread-2. Each thread is made
     * non-daemon at normal priority.
     */
    private static class AnalysisThreadFactory implements ThreadFactory {
        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        AnalysisThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            namePrefix = "pool-" +
                    poolNumber.getAndIncrement() +
                    "-thread-";
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0L);
            if (t.isDaemon())
                t.setDaemon(false);

            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);

            return t;
        }
    }


    /**
     * The instance is built when this holder is first initialised, on the first getInstance call,
     * and the JVM runs that initialisation once even under concurrent calls.
     */
    protected static class SingletonHolder {
        private static PreThreadPoolExecutor instance = new PreThreadPoolExecutor();
    }

    public static PreThreadPoolExecutor getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * A null value means a lookup, which returns the cached entry or null. A non-null value is
     * stored and null is returned, so null is never cached. Reads also take the lock because an
     * access-ordered map reorders its entries on get.
     */
    public static PlayAnalysisHelper.PreparePlayParameter put_get_Parameter(String key, PlayAnalysisHelper.PreparePlayParameter value) {
        synchronized (ParameterMap) {
            if (value == null) {
                return ParameterMap.get(key);
            } else {
                ParameterMap.put(key, value);
                return null;
            }
        }
    }


    public static class LRUCacheParameter<K, V> extends LinkedHashMap<K, V> {
        private final int MAX_CACHE_SIZE;

        public LRUCacheParameter(int cacheSize) {
            // The initial capacity keeps the cap from forcing a rehash: for 64 entries it is
            // ceil(64 / 0.75) + 1 = 87. The true flag orders entries by access, so after a put
            // that brings in a 65th key, the least recently used entry is dropped.
            super((int) Math.ceil(cacheSize / 0.75) + 1, 0.75f, true);
            MAX_CACHE_SIZE = cacheSize;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > MAX_CACHE_SIZE;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<K, V> entry : entrySet()) {
                sb.append(String.format("%s:%s ", entry.getKey(), entry.getValue()));
            }
            return sb.toString();
        }
    }

    public static void preAnalysisVideoUrl(String videoId, ContainPreparePlayParameter containParameter) {
        preAnalysisVideoUrl(videoId, containParameter, true);
    }

    @SuppressWarnings("SameParameterValue")
    public static void preAnalysisVideoUrl(final String videoId, final ContainPreparePlayParameter containParameter,
                                           boolean preloadNearby
    ) {
        // Returns at once for a null container or id, or for a container already queued. This
        // method never resets analysis_join_time, so a queued container is skipped even when asked
        // for a different id.
        if (containParameter != null && videoId != null && containParameter.analysis_join_time <= 0) {
            if (containParameter.mPreparePlayParameter != null) {
                if (containParameter.self_video_id != null && containParameter.self_video_id.equals(videoId)) {
                    ALog.i("200901t-PreThreadPoolExecutor-preAnalysisVideoUrl-have-return->");
                    return;
                }
            }
            try {
                // A cache hit fills the container immediately and does not mark it as queued.
                PlayAnalysisHelper.PreparePlayParameter preparePlayParameter = put_get_Parameter(videoId, null);
                if (preparePlayParameter != null) {
                    containParameter.mPreparePlayParameter = preparePlayParameter;
                    containParameter.self_video_id = videoId;
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            PreAnalysisRunnable preAnalysisRunnable = new PreAnalysisRunnable() {
                @Override
                public void run() {
                    ALog.i("200901t-PreThreadPoolExecutor-preAnalysisVideoUrl-run-01-this.mAnalysisThread->" + mAnalysisThread);
                    try {
                        if (mAnalysisThread != null) {
                            // run is called directly, so the analysis executes on this pool worker
                            // rather than on a new thread.
                            mAnalysisThread.run();

                            containParameter.mPreparePlayParameter = mAnalysisThread.getPreparePlayParameter();
                            containParameter.self_video_id = videoId;
                            // If the analysis produced null, this call becomes a lookup and
                            // nothing is cached, although the container still records null and the
                            // id.
                            put_get_Parameter(videoId, containParameter.mPreparePlayParameter);
                            ALog.i("200901t-PreThreadPoolExecutor-preAnalysisVideoUrl-run-done-videoId->");
                            try {
                                ALog.i("200901t-PreThreadPoolExecutor-preAnalysisVideoUrl-run-done-hContainPreparePlayParameter.mPreparePlayParameter->" + containParameter.mPreparePlayParameter);
                                if (containParameter instanceof YtWebBaseBean.ItemBean) {
                                    ALog.i("200901t-PreThreadPoolExecutor-preAnalysisVideoUrl-run-done-videoId->" + ((YtWebBaseBean.ItemBean) containParameter).videoId);
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ALog.i("200901t-PreThreadPoolExecutor-preAnalysisVideoUrl-run-Exception->" + e.toString());
                    }
                    ALog.i("200901t-PreThreadPoolExecutor-preAnalysisVideoUrl-run-99");
                }
            };
            preAnalysisRunnable.mAnalysisThread = new AnalysisThread(null, null, YtbUtils.getVideoPlayPage(videoId));
            preAnalysisRunnable.mAnalysisThread.toPlay = false;
            getInstance().execute(preAnalysisRunnable);
            containParameter.analysis_join_time = System.currentTimeMillis();
        }
    }

    /**
     * Base task whose run does nothing. preAnalysisVideoUrl subclasses it and sets mAnalysisThread
     * before execute, and handing the task to the executor makes that write visible to the worker.
     */
    public static class PreAnalysisRunnable implements Runnable {
        public AnalysisThread mAnalysisThread;

        @Override
        public void run() {
        }
    }
}
