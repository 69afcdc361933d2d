package com.tx.webkit;

/** Stand-in for com.tx.webkit.GeolocationPermissions of the com.tx WebView SDK (its Callback only). */
public class GeolocationPermissions {
    public interface Callback {
        void invoke(String origin, boolean allow, boolean retain);
    }
}
