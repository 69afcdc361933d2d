/*
 * Requests search suggestions for a query from Google's complete endpoint and hands the response
 * to the given callback asynchronously.
 */
package com.download.ytb.search.manager;

import android.net.Uri;

import com.common.unit.net.DefaultRequestCallback;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import us.zaltemex.common.utils.MMKVUtils;

public class SearchSugManager {
    private static volatile SearchSugManager sInstance;

    public static SearchSugManager getInstance() {
        if (sInstance == null) {
            synchronized (SearchSugManager.class) {
                if (sInstance == null) {
                    sInstance = new SearchSugManager();
                }

            }
        }
        return sInstance;
    }

    public void getSug(String query , DefaultRequestCallback defaultRequestCallback){

        // A new client is built on every call, so requests share no connection pool or cache.
        OkHttpClient okHttpClient = new OkHttpClient();
        String uri = MMKVUtils.getString("v2mate_debug_outside_key", "https://") + "www.google.com/complete/search?client=chrome&q="+Uri.encode(query);
        Request reqeust = new Request.Builder().get().url(uri).build();
        Call call = okHttpClient.newCall(reqeust);
        // enqueue returns at once; OkHttp runs the request and the callback on a background
        // thread, not the main thread.
        call.enqueue(defaultRequestCallback);
    }
}
