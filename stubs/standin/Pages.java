package standin;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import static standin.StandInServer.obj;

/**
 * Stand-in for the outside pages built from the catalogue, in the shapes the sites use:
 * the home feed ("/?pbj=1[&ctoken=]", a JSON array whose "videoRenderer" objects the app walks,
 * with "continuations"/"nextContinuationData" for the next page), watch pages ("/watch?v=", HTML
 * with "var ytInitialPlayerResponse = {...};" whose stream URLs point back at this server, and
 * "var ytInitialData = {...};" with related videos), results pages ("/results?search_query=[&ctoken=]",
 * HTML with ytInitialData, or the feed's JSON array with "&pbj=1", a page at a time), search suggestions
 * ("/complete/search?client=chrome&q=", ["q",[...],[],[],{}]) and the shorts feed
 * ("/api/random", "/api/recent": JSON arrays of ids).
 */
final class Pages {

    static final int FEED_PAGE = 8, SHORTS_PAGE = 10, RESULTS_PAGE = 8;

    static StandInServer.Resp handle(StandInServer.Req req, Api api) {
        String base = api.base;
        switch (req.path) {
            case "/":
                if (req.query.containsKey("pbj")) return feed(base, req.query.get("ctoken"));
                return index(base);
            case "/watch": return watch(base, req.query.get("v"));
            case "/results": {
                String q = req.query.get("search_query");
                if (q != null && !q.trim().isEmpty()) {
                    synchronized (api) {
                        api.searches.add(q.trim().toLowerCase(Locale.ROOT));
                    }
                }
                return results(base, q, req.query.containsKey("pbj"), req.query.get("ctoken"));
            }
            case "/complete/search": {
                List<String> asked;
                synchronized (api) {
                    asked = new ArrayList<>(api.searches);
                }
                return suggest(req.query.get("q"), asked);
            }
            case "/api/random": return shorts(true);
            case "/api/recent": return shorts(false);
            case "/vpn.share": return html("Invite", "<h1>Join me on the VPN</h1><p>Invite code: "
                    + escape(String.valueOf(req.query.get("id"))) + "</p><p>Copy this page's link before you open the app.</p>");
            case "/favicon.ico": {
                StandInServer.Resp r = new StandInServer.Resp();
                r.type = "image/png";
                r.body = Media.png("favicon", 16, 16);
                return r;
            }
            case "/ServiceLogin": return html("Sign in", "<form action=\"/ServiceLogin/submit\" method=\"get\">"
                    + "<input type=\"hidden\" name=\"continue\" value=\"" + escape(String.valueOf(req.query.get("continue")))
                    + "\"><input name=\"email\" type=\"email\"><input name=\"name\"><button type=\"submit\">Sign in</button></form>");
            case "/ServiceLogin/submit": return signIn(req, api);
            case "/signin": return signedIn(req, api);
            default: return null;
        }
    }

    /** The sign-in stand-in: any e-mail signs in; the session cookie SID names it later. */
    private static StandInServer.Resp signIn(StandInServer.Req req, Api api) {
        String email = req.query.get("email");
        if (email == null || !email.contains("@")) return html("Sign in", "<p>Enter an e-mail address.</p>");
        String name = req.query.get("name");
        String sid = api.randomHex(16);
        synchronized (api) {
            api.webSessions.put(sid, new String[]{email, name == null || name.isEmpty() ? email.substring(0, email.indexOf('@')) : name});
        }
        String next = req.query.get("continue");
        StandInServer.Resp r = html("Signed in", "<p>Signed in as " + escape(email) + "</p>");
        r.status = 302;
        r.headers.put("Set-Cookie", "SID=" + sid + "; Path=/");
        // The continue URL's host is kept as a first path segment, so the redirect stays here.
        r.headers.put("Location", next == null || next.isEmpty() || "null".equals(next) ? api.base + "signin"
                : next.replaceFirst("^https?://", java.util.regex.Matcher.quoteReplacement(api.base)));
        return r;
    }

    /** The page after sign-in: the account the SID cookie names, as "var signedInAccount = {...};". */
    private static StandInServer.Resp signedIn(StandInServer.Req req, Api api) {
        String[] account;
        synchronized (api) {
            account = api.webSessions.get(String.valueOf(req.cookies.get("SID")));
        }
        Object data = account == null ? obj("signedIn", false)
                : obj("signedIn", true, "email", account[0], "name", account[1], "photoUrl", api.base + "avatar/" + account[0] + ".png");
        return html("Account", "<script>var signedInAccount = " + StandInServer.GSON.toJson(data) + ";</script>");
    }

