package com.syrenor.spn;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * URL rules of the browser: what typed text counts as an address, how an address is completed,
 * and the small URL tests of the tabs, menus and lists.
 */
public final class UrlUtils {
    private UrlUtils() {
    }

    /** A URL the browser loads itself: http(s)/file/ftp with "//", inline/data/about/javascript, or user:pass@. */
    public static final Pattern ACCEPTED_URI_SCHEMA = Pattern.compile(
            "(?i)((?:http|https|file|ftp)://|(?:inline|data|about|javascript):|(?:.*:.*@))(.*)");

    /** Scheme followed by "//" (as typed), e.g. "HTTP://x". */
    private static final Pattern SCHEME_SLASHES = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*)://(.*)$", Pattern.DOTALL);

    /** host[:port][/...] where the host is a dotted name with a letter top level, an IPv4 address or localhost. */
    private static final Pattern HOST_ADDRESS = Pattern.compile(
            "^(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,}(?::\\d{1,5})?(?:[/?#].*)?$"
                    + "|^(?:\\d{1,3}\\.){3}\\d{1,3}(?::\\d{1,5})?(?:[/?#].*)?$"
                    + "|^localhost(?::\\d{1,5})?(?:[/?#].*)?$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Whether typed text is an address rather than words to search: no spaces, and either a URL the
     * browser loads (ACCEPTED_URI_SCHEMA) or a host name / IPv4 address / localhost with an optional
     * port and path.
     */
    public static boolean isNetUrl(String text) {
        if (text == null) return false;
        String url = text.trim();
        if (url.isEmpty() || url.contains(" ")) return false;
        if (ACCEPTED_URI_SCHEMA.matcher(url).matches()) return true;
        return HOST_ADDRESS.matcher(url).matches();
    }

    /**
     * Completes a typed address: the scheme is lower-cased, an address without one gets "http://".
     * "about:", "javascript:", "data:" and "file:" URLs stay as they are.
     */
    public static String fixUrlIfNeeded(String text) {
        if (text == null) return "";
        String url = text.trim();
        java.util.regex.Matcher m = SCHEME_SLASHES.matcher(url);
        if (m.matches()) {
            return m.group(1).toLowerCase(Locale.ROOT) + "://" + m.group(2);
        }
        String lower = url.toLowerCase(Locale.ROOT);
        if (lower.startsWith("about:") || lower.startsWith("javascript:") || lower.startsWith("data:")
                || lower.startsWith("file:") || lower.startsWith("content:")) {
            return url;
        }
        if (url.startsWith("//")) return "http:" + url;
        return "http://" + url;
    }

    /** The host of a URL, or null when it has none. */
    public static String getUrlHost(String url) {
        if (url == null) return null;
        try {
            return Uri.parse(url).getHost();
        } catch (Exception e) {
            return null;
        }
    }

    /** The host of a URL for display; the URL itself when it has no host. */
    public static String getHost(String url) {
        String host = getUrlHost(url);
        return TextUtils.isEmpty(host) ? url : host;
    }

    public static boolean isHttpOrHttps(String url) {
        if (url == null) return false;
        String lower = url.trim().toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** The page the browser shows when a load fails (asset error_vpn_page.dat). */
    public static boolean isVPNErrorUrl(String url) {
        return url != null && url.contains("android_asset/error_vpn_page.dat");
    }

    /** A link that leads nowhere: "#" or a javascript: URL. */
    public static boolean isVoidLink(String url) {
        if (url == null) return false;
        String u = url.trim();
        return u.equals("#") || u.toLowerCase(Locale.ROOT).startsWith("javascript:");
    }

    public static boolean isAboutUrl(String url) {
        return url != null && url.toLowerCase(Locale.ROOT).startsWith("about:");
    }

    public static boolean isFileUrl(String url) {
        return url != null && url.toLowerCase(Locale.ROOT).startsWith("file://");
    }

    public static boolean isJavaScriptUrl(String url) {
        return url != null && url.toLowerCase(Locale.ROOT).startsWith("javascript:");
    }

    public static boolean isFtpUrl(String url) {
        return url != null && url.toLowerCase(Locale.ROOT).startsWith("ftp://");
    }

    public static boolean isValidUrl(String url) {
        return URLUtil.isValidUrl(url);
    }

    /** scheme://host/favicon.ico of a page URL; null when the URL has no host. */
    public static String getHostDefaultIconUrl(String url) {
        if (url == null) return null;
        Uri uri = Uri.parse(url);
        if (TextUtils.isEmpty(uri.getHost())) return null;
        String scheme = TextUtils.isEmpty(uri.getScheme()) ? "http" : uri.getScheme();
        return scheme + "://" + uri.getHost() + "/favicon.ico";
    }

    public static String removeHttpOrHttps(String url) {
        if (url == null) return null;
        String lower = url.toLowerCase(Locale.ROOT);
        if (lower.startsWith("http://")) return url.substring(7);
        if (lower.startsWith("https://")) return url.substring(8);
        return url;
    }

    /** A URL for display: without http(s):// and without a trailing "/". */
    public static String stripUrl(String url) {
        if (url == null) return null;
        String s = removeHttpOrHttps(url);
        if (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /** The file extension a download URL names; "mp4" when it names none (downloads from this path are web videos). */
    public static String guessDownloadFileType(String url) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        return TextUtils.isEmpty(ext) ? "mp4" : ext;
    }
}
