package com.web.commom;

import com.common.unit.thread.LibTaskController;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Probes a URL on a background thread with a HEAD request and reports the length of what it
 * points to. Callbacks run on that background thread.
 * A status outside 2xx or a malformed URL gives onHttpError("url_error"); another I/O failure
 * gives onHttpError with its message (worth another try); a redirect left unfollowed (e.g. to
 * another protocol) gives onHttpRedirect with its target.
 */
public class AsyncHttpURLConnection {

    public static final String URL_ERROR = "url_error";
    private static final int TIMEOUT_MS = 8000;

    public interface AsyncHttpEvents {
        void onHttpError(String errorMessage);

        void onHttpComplete(long response);

        void onHttpRedirect(String redirectUrl);
    }

    private final String url;
    private final AsyncHttpEvents events;

    public AsyncHttpURLConnection(String url, AsyncHttpEvents events) {
        this.url = url;
        this.events = events;
    }

    public void send() {
        LibTaskController.run(new Runnable() {
            @Override
            public void run() {
                sendHttpMessage();
            }
        });
    }

    private void sendHttpMessage() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400 && connection.getHeaderField("Location") != null) {
                events.onHttpRedirect(connection.getHeaderField("Location"));
            } else if (code >= 200 && code < 300) {
                events.onHttpComplete(connection.getContentLengthLong());
            } else {
                events.onHttpError(URL_ERROR);
            }
        } catch (MalformedURLException | IllegalArgumentException e) {
            events.onHttpError(URL_ERROR);
        } catch (IOException e) {
            events.onHttpError("HTTP " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
