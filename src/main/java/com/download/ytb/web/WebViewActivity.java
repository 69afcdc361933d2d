package com.download.ytb.web;

import android.net.Uri;
import android.os.Bundle;

import com.download.ytb.start.BaseActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrenor.spn.account.UserBean;
import com.tx.webkit.CookieManager;
import com.tx.webkit.WebView;
import com.tx.webkit.WebViewClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import us.zaltemex.common.utils.SPUtil;

/**
 * The sign-in page (extra "URL", started for request 274 by LoginUtils.loginYouTuBe). When the
 * sign-in lands on the "/signin" page, that page names the account ("var signedInAccount =
 * {...};"); the account and the session cookie go to SP "USER_DATA" and the result is 1. A page
 * that names no account gives result -1. Back leaves with no result.
 */
public class WebViewActivity extends BaseActivity {

    private static final Pattern ACCOUNT = Pattern.compile("var signedInAccount = (\\{.*?\\});", Pattern.DOTALL);

    private WebView webView;
    private boolean reading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                String path = url == null ? null : Uri.parse(url).getPath();
                if (path != null && path.endsWith("/signin")) {
                    readAccount(url);
                }
            }
        });
        webView.loadUrl(getIntent().getStringExtra("URL"));
    }

    /** Reads the account the signed-in page names, with the session cookie the sign-in set. */
    private void readAccount(String url) {
        if (reading) return;
        reading = true;
        String cookie = CookieManager.getInstance().getCookie(url);
        new Thread(() -> {
            UserBean bean = null;
            try {
                Request.Builder request = new Request.Builder().url(url);
                if (cookie != null) request.header("Cookie", cookie);
                try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
                    Matcher m = ACCOUNT.matcher(response.body() == null ? "" : response.body().string());
                    if (m.find()) {
                        JsonObject account = JsonParser.parseString(m.group(1)).getAsJsonObject();
                        if (account.has("signedIn") && account.get("signedIn").getAsBoolean() && cookie != null) {
                            bean = new UserBean(account.get("email").getAsString(), account.get("name").getAsString(),
                                    account.has("photoUrl") ? account.get("photoUrl").getAsString() : "", cookie);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            UserBean signedIn = bean;
            runOnUiThread(() -> finishSignIn(signedIn));
        }).start();
    }

    private void finishSignIn(UserBean bean) {
        if (bean != null) {
            SPUtil.put(this, "USER_DATA", new com.google.gson.Gson().toJson(bean));
            setResult(1);
        } else {
            setResult(-1);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
