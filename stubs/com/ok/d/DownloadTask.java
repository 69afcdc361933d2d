// Stand-in for OkDownload's DownloadTask (com.liulishuo.okdownload.DownloadTask) in its relocated fork com.ok.d:
// one file to fetch from a URL into a folder, with its settings, its tags and its id.
package com.ok.d;

import com.ok.d.c.IdentifiedTask;
import com.ok.d.c.listener.DownloadListener4WithSpeed;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadTask extends IdentifiedTask {

    /** The same url, folder and name always get the same id, as a stored breakpoint would give. */
    private static final Map<String, Integer> IDS = new HashMap<>();

    private final int id;
    private final String url;
    private final File parentFile;
    private volatile String filename;
    private final Map<String, List<String>> headerMapFields;
    /**
     * connectionCount and syncBufferIntervalMillis are stored but have no getter, so nothing in
     * this stub reads them, while OkDownload uses them to split blocks and to time buffer syncs.
     */
    private final int connectionCount;
    private final boolean passIfAlreadyCompleted;
    private final int minIntervalMillisCallbackProcess;
    private final int syncBufferIntervalMillis;
    private final boolean autoCallbackToUIThread;
    private final int priority;
    private final boolean wifiRequired;
    private final Map<Integer, Object> tags = new HashMap<>();

    DownloadTask(String url, File parentFile, String filename, Map<String, List<String>> headerMapFields,
                 int connectionCount, boolean passIfAlreadyCompleted, int minIntervalMillisCallbackProcess,
                 int syncBufferIntervalMillis, boolean autoCallbackToUIThread, int priority, boolean wifiRequired) {
        this.url = url;
        this.parentFile = parentFile;
        this.filename = filename;
        this.headerMapFields = headerMapFields;
        this.connectionCount = connectionCount;
        this.passIfAlreadyCompleted = passIfAlreadyCompleted;
        this.minIntervalMillisCallbackProcess = minIntervalMillisCallbackProcess;
        this.syncBufferIntervalMillis = syncBufferIntervalMillis;
        this.autoCallbackToUIThread = autoCallbackToUIThread;
        this.priority = priority;
        this.wifiRequired = wifiRequired;
        // Unlike OkDownload, which asks its breakpoint store for the id, this stub numbers each
        // new url|folder|name key 1, 2, 3 and so on in a static map that lasts only for the
        // process; building the same URL, folder and name again reuses the first id.
        String key = url + "|" + parentFile.getAbsolutePath() + "|" + filename;
        synchronized (IDS) {
            Integer known = IDS.get(key);
            if (known == null) {
                known = IDS.size() + 1;
                IDS.put(key, known);
            }
            this.id = known;
        }
    }

    @Override
    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public File getParentFile() {
        return parentFile;
    }

    public String getFilename() {
        return filename;
    }

    /** Set from the response when the task was built without a name. */
    public void setFilename(String filename) {
        this.filename = filename;
    }

    /** The target file, or null while the name is not known yet. */
    public File getFile() {
        return filename == null ? null : new File(parentFile, filename);
    }

    public Map<String, List<String>> getHeaderMapFields() {
        return headerMapFields;
    }

    public boolean isPassIfAlreadyCompleted() {
        return passIfAlreadyCompleted;
    }

    public int getMinIntervalMillisCallbackProcess() {
        return minIntervalMillisCallbackProcess;
    }

    public boolean isAutoCallbackToUIThread() {
        return autoCallbackToUIThread;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isWifiRequired() {
        return wifiRequired;
    }

    public DownloadTask addTag(int key, Object value) {
        synchronized (tags) {
            tags.put(key, value);
        }
        return this;
    }

    public Object getTag(int key) {
        synchronized (tags) {
            return tags.get(key);
        }
    }

    /** Queues the task on the shared dispatcher; the listener hears it on the download thread. */
    public void enqueue(DownloadListener4WithSpeed listener) {
        // Takes only a DownloadListener4WithSpeed, where OkDownload's enqueue accepts any
        // DownloadListener.
        OkDownload.with().downloadDispatcher().enqueue(this, listener);
    }

    /** Runs the task on the calling thread (DownloadContext uses this). */
    void execute(DownloadListener4WithSpeed listener) {
        // Package-private here, while OkDownload's execute is public.
        OkDownload.with().downloadDispatcher().execute(this, listener);
    }

    @Override
    public String toString() {
        return "DownloadTask{id=" + id + ", url=" + url + ", file=" + getFile() + "}";
    }

    public static class Builder {
        private final String url;
        private final File parentFile;
        private final String filename;
        private Map<String, List<String>> headerMapFields;
        private int connectionCount = 1;
        private boolean passIfAlreadyCompleted = true;
        private int minIntervalMillisCallbackProcess = 3000;
        private int syncBufferIntervalMillis = 2000;
        private boolean autoCallbackToUIThread = true;
        private int priority;
        private boolean wifiRequired;

        public Builder(String url, String parentPath, String filename) {
            this(url, new File(parentPath), filename);
        }

        public Builder(String url, File parentFile, String filename) {
            this.url = url;
            this.parentFile = parentFile;
            this.filename = filename;
        }

        public Builder setHeaderMapFields(Map<String, List<String>> headerMapFields) {
            this.headerMapFields = headerMapFields;
            return this;
        }

        public Builder setConnectionCount(int connectionCount) {
            this.connectionCount = connectionCount;
            return this;
        }

        public Builder setPassIfAlreadyCompleted(boolean passIfAlreadyCompleted) {
            this.passIfAlreadyCompleted = passIfAlreadyCompleted;
            return this;
        }

        public Builder setMinIntervalMillisCallbackProcess(int millis) {
            this.minIntervalMillisCallbackProcess = millis;
            return this;
        }

        public Builder setSyncBufferIntervalMillis(int millis) {
            this.syncBufferIntervalMillis = millis;
            return this;
        }

        public Builder setAutoCallbackToUIThread(boolean autoCallbackToUIThread) {
            this.autoCallbackToUIThread = autoCallbackToUIThread;
            return this;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setWifiRequired(boolean wifiRequired) {
            this.wifiRequired = wifiRequired;
            return this;
        }

        public DownloadTask build() {
            return new DownloadTask(url, parentFile, filename, headerMapFields, connectionCount, passIfAlreadyCompleted,
                    minIntervalMillisCallbackProcess, syncBufferIntervalMillis, autoCallbackToUIThread, priority, wifiRequired);
        }
    }
}
