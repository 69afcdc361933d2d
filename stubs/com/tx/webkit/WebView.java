/*
 * Each request in loadUrl, reload, goBack, goForward and restoreState goes through load, which
 * gives it a new number in loadId; stopLoading, destroy or a newer load raise that number, so any
 * commit, fail or download still posted with an older id is dropped. Only loadUrl and reload also
 * call the platform view. http(s) URLs outside the native page scheme are fetched on a new thread,
 * with the result posted back to the main looper. Other URLs are committed on the main looper as
 * they are. commit either replaces history entry at or drops the forward entries and appends, then
 * moves index. getUrl and getTitle read that entry, and before the first commit getUrl falls back
 * to loadingUrl.
 */
package com.tx.webkit;

import android.content.Context;
import android.graphics.Picture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;

import com.tx.webkit.extension.WebSettingsExtension;
import com.tx.webkit.extension.WebViewExtension;
import com.tx.webkit.extension.WebViewExtensionClient;
import com.tx.webkit.extension.WebViewStaticsExtension;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for com.tx.webkit.WebView, the view of the com.tx WebView SDK (shaped like
 * android.webkit.WebView). It is a platform WebView with the SDK's extensions. Its small engine
 * fetches each http(s) document itself (HttpURLConnection, cookies from CookieManager), keeps the
 * back/forward list, reads the page title and description, hands non-page responses to the
 * download listener, and reports to the clients in the order a WebView does: onPageStarted,
 * doUpdateVisitedHistory, onReceivedTitle, onProgressChanged(100), onPageFinished (or
 * onReceivedError, then the SDK error page). It renders nothing and runs no scripts: every
 * evaluateJavascript answers "null".
 */
public class WebView extends android.webkit.WebView {

    public interface PictureListener {
        void onNewPicture(WebView view, Picture picture);
    }

    /** Hands a new window's WebView back to the engine that asked for it (onCreateWindow). */
    public class WebViewTransport {
        private WebView webView;

        public synchronized void setWebView(WebView webView) { this.webView = webView; }

