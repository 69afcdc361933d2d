// Stand-in for OkDownload's okhttp connection (com.liulishuo.okdownload.core.connection.DownloadOkHttp3Connection),
// which the app references from this package without an import: com.ok.d's requests made with OkHttp 3.
package com.syrenor.spn.download;

import com.ok.d.c.connection.DownloadConnection;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadOkHttp3Connection implements DownloadConnection, DownloadConnection.Connected {

    private final OkHttpClient client;
    private final Request.Builder requestBuilder;
    private final Map<String, List<String>> requestHeaders = new LinkedHashMap<>();
    private volatile Call call;
    private Response response;

    DownloadOkHttp3Connection(OkHttpClient client, String url) {
        this.client = client;
        this.requestBuilder = new Request.Builder().url(url);
    }

    @Override
    public void addHeader(String name, String value) {
        requestBuilder.addHeader(name, value);
        List<String> values = requestHeaders.get(name);
        if (values == null) {
            values = new ArrayList<>();
            requestHeaders.put(name, values);
        }
        values.add(value);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return requestHeaders;
    }

    @Override
    public Connected execute() throws IOException {
        call = client.newCall(requestBuilder.build());
        response = call.execute();
        return this;
    }

    @Override
    public void release() {
        // This stub only cancels the call and keeps the response, unlike OkDownload, whose release
        // closes the response and clears it.
        Call c = call;
        if (c != null) c.cancel();
    }

    @Override
    public int getResponseCode() {
        return response.code();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        ResponseBody body = response.body();
        if (body == null) throw new IOException("no response body");
        return body.byteStream();
    }

    @Override
    public Map<String, List<String>> getResponseHeaderFields() {
        return response == null ? new LinkedHashMap<String, List<String>>() : response.headers().toMultimap();
    }

    @Override
    public String getResponseHeaderField(String name) {
        return response == null ? null : response.header(name);
    }

    /** Makes connections with one OkHttpClient built from the builder given (a plain client if none). */
    public static class Factory implements DownloadConnection.Factory {
        private OkHttpClient.Builder builder;
        private volatile OkHttpClient client;

        public Factory setBuilder(OkHttpClient.Builder builder) {
            this.builder = builder;
            return this;
        }

        @Override
        public DownloadConnection create(String url) {
            if (client == null) {
                synchronized (this) {
                    if (client == null) {
                        client = builder != null ? builder.build() : new OkHttpClient();
                    }
                }
            }
            return new DownloadOkHttp3Connection(client, url);
        }
    }
}
