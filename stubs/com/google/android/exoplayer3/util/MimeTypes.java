// Stand-in for ExoPlayer 2 (the app's fork, renamed com.google.android.exoplayer3): MIME type names.
package com.google.android.exoplayer3.util;

public final class MimeTypes {
    public static final String APPLICATION_TTML = "application/ttml+xml";

    private MimeTypes() {
    }
}
