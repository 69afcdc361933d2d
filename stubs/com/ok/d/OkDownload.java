// Stand-in for OkDownload (com.liulishuo.okdownload.OkDownload) in its relocated fork com.ok.d: the engine's
// singleton, holding the app context, the connection factory and the dispatcher.
package com.ok.d;

import android.content.Context;

import com.ok.d.c.connection.DownloadConnection;
import com.ok.d.c.dispatcher.DownloadDispatcher;

public class OkDownload {

    private static volatile OkDownload singleton;
    private static Context appContext;

    private final Context context;
    private final DownloadConnection.Factory connectionFactory;
    private final DownloadDispatcher downloadDispatcher = new DownloadDispatcher();

    OkDownload(Context context, DownloadConnection.Factory connectionFactory) {
        this.context = context;
        this.connectionFactory = connectionFactory;
    }

    /** Keeps the application context for the engine (the fork's entry point). */
    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Silently replaces any engine already set, where OkDownload throws IllegalArgumentException
     * once a singleton exists.
     */
    public static void setSingletonInstance(OkDownload okDownload) {
        synchronized (OkDownload.class) {
            singleton = okDownload;
        }
    }

    /** The shared engine; one with a plain OkHttp factory when none was set. */
    public static OkDownload with() {
        if (singleton == null) {
            synchronized (OkDownload.class) {
                if (singleton == null) {
                    if (appContext == null) throw new IllegalStateException("OkDownload.init(context) was not called");
                    singleton = new Builder(appContext).build();
                }
            }
        }
        return singleton;
    }

    public DownloadDispatcher downloadDispatcher() {
        return downloadDispatcher;
    }

    public DownloadConnection.Factory connectionFactory() {
        return connectionFactory;
    }

    public Context context() {
        return context;
    }

    public static class Builder {
        private final Context context;
        private DownloadConnection.Factory connectionFactory;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder connectionFactory(DownloadConnection.Factory factory) {
            this.connectionFactory = factory;
            return this;
        }

        public OkDownload build() {
            if (appContext == null) appContext = context;
            // Without a factory this always uses the app's OkHttp connection, with no fallback to
            // the HttpURLConnection factory OkDownload picks when OkHttp is absent.
            DownloadConnection.Factory factory = connectionFactory != null ? connectionFactory
                    : new com.syrenor.spn.download.DownloadOkHttp3Connection.Factory();
            return new OkDownload(context, factory);
        }
    }
}
