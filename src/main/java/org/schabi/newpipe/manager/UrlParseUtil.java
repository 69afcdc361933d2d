package org.schabi.newpipe.manager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/** The app's own URL helper (not NewPipe). */
public class UrlParseUtil {

    /**
     * The decoded value of parameter key in a URL's query (or in a bare "a=1&b=2" string); null
     * when it is not there.
     */
    public static String urlSplit(String url, String key) {
        if (url == null || key == null) return null;
        String query = url;
        int q = url.indexOf('?');
        if (q >= 0) query = url.substring(q + 1);
        int hash = query.indexOf('#');
        if (hash >= 0) query = query.substring(0, hash);
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                try {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    return pair.substring(eq + 1);
                }
            }
        }
        return null;
    }
}
