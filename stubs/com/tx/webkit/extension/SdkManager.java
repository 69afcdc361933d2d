package com.tx.webkit.extension;

import android.content.Context;

/**
 * Stand-in for com.tx.webkit.extension.SdkManager of the com.tx WebView SDK, which chooses between
 * the SDK's own engine and the system WebView. Load policy 1 loads the SDK engine (here the
 * stand-in WebView); before that, and with any other policy, the system WebView is in use. The
 * state listener hears each policy change; the delegate receives the SDK's log lines.
 */
public final class SdkManager {
    public interface StateListener {
        void onStateChanged(int loadPolicy);
    }

    public interface Delegate {
        void log(String tag, String message);
    }

    private static Context applicationContext;
    private static StateListener stateListener;
    private static Delegate delegate;
    private static int loadPolicy;

    private SdkManager() {
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public static void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    public static void setDelegate(Delegate d) {
        delegate = d;
    }

    public static void setLoadPolicy(int policy) {
        loadPolicy = policy;
        if (delegate != null) {
            delegate.log("SdkManager", "load policy " + policy);
        }
        if (stateListener != null) {
            stateListener.onStateChanged(policy);
        }
    }

    public static boolean useSystemWebView() {
        return loadPolicy != 1;
    }
}