        public synchronized WebView getWebView() { return webView; }
    }

    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern DESCRIPTION = Pattern.compile(
            "<meta\\s+name=[\"']description[\"']\\s+content=[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern CHARSET = Pattern.compile("charset=([\\w-]+)", Pattern.CASE_INSENSITIVE);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WebViewExtension webViewExtension;
    private WebSettings txSettings;
    private android.webkit.WebViewClient client;
    private android.webkit.WebChromeClient chromeClient;
    private android.webkit.DownloadListener downloadListener;
    private PictureListener pictureListener;
    private final List<WebHistoryItem> history = new ArrayList<>();
    private int index = -1;
    private int nextId;
    private int loadId;
    private String loadingUrl;

    public WebView(Context context) {
        this(context, null);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebViewExtension getWebViewExtension() {
        if (webViewExtension == null) {
            webViewExtension = new WebViewExtension(this);
        }
        return webViewExtension;
    }

    public WebSettingsExtension getWebSettingsExtension() {
        return WebSettingsExtension.get(getSettings());
    }

    @Override
    public WebSettings getSettings() {
        if (txSettings == null) {
            txSettings = new WebSettings(super.getSettings());
        }
        return txSettings;
    }

    @Override
    public void setWebViewClient(@androidx.annotation.Nullable android.webkit.WebViewClient client) {
        this.client = client;
        super.setWebViewClient(client);
    }

    /** The client may be cleared with null (CustomWebView does so before destroy). */
    @Override
    @androidx.annotation.Nullable
    public android.webkit.WebViewClient getWebViewClient() {
        return client;
    }

    @Override
    public void setWebChromeClient(android.webkit.WebChromeClient client) {
        this.chromeClient = client;
        super.setWebChromeClient(client);
    }

    @Override
    public void setDownloadListener(android.webkit.DownloadListener listener) {
        this.downloadListener = listener;
        super.setDownloadListener(listener);
    }

    public void setPictureListener(PictureListener listener) {
        this.pictureListener = listener;
    }

    // ---- loading ----

    @Override
    public void loadUrl(String url) {
        loadUrl(url, null);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (additionalHttpHeaders == null) {
            super.loadUrl(url);
        } else {
            super.loadUrl(url, additionalHttpHeaders);
        }
        if (url == null || url.startsWith("javascript:")) {
            return;
        }
        load(url, additionalHttpHeaders, -1, false);
    }

    @Override
    public void reload() {
        super.reload();
        if (index >= 0) {
            load(history.get(index).originalUrl, null, index, true);
        }
    }

    @Override
    public void stopLoading() {
        super.stopLoading();
        loadId++;
        loadingUrl = null;
    }

    @Override
    public void destroy() {
        loadId++;
        loadingUrl = null;
        super.destroy();
    }

    /** at: -1 adds a new entry after the current one; otherwise the load replaces entry {@code at}. */
    private void load(final String url, final Map<String, String> headers, final int at, final boolean isReload) {
        final int id = ++loadId;
        loadingUrl = url;
        mainHandler.post(() -> {
            if (id != loadId) return;
            if (client != null) client.onPageStarted(this, url, null);
            if (chromeClient != null) chromeClient.onProgressChanged(this, 10);
        });
        String scheme = getWebViewExtension().getNativePageScheme();
        if (!(url.startsWith("http://") || url.startsWith("https://"))
                || (scheme != null && url.startsWith(scheme))) {
            // Native pages, about:, file: and data: URLs are shown as they are.
            mainHandler.post(() -> commit(id, url, url, url, null, null, at, isReload));
            return;
        }
        final String userAgent = getSettings().getUserAgentString();
        new Thread(() -> fetch(id, url, headers, userAgent, at, isReload), "tx-webview-load").start();
    }

    private void fetch(int id, String url, Map<String, String> headers, String userAgent, int at, boolean isReload) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setInstanceFollowRedirects(true);
            if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) conn.setRequestProperty("Cookie", cookie);
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            int code = conn.getResponseCode();
            final String finalUrl = conn.getURL().toString();
            List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
            if (setCookies != null && !WebViewStaticsExtension.isEphemeralCookie()) {
                for (String c : setCookies) {
                    mainHandler.post(() -> CookieManager.getInstance().setCookie(finalUrl, c));
                }
            }
            String contentType = conn.getContentType();
            String disposition = conn.getHeaderField("Content-Disposition");
            String mime = contentType == null ? "" : contentType.split(";")[0].trim();
            if ((disposition != null && disposition.toLowerCase().startsWith("attachment"))
                    || !(mime.isEmpty() || mime.startsWith("text/") || mime.contains("html") || mime.contains("xml"))) {
                final long length = conn.getContentLengthLong();
                mainHandler.post(() -> download(id, finalUrl, userAgent, disposition, mime, length));
                return;
            }
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                in.close();
            }
            byte[] document = out.toByteArray();
            Charset charset = Charset.forName("UTF-8");
            Matcher cm = CHARSET.matcher(contentType == null ? "" : contentType);
            if (cm.find()) {
                try {
                    charset = Charset.forName(cm.group(1));
                } catch (Exception ignored) {
                    // an unknown charset reads as UTF-8
                }
            }
            String html = new String(document, charset);
            Matcher tm = TITLE.matcher(html);
            String title = tm.find() ? tm.group(1).trim() : finalUrl;
            Matcher dm = DESCRIPTION.matcher(html);
            String description = dm.find() ? dm.group(1) : null;
            mainHandler.post(() -> commit(id, finalUrl, url, title, description, document, at, isReload));
        } catch (Exception e) {
            final String message = e.toString();
            final int code = e instanceof java.net.UnknownHostException ? android.webkit.WebViewClient.ERROR_HOST_LOOKUP
                    : e instanceof java.net.SocketTimeoutException ? android.webkit.WebViewClient.ERROR_TIMEOUT : android.webkit.WebViewClient.ERROR_CONNECT;
            mainHandler.post(() -> fail(id, url, code, message, at));
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void commit(int id, String url, String originalUrl, String title, String description, byte[] document,
                        int at, boolean isReload) {
        if (id != loadId) return;
        loadingUrl = null;
        WebHistoryItem item = new WebHistoryItem(nextId++, url, originalUrl, title);
        item.document = document;
        if (at >= 0 && at < history.size()) {
            history.set(at, item);
            index = at;
        } else {
            while (history.size() > index + 1) history.remove(history.size() - 1);
            history.add(item);
            index = history.size() - 1;
        }
        if (client != null) client.doUpdateVisitedHistory(this, url, isReload);
        WebViewExtensionClient ext = getWebViewExtension().getWebViewClient();
        if (ext != null && description != null) ext.onUpdateMeta(this, "description", description);
        if (chromeClient != null) {
            chromeClient.onReceivedTitle(this, title);
            chromeClient.onProgressChanged(this, 100);
        }
        if (client != null) client.onPageFinished(this, url);
        if (ext != null) ext.onContentsPaint(this, true, true, true);
        if (pictureListener != null) pictureListener.onNewPicture(this, new Picture());
    }

    private void fail(int id, String url, int code, String message, int at) {
        if (id != loadId) return;
        if (client != null) client.onReceivedError(this, code, message, url);
        String errorPage = WebViewStaticsExtension.getErrorPage();
        if (errorPage != null) {
            super.loadDataWithBaseURL(url, errorPage, "text/html", "utf-8", url);
        }
        commit(id, url, url, url, null, null, at, false);
    }

    private void download(int id, String url, String userAgent, String disposition, String mime, long length) {
        if (id != loadId) return;
        loadingUrl = null;
        if (chromeClient != null) chromeClient.onProgressChanged(this, 100);
        if (client != null) client.onPageFinished(this, getUrl());
        if (downloadListener != null) {
            downloadListener.onDownloadStart(url, userAgent == null ? "" : userAgent,
                    disposition == null ? "" : disposition, mime, length);
        }
    }

    // ---- history ----

    @Override
    public String getUrl() {
        if (index >= 0) return history.get(index).url;
        return loadingUrl;
    }

    @Override
    public String getOriginalUrl() {
        if (index >= 0) return history.get(index).originalUrl;
        return loadingUrl;
    }

    @Override
    public String getTitle() {
        return index >= 0 ? history.get(index).title : null;
    }

    @Override
    public boolean canGoBack() {
        return index > 0;
    }

    @Override
    public boolean canGoForward() {
        return index >= 0 && index < history.size() - 1;
    }

    @Override
    public void goBack() {
        if (canGoBack()) {
            load(history.get(index - 1).originalUrl, null, index - 1, false);
            index--;
        }
    }

    @Override
    public void goForward() {
        if (canGoForward()) {
            load(history.get(index + 1).originalUrl, null, index + 1, false);
            index++;
        }
    }

    @Override
    public void clearHistory() {
        super.clearHistory();
        if (index >= 0) {
            WebHistoryItem current = history.get(index);
            history.clear();
            history.add(current);
            index = 0;
        }
    }

    @Override
    public WebBackForwardList copyBackForwardList() {
        return new WebBackForwardList(history, index);
    }

    @Override
    public WebBackForwardList saveState(Bundle outState) {
        ArrayList<String> urls = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        for (WebHistoryItem item : history) {
            urls.add(item.originalUrl);
            titles.add(item.title);
        }
        outState.putStringArrayList("tx_webview_urls", urls);
        outState.putStringArrayList("tx_webview_titles", titles);
        outState.putInt("tx_webview_index", index);
        return copyBackForwardList();
    }

    /** Takes back the list saved by saveState and loads its current entry again. */
    @Override
    public WebBackForwardList restoreState(Bundle inState) {
        ArrayList<String> urls = inState.getStringArrayList("tx_webview_urls");
        ArrayList<String> titles = inState.getStringArrayList("tx_webview_titles");
        if (urls == null || titles == null || urls.isEmpty()) return null;
        history.clear();
        for (int i = 0; i < urls.size(); i++) {
            history.add(new WebHistoryItem(nextId++, urls.get(i), urls.get(i), titles.get(i)));
        }
        index = Math.min(inState.getInt("tx_webview_index", urls.size() - 1), urls.size() - 1);
        load(history.get(index).originalUrl, null, index, false);
        return copyBackForwardList();
    }

    // ---- page calls ----

    /** No script engine: every script evaluates to "null". */
    @Override
    public void evaluateJavascript(String script, android.webkit.ValueCallback<String> resultCallback) {
        super.evaluateJavascript(script, resultCallback);
        if (resultCallback != null) {
            mainHandler.post(() -> resultCallback.onReceiveValue("null"));
        }
    }

    /** Answers with the link ("url") or image ("src") of the last hit test; the page has no titles of links. */
    @Override
    public void requestFocusNodeHref(Message hrefMsg) {
        if (hrefMsg == null) return;
        HitTestResult hit = getHitTestResult();
        if (hit != null && hit.getExtra() != null) {
            int type = hit.getType();
            if (type == HitTestResult.SRC_ANCHOR_TYPE || type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                hrefMsg.getData().putString("url", hit.getExtra());
            } else if (type == HitTestResult.IMAGE_TYPE) {
                hrefMsg.getData().putString("src", hit.getExtra());
            }
        }
        hrefMsg.sendToTarget();
    }

    /** Writes the current page's document to {@code basename}; the callback gets the path, or null. */
    @Override
    public void saveWebArchive(String basename, boolean autoname, android.webkit.ValueCallback<String> callback) {
        String result = null;
        WebHistoryItem item = index >= 0 ? history.get(index) : null;
        if (item != null && item.document != null) {
            // Unlike android.webkit.WebView, which writes a web archive and, with autoname true,
            // takes basename as a folder and picks the file name itself, this writes the fetched
            // bytes as they are to basename and ignores autoname.
            try (FileOutputStream out = new FileOutputStream(basename)) {
                out.write(item.document);
                result = basename;
            } catch (Exception e) {
                result = null;
            }
        }
        if (callback != null) {
            final String path = result;
            mainHandler.post(() -> callback.onReceiveValue(path));
        }
    }

    @Override
    public void setMapTrackballToArrowKeys(boolean setMap) {
    }
}
