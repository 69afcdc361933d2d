// Stand-in for ExoPlayer 2 (the app's fork, renamed com.google.android.exoplayer3): makes the data sources (file, content, http with this user agent) media is read from.
package com.google.android.exoplayer3.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory {
    private final Context context;
    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.context = context.getApplicationContext();
        this.userAgent = userAgent;
    }
}