    // ------------------------------------------------------------------ renderers

    static Object text(String s) {
        List<Object> runs = new ArrayList<>();
        runs.add(obj("text", s));
        return obj("simpleText", s, "runs", runs);
    }

    static Object thumbs(String url, int w, int h) {
        List<Object> list = new ArrayList<>();
        list.add(obj("url", url, "width", w, "height", h));
        return obj("thumbnails", list);
    }

    static String thumbUrl(String base, String id) {
        return base + "vi/" + id + "/hqdefault.jpg";
    }

    static Object videoRenderer(String base, Catalogue.Video v) {
        String avatar = base + "avatar/" + v.channelId() + ".png";
        List<Object> byline = new ArrayList<>();
        byline.add(obj("text", v.channel, "navigationEndpoint", obj("browseEndpoint", obj("browseId", v.channelId()))));
        Object channel = obj("simpleText", v.channel, "runs", byline);
        List<Object> overlays = new ArrayList<>();
        overlays.add(obj("thumbnailOverlayTimeStatusRenderer", obj("text", text(Catalogue.length(v.seconds)), "style", "DEFAULT")));
        return obj("videoId", v.id,
                "thumbnail", thumbs(thumbUrl(base, v.id), 480, 360),
                "title", text(v.title),
                "descriptionSnippet", text(v.description),
                "longBylineText", channel,
                "publishedTimeText", text(Catalogue.age(v.daysAgo)),
                "lengthText", text(Catalogue.length(v.seconds)),
                "viewCountText", text(Catalogue.fullCount(v.views)),
                "ownerText", channel,
                "shortBylineText", channel,
                "shortViewCountText", text(Catalogue.shortCount(v.views)),
                "channelThumbnail", thumbs(avatar, 68, 68),
                "channelThumbnailSupportedRenderers", obj("channelThumbnailWithLinkRenderer", obj("thumbnail", thumbs(avatar, 68, 68))),
                "trackingParams", "st-" + v.id,
                "thumbnailOverlays", overlays,
                "navigationEndpoint", obj("watchEndpoint", obj("videoId", v.id)));
    }

    /** The richGrid contents for videos [from, from+count) and the continuation to the rest. */
    private static Object gridContents(String base, List<Catalogue.Video> videos, int from, int count, String cont) {
        List<Object> contents = new ArrayList<>();
        for (int i = from; i < Math.min(videos.size(), from + count); i++) {
            contents.add(obj("richItemRenderer", obj("content", obj("videoRenderer", videoRenderer(base, videos.get(i))))));
        }
        List<Object> continuations = new ArrayList<>();
        if (from + count < videos.size()) {
            continuations.add(obj("nextContinuationData", obj("continuation", cont + (from + count), "clickTrackingParams", "st")));
        }
        return obj("contents", contents, "continuations", continuations);
    }

    // ------------------------------------------------------------------ pages

    /** ctoken "p<N>" asks for the feed from the N-th video on. */
    static StandInServer.Resp feed(String base, String ctoken) {
        int from = 0;
        if (ctoken != null && ctoken.startsWith("p")) {
            try {
                from = Integer.parseInt(ctoken.substring(1));
            } catch (NumberFormatException ignored) {
            }
        }
        Object grid = gridContents(base, Catalogue.VIDEOS, from, FEED_PAGE, "p");
        Object response = from == 0
                ? obj("contents", obj("singleColumnBrowseResultsRenderer", obj("tabs", Collections.singletonList(
                        obj("tabRenderer", obj("selected", true, "content", obj("richGridRenderer", grid)))))))
                : obj("continuationContents", obj("richGridContinuation", grid));
        List<Object> page = new ArrayList<>();
        page.add(obj("page", "browse", "url", "/", "response", response));
        return StandInServer.Resp.json(200, page);
    }

