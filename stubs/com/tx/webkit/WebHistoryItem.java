package com.tx.webkit;

import android.graphics.Bitmap;

/** Stand-in for com.tx.webkit.WebHistoryItem of the com.tx WebView SDK: one entry of the stand-in WebView's history. */
public class WebHistoryItem extends android.webkit.WebHistoryItem {
    private final int id;
    final String url;
    final String originalUrl;
    String title;
    byte[] document;

    WebHistoryItem(int id, String url, String originalUrl, String title) {
        this.id = id;
        this.url = url;
        this.originalUrl = originalUrl;
        this.title = title;
    }

    @Override public int getId() { return id; }

    @Override public String getUrl() { return url; }

    @Override public String getOriginalUrl() { return originalUrl; }

    @Override public String getTitle() { return title; }

    @Override public Bitmap getFavicon() { return null; }

    @Override protected WebHistoryItem clone() {
        WebHistoryItem item = new WebHistoryItem(id, url, originalUrl, title);
        item.document = document;
        return item;
    }
}
