package com.tx.webkit;

/**
 * Stand-in for com.tx.webkit.WebStorage of the com.tx WebView SDK. The stand-in engine runs no
 * scripts, so it keeps no Web SQL or DOM storage: there is nothing for deleteAllData to remove.
 */
public class WebStorage {
    public interface QuotaUpdater {
        void updateQuota(long newQuota);
    }

    private static final WebStorage INSTANCE = new WebStorage();

    public static WebStorage getInstance() { return INSTANCE; }

    public void deleteAllData() {
    }
}
