package com.tx.webkit;

/** Stand-in for com.tx.webkit.DownloadListener of the com.tx WebView SDK: the platform DownloadListener. */
public interface DownloadListener extends android.webkit.DownloadListener {
}
