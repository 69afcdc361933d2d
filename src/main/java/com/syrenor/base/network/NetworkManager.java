package com.syrenor.base.network;

import android.content.Context;

/** Holds the application context for network work; init is called once the main screen starts. */
public class NetworkManager {

    private static final NetworkManager INSTANCE = new NetworkManager();

    private Context context;

    public static NetworkManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
