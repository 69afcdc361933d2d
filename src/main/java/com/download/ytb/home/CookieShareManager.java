package com.download.ytb.home;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * The cookie jar of the logged-in OkHttp client. It keeps its cookies in the WebView cookie
 * store, so the client and the login WebView share one session.
 */
public class CookieShareManager implements CookieJar {

    private static CookieShareManager instance;

    public static synchronized CookieShareManager getInstance() {
        if (instance == null) {
            instance = new CookieShareManager();
        }
        return instance;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        CookieManager manager = CookieManager.getInstance();
        for (Cookie cookie : cookies) {
            manager.setCookie(url.toString(), cookie.toString());
        }
        manager.flush();
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        String header = CookieManager.getInstance().getCookie(url.toString());
        if (header == null) {
            return result;
        }
        for (String pair : header.split(";")) {
            Cookie cookie = Cookie.parse(url, pair.trim());
            if (cookie != null) {
                result.add(cookie);
            }
        }
        return result;
    }
}
