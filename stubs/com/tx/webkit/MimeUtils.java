package com.tx.webkit;

import android.webkit.MimeTypeMap;

/** Stand-in for com.tx.webkit.MimeUtils of the com.tx WebView SDK: the platform MimeTypeMap. */
public final class MimeUtils {
    private MimeUtils() {
    }

    public static String guessExtensionFromMimeType(String mimeType) {
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }
}