    /** RESULTS_PAGE matches a page; ctoken "p<N>" asks for the matches from the N-th on, and "continuations" leads to the rest. */
    static StandInServer.Resp results(String base, String query, boolean pbj, String ctoken) {
        String q = query == null ? "" : query;
        List<Catalogue.Video> found = Catalogue.search(q);
        int from = ctoken != null && ctoken.matches("p\\d+") ? Integer.parseInt(ctoken.substring(1)) : 0;
        List<Object> items = new ArrayList<>();
        for (int i = from; i < Math.min(found.size(), from + RESULTS_PAGE); i++) items.add(obj("videoRenderer", videoRenderer(base, found.get(i))));
        List<Object> continuations = new ArrayList<>();
        if (from + RESULTS_PAGE < found.size()) {
            continuations.add(obj("nextContinuationData", obj("continuation", "p" + (from + RESULTS_PAGE), "clickTrackingParams", "st")));
        }
        Object data = obj("estimatedResults", String.valueOf(found.size()),
                "contents", obj("sectionListRenderer", obj("contents", Collections.singletonList(
                        obj("itemSectionRenderer", obj("contents", items))), "continuations", continuations)));
        if (pbj) {
            List<Object> page = new ArrayList<>();
            page.add(obj("page", "search", "url", "/results?search_query=" + q, "response", data));
            return StandInServer.Resp.json(200, page);
        }
        return html(q + " - YouTube", "<script>var ytInitialData = " + StandInServer.GSON.toJson(data) + ";</script>");
    }

