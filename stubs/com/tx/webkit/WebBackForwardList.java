package com.tx.webkit;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for com.tx.webkit.WebBackForwardList of the com.tx WebView SDK: a copy of the stand-in WebView's history. */
public class WebBackForwardList extends android.webkit.WebBackForwardList {
    private final List<WebHistoryItem> items;
    private final int currentIndex;

    WebBackForwardList(List<WebHistoryItem> items, int currentIndex) {
        this.items = new ArrayList<>(items);
        this.currentIndex = currentIndex;
    }

    @Override public WebHistoryItem getCurrentItem() { return currentIndex >= 0 ? items.get(currentIndex) : null; }

    @Override public int getCurrentIndex() { return currentIndex; }

    @Override public WebHistoryItem getItemAtIndex(int index) { return items.get(index); }

    @Override public int getSize() { return items.size(); }

    @Override protected WebBackForwardList clone() { return new WebBackForwardList(items, currentIndex); }
}
