package com.syrenor.base.util;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtils {

    private static final Pattern EXT_FILENAME = Pattern.compile(
            "filename\\*\\s*=\\s*[^']*'[^']*'([^;\\s]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern QUOTED_FILENAME = Pattern.compile(
            "filename\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern PLAIN_FILENAME = Pattern.compile(
            "filename\\s*=\\s*([^;\"\\s]+)", Pattern.CASE_INSENSITIVE);

    /**
     * A file name for a download: the filename of the Content-Disposition header (filename*= first,
     * then filename=, quoted or not), else the last segment of the URL's path, else "downloadfile".
     * A name without an extension gets one from the MIME type ("html" for text/html, "txt" for other
     * text, "bin" when unknown).
     */
    public static String guessFileName(String url, String contentDisposition, String mimeType) {
        String name = null;
        if (contentDisposition != null) {
            name = fromContentDisposition(contentDisposition);
        }
        if (isEmpty(name) && url != null) {
            String path = Uri.parse(url).getPath();
            if (path != null) {
                name = path.substring(path.lastIndexOf('/') + 1);
            }
        }
        if (isEmpty(name)) {
            name = "downloadfile";
        }
        if (name.indexOf('.') < 0) {
            String ext = mimeType == null ? null
                    : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType.toLowerCase(Locale.ROOT));
            if (ext == null) {
                if (mimeType != null && mimeType.toLowerCase(Locale.ROOT).startsWith("text/")) {
                    ext = mimeType.equalsIgnoreCase("text/html") ? "html" : "txt";
                } else {
                    ext = "bin";
                }
            }
            name = name + "." + ext;
        }
        return name;
    }

    private static String fromContentDisposition(String contentDisposition) {
        Matcher m = EXT_FILENAME.matcher(contentDisposition);
        String name = null;
        if (m.find()) {
            name = Uri.decode(m.group(1));
        } else if ((m = QUOTED_FILENAME.matcher(contentDisposition)).find()) {
            name = m.group(1);
        } else if ((m = PLAIN_FILENAME.matcher(contentDisposition)).find()) {
            name = m.group(1);
        }
        if (name == null) {
            return null;
        }
        return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