    static StandInServer.Resp watch(String base, String id) {
        Catalogue.Video v = id == null ? null : Catalogue.video(id);
        if (v == null) {
            Object player = obj("playabilityStatus", obj("status", "ERROR", "reason", "Video unavailable"));
            return html("YouTube", "<script>var ytInitialPlayerResponse = " + StandInServer.GSON.toJson(player) + ";</script>");
        }
        long ms = v.seconds * 1000L;
        List<Object> formats = new ArrayList<>();
        formats.add(format(base, v, 18, "video/mp4; codecs=\"avc1.42001E, mp4a.40.2\"", 360, "medium", true));
        List<Object> adaptive = new ArrayList<>();
        adaptive.add(format(base, v, 137, "video/mp4; codecs=\"avc1.640028\"", 1080, "hd1080", false));
        adaptive.add(format(base, v, 136, "video/mp4; codecs=\"avc1.4d401f\"", 720, "hd720", false));
        adaptive.add(format(base, v, 135, "video/mp4; codecs=\"avc1.4d401e\"", 480, "large", false));
        adaptive.add(format(base, v, 140, "audio/mp4; codecs=\"mp4a.40.2\"", 0, "tiny", true));
        List<Object> captions = new ArrayList<>();
        captions.add(obj("baseUrl", base + "api/timedtext?v=" + v.id + "&lang=en", "name", text("English"), "languageCode", "en", "kind", ""));
        List<Object> keywords = new ArrayList<>();
        for (String w : v.title.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")) if (w.length() > 3) keywords.add(w);
        Object player = obj(
                "playabilityStatus", obj("status", "OK", "playableInEmbed", true),
                "streamingData", obj("expiresInSeconds", "21540", "formats", formats, "adaptiveFormats", adaptive,
                        "hlsManifestUrl", base + "hls/" + v.id + "/master.m3u8"),
                "captions", obj("playerCaptionsTracklistRenderer", obj("captionTracks", captions)),
                "videoDetails", obj("videoId", v.id, "title", v.title, "lengthSeconds", String.valueOf(v.seconds),
                        "keywords", keywords, "channelId", v.channelId(), "shortDescription", v.description,
                        "thumbnail", thumbs(thumbUrl(base, v.id), 480, 360), "viewCount", String.valueOf(v.views),
                        "author", v.channel, "isLiveContent", false, "isPrivate", false),
                "microformat", obj("playerMicroformatRenderer", obj("title", text(v.title), "description", text(v.description),
                        "lengthSeconds", String.valueOf(v.seconds), "ownerChannelName", v.channel,
                        "thumbnail", thumbs(thumbUrl(base, v.id), 480, 360), "approxDurationMs", String.valueOf(ms))));
        List<Object> related = new ArrayList<>();
        int at = Catalogue.VIDEOS.indexOf(v);
        for (int i = 1; i <= 5; i++) {
            related.add(obj("compactVideoRenderer", videoRenderer(base, Catalogue.VIDEOS.get((at + i) % Catalogue.VIDEOS.size()))));
        }
        Object data = obj("contents", obj("twoColumnWatchNextResults", obj("secondaryResults",
                obj("secondaryResults", obj("results", related)))));
        return html(v.title + " - YouTube",
                "<script>var ytInitialPlayerResponse = " + StandInServer.GSON.toJson(player) + ";</script>"
                        + "<script>var ytInitialData = " + StandInServer.GSON.toJson(data) + ";</script>");
    }

    private static Object format(String base, Catalogue.Video v, int itag, String mime, int height, String quality, boolean audio) {
        long length = Media.size(itag, v.seconds);
        java.util.Map<String, Object> f = obj("itag", itag, "url", base + "videoplayback?v=" + v.id + "&itag=" + itag,
                "mimeType", mime, "bitrate", Media.bytesPerSecond(itag) * 8, "contentLength", String.valueOf(length),
                "approxDurationMs", String.valueOf(v.seconds * 1000L), "quality", quality);
        if (height > 0) {
            f.put("width", height * 16 / 9);
            f.put("height", height);
            f.put("qualityLabel", height + "p");
            f.put("fps", 30);
        }
        if (audio) {
            f.put("audioQuality", "AUDIO_QUALITY_MEDIUM");
            f.put("audioSampleRate", "44100");
            f.put("audioChannels", 2);
        }
        return f;
    }

    /**
     * Suggestions: the query first, then distinct earlier searches, catalogue titles, channels and
     * title words that start with it or hold it; commas are left out, and non-ASCII is written as
     * \\uXXXX.
     */
    static StandInServer.Resp suggest(String q, List<String> asked) {
        String query = q == null ? "" : q;
        String lq = query.toLowerCase(Locale.ROOT).trim();
        Set<String> out = new TreeSet<>();
        if (!lq.isEmpty()) {
            for (String s : asked) if (s.startsWith(lq) && !s.contains(",")) out.add(s);
            for (Catalogue.Video v : Catalogue.VIDEOS) {
                for (String s : new String[]{v.title, v.channel}) {
                    String ls = s.toLowerCase(Locale.ROOT).replace(",", "").replace(":", "");
                    if (ls.startsWith(lq) || ls.contains(" " + lq)) out.add(ls);
                    for (String w : ls.split("\\s+")) if (w.startsWith(lq) && w.length() > lq.length()) out.add(w);
                }
            }
        }
        List<String> list = new ArrayList<>(out);
        list.sort((a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));
        if (list.size() > 8) list = list.subList(0, 8);
        List<Object> body = new ArrayList<>();
        body.add(query);
        body.add(list);
        body.add(new ArrayList<>());
        body.add(new ArrayList<>());
        body.add(obj("google:suggesttype", Collections.nCopies(list.size(), "QUERY")));
        StringBuilder sb = new StringBuilder();
        for (char c : StandInServer.GSON.toJson(body).toCharArray()) {
            if (c < 128) sb.append(c);
            else sb.append(String.format("\\u%04x", (int) c));
        }
        return StandInServer.Resp.text(200, "text/javascript; charset=utf-8", sb.toString());
    }

    /** random: a shuffled pick; recent: the newest first. */
    static StandInServer.Resp shorts(boolean random) {
        List<Catalogue.Short> list = new ArrayList<>(Catalogue.SHORTS);
        if (random) Collections.shuffle(list, new Random());
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < Math.min(SHORTS_PAGE, list.size()); i++) ids.add(list.get(i).id);
        return StandInServer.Resp.json(200, ids);
    }

    /** A page of links to what can be downloaded here (for the browser's download jobs). */
    static StandInServer.Resp index(String base) {
        StringBuilder sb = new StringBuilder("<h1>Stand-in server</h1><ul>");
        for (Catalogue.Video v : Catalogue.VIDEOS) {
            sb.append("<li><a href=\"").append(base).append("watch?v=").append(v.id).append("\">").append(escape(v.title))
                    .append("</a> <a href=\"").append(base).append("videoplayback?v=").append(v.id).append("&amp;itag=18\">mp4</a> <a href=\"")
                    .append(base).append("hls/").append(v.id).append("/master.m3u8\">m3u8</a></li>");
        }
        sb.append("<li><a href=\"").append(base).append("file/sample.pdf?size=20000\">sample.pdf</a></li></ul>");
        return html("Stand-in server", sb.toString());
    }

    static StandInServer.Resp html(String title, String body) {
        return StandInServer.Resp.text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + escape(title) + "</title></head><body>" + body + "</body></html>");
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private Pages() {
    }
}
