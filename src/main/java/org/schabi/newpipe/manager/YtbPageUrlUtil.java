package org.schabi.newpipe.manager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Recognises YouTube video pages and takes their video ids (the app's own helper, not NewPipe). */
public class YtbPageUrlUtil {

    private static final String HOST = "^(https?://)?([a-z]+\\.)?(youtube\\.com|youtu\\.be)(/|$)";
    private static final Pattern HOST_PATTERN = Pattern.compile(HOST, Pattern.CASE_INSENSITIVE);
    private static final Pattern PATH_ID = Pattern.compile(
            HOST + "(?:(?:shorts|embed|v|live)/)?([A-Za-z0-9_-]{11})(?:[?&#/]|$)", Pattern.CASE_INSENSITIVE);

    /** The video's watch page URL when url is a YouTube video page; "" otherwise. */
    public static String isYoutuCanDownUrl(String url) {
        if (url == null || !HOST_PATTERN.matcher(url.trim()).find()) return "";
        String id = UrlParseUtil.urlSplit(url.trim(), "v");
        if (id == null || id.isEmpty()) id = isYoutuIdUrl(url);
        return id == null || id.isEmpty() ? "" : "https://www.youtube.com/watch?v=" + id;
    }

    /** The video id in the path of a YouTube URL (youtu.be/ID, /shorts/ID, /embed/ID, ...); null otherwise. */
    public static String isYoutuIdUrl(String url) {
        if (url == null) return null;
        Matcher m = PATH_ID.matcher(url.trim());
        return m.find() ? m.group(5) : null;
    }
}
