// Stand-in for OkDownload's DownloadConnection, relocated to com.ok.d: one HTTP request of a task.
package com.ok.d.c.connection;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface DownloadConnection {

    void addHeader(String name, String value);

    Map<String, List<String>> getRequestProperties();

    Connected execute() throws IOException;

    /** Ends the request; a blocked read on its stream fails. */
    void release();

    interface Connected {
        int getResponseCode() throws IOException;

        InputStream getInputStream() throws IOException;

        Map<String, List<String>> getResponseHeaderFields();

        String getResponseHeaderField(String name);
    }

    interface Factory {
        DownloadConnection create(String url) throws IOException;
    }
}
