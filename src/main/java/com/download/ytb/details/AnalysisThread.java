/*
 * Fetches a video's watch page on a background thread and pulls the embedded player-response and
 * initial-data JSON out of the HTML. It turns that JSON into a PreparePlayParameter holding stream
 * lists, subtitles, details and related videos. run drives the flow: fetch, check for HTTP 429 and
 * playability, parse, then hand the outcome to a PlayAnalysisHelper through deliver, which posts
 * it on the helper's AbandonHandler. The helper and handler are held only weakly, and clear() or a
 * false toPlay stops further callbacks. jsonAfter, text, thumb and stream are stateless helpers
 * used by parse.
 */
package com.download.ytb.details;

import com.common.unit.ALog;
import com.common.unit.AbandonHandler;

import com.common.unit.VideoResolution;
import com.download.ytb.ytbdataunit.VideoDetails;
import com.download.ytb.ytbdataunit.YtbOutData;
import com.syravel.down.webdata.bean.VideoOrAudioStream;
import com.syravel.down.webdata.bean.WebDownInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import us.zaltemex.common.utils.MMKVUtils;

public class AnalysisThread extends Thread{
    /**
     * When false, deliver drops every callback, errors included; run still stores the parsed
     * result, so getPreparePlayParameter can be read afterwards.
     */
    public boolean toPlay = true;
    /**
     * Weak references, so a pending analysis does not keep a dismissed dialog or its handler
     * alive; once either is collected or cleared, results are discarded.
     */
    private final WeakReference<AbandonHandler> hMHandler_Weak;
    private final WeakReference<PlayAnalysisHelper> hVideoDetailsActiv_Weak;
    private String hVideoPlayPage;
    private PlayAnalysisHelper.PreparePlayParameter mPreparePlayParameter;

    public AnalysisThread(ThreadGroup group, Runnable target, String name, long stackSize, PlayAnalysisHelper hVideoDetailsActiv,
                          AbandonHandler hMHandler,String hVideoPlayPage) {
        super(group, target, name, stackSize);
        android.os.Process.setThreadPriority(-8);
        setPriority(MAX_PRIORITY);
        hMHandler_Weak = new WeakReference<>(hMHandler);
        hVideoDetailsActiv_Weak = new WeakReference<>(hVideoDetailsActiv);
        this.hVideoPlayPage = hVideoPlayPage;
        ALog.i("200713p-AnalysisThread-init-hVideoDetailsActiv->"+hVideoDetailsActiv+"-hMHandler->"+hMHandler);
    }
    public AnalysisThread(PlayAnalysisHelper hVideoDetailsActiv,
                          AbandonHandler hMHandler,String hVideoPlayPage) {
        // The thread name carries the creation time in milliseconds; no group or target is passed,
        // so run does the work itself, and a stackSize of 0 leaves the stack size to the platform.
        this(null, null, "AnalysisThread-"+System
                .currentTimeMillis(), 0,hVideoDetailsActiv,hMHandler,hVideoPlayPage);
    }

    /**
     * 清空资源
     */
    public void clear(){
        ALog.i("200713p-AnalysisThread-clear");
        // Clearing the references makes deliver's get() return null, so a result still in flight
        // is dropped, whether it has not been posted yet or is already queued on the handler.
        if(hMHandler_Weak!=null)hMHandler_Weak.clear();
        if(hVideoDetailsActiv_Weak!=null)hVideoDetailsActiv_Weak.clear();
    }

    public PlayAnalysisHelper.PreparePlayParameter getPreparePlayParameter() {
        return mPreparePlayParameter;
    }

    @Override
    public void run() {
        // Thread.run only runs a target Runnable, and the short constructor supplies none, so in
        // that case this does nothing.
        super.run();
        try {
            // The page's https:// host is reached through the outside-server setting (default
            // "https://", so the URL stays as it is).
            String pageUrl = hVideoPlayPage.replaceFirst("^https://", MMKVUtils.getString("v2mate_debug_outside_key", "https://"));
            Response response = new OkHttpClient().newCall(new Request.Builder().url(pageUrl).build()).execute();
            // A missing body becomes an empty string, which makes jsonAfter return "{}" and ends
            // in the "no player response" error below.
            String html = response.body() == null ? "" : response.body().string();
            // HTTP 429 (too many requests) is reported as a reCAPTCHA block through dealReCaptcha
            // rather than as a player error, and parsing is skipped.
            if (response.code() == 429) {
                final Exception captcha = new IOException("reCAPTCHA " + response.code());
                deliver(helper -> helper.dealReCaptcha(captcha));
                return;
            }
            JSONObject player = new JSONObject(jsonAfter(html, "var ytInitialPlayerResponse = "));
            JSONObject status = player.optJSONObject("playabilityStatus");
            // Any status other than "OK" ends here with the reason text the page gives, or with
            // "no player response" when the page has no status object.
            if (status == null || !"OK".equals(status.optString("status"))) {
                final String reason = status == null ? "no player response" : status.optString("reason");
                deliver(helper -> helper.onPlayerError(null, -1, reason));
                return;
            }
            mPreparePlayParameter = parse(player, html);
            ALog.i("200713p-AnalysisThread-run-url->" + mPreparePlayParameter.url);
            if (toPlay) {
                final PlayAnalysisHelper.PreparePlayParameter parameter = mPreparePlayParameter;
                deliver(helper -> helper.preparePlay(parameter, false));
            }
        } catch (final Exception e) {
            ALog.i("200713p-AnalysisThread-run-Exception->" + e);
            deliver(helper -> helper.onPlayerError(null, -1, e.toString()));
        }
    }

    private interface Delivery {
        void to(PlayAnalysisHelper helper);
    }

    /** Hands a result to the helper on its handler's thread, unless this thread was cleared. */
    private void deliver(final Delivery delivery) {
        if (!toPlay) return;
        final AbandonHandler handler = hMHandler_Weak.get();
        final PlayAnalysisHelper helper = hVideoDetailsActiv_Weak.get();
        // Drops the result if the handler or helper is gone or this Thread object is flagged
        // interrupted; the helper check is repeated on the handler's thread because clear() may
        // run between posting and execution.
        if (handler == null || helper == null || isInterrupted()) return;
        handler.post(() -> {
            if (hVideoDetailsActiv_Weak.get() != null) delivery.to(helper);
        });
    }

    /** The JSON object that starts right after marker in the page (strings and nesting respected). */
    static String jsonAfter(String html, String marker) {
        // Example: with marker "var ytInitialData = " and text var ytInitialData =
        // {"a":{"b":"}"}}; the scan starts at the first '{' and depth goes 1, then 2. The '}'
        // inside the string is skipped, then depth drops to 1 and to 0 at the last brace,
        // returning {"a":{"b":"}"}}. A missing marker or an object that never closes gives "{}".
        int start = html.indexOf(marker);
        if (start < 0) return "{}";
        start = html.indexOf('{', start + marker.length());
        int depth = 0;
        boolean inString = false;
        for (int i = start; i < html.length(); i++) {
            char c = html.charAt(i);
            if (inString) {
                // A backslash inside a string skips the next character, so an escaped quote does
                // not end the string.
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return html.substring(start, i + 1);
            }
        }
        return "{}";
    }

    /**
     * Reads a text node in either of its two shapes: a plain "simpleText", or a "runs" array whose
     * pieces are joined, so [{"text":"Ab"},{"text":"cd"}] gives "Abcd"; null or neither shape
     * gives "".
     */
    private static String text(JSONObject o) {
        if (o == null) return "";
        if (o.has("simpleText")) return o.optString("simpleText");
        JSONArray runs = o.optJSONArray("runs");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; runs != null && i < runs.length(); i++) sb.append(runs.optJSONObject(i).optString("text"));
        return sb.toString();
    }

    /**
     * Picks a thumbnail URL by position, clamped to the last entry: with three thumbnails, index 9
     * returns the third; a missing or empty list gives "".
     */
    private static String thumb(JSONObject o, int index) {
        JSONArray list = o == null ? null : o.optJSONArray("thumbnails");
        if (list == null || list.length() == 0) return "";
        return list.optJSONObject(Math.min(index, list.length() - 1)).optString("url");
    }

    /**
     * Streams, resolutions, subtitles, the video's details, related videos and what the download
     * dialog shows, from the watch page's player response and initial data.
     */
    private PlayAnalysisHelper.PreparePlayParameter parse(JSONObject player, String html) throws Exception {
        PlayAnalysisHelper.PreparePlayParameter p = new PlayAnalysisHelper.PreparePlayParameter();
        p.hAnalysisThread = this;
        JSONObject details = player.optJSONObject("videoDetails");
        JSONObject streaming = player.optJSONObject("streamingData");
        WebDownInfo info = new WebDownInfo();
        info.id = details.optString("videoId");
        info.title = details.optString("title");
        info.desc = details.optString("shortDescription");
        info.coverUrl = thumb(details.optJSONObject("thumbnail"), 9);
        info.webUrl = hVideoPlayPage;
        // lengthSeconds arrives as a string; a missing value counts as 0 and a non-numeric one
        // throws into run's error path. Seconds become milliseconds, so 212 becomes 212000 for the
        // duration text.
        long seconds = Long.parseLong(details.optString("lengthSeconds", "0"));
        info.durationStr = WebDownInfo.getTimeDuration(seconds * 1000);
        info.videos = new ArrayList<>();
        info.audios = new ArrayList<>();
        info.videoOnlyStreams = new ArrayList<>();
        p.hVideoResolutionList = new ArrayList<>();
        p.hAudioResolutionList = new ArrayList<>();
        JSONArray formats = streaming.optJSONArray("formats");
        for (int i = 0; formats != null && i < formats.length(); i++) {
            JSONObject f = formats.getJSONObject(i);
            // The first progressive format that has a url becomes the default playback URL;
            // formats without one still join the list with an empty url.
            if (p.url == null) p.url = f.optString("url", null);
            info.videos.add(stream(f, true, info.durationStr));
        }
        JSONArray adaptive = streaming.optJSONArray("adaptiveFormats");
        for (int i = 0; adaptive != null && i < adaptive.length(); i++) {
            JSONObject f = adaptive.getJSONObject(i);
            // Adaptive formats are split by MIME type: "audio/..." entries feed both audio lists,
            // and every other entry becomes a video-only stream with its quality label.
            if (f.optString("mimeType").startsWith("audio/")) {
                p.hAudioResolutionList.add(f.optString("url"));
                info.audios.add(stream(f, false, info.durationStr));
            } else {
                VideoResolution r = new VideoResolution();
                r.resolution = f.optString("qualityLabel");
                r.url = f.optString("url");
                p.hVideoResolutionList.add(r);
                info.videoOnlyStreams.add(stream(f, true, info.durationStr));
            }
        }
        // With no progressive url, the HLS manifest is used; if that is missing too, url stays
        // null.
        if (p.url == null) p.url = streaming.optString("hlsManifestUrl", null);
        p.curSubtitlesDataList = new ArrayList<>();
        JSONObject captions = player.optJSONObject("captions");
        JSONArray tracks = captions == null ? null
                : captions.getJSONObject("playerCaptionsTracklistRenderer").optJSONArray("captionTracks");
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject t = tracks.getJSONObject(i);
            VideoResolution s = new VideoResolution();
            s.resolution = text(t.optJSONObject("name"));
            // fmt=ttml asks for the track in TTML form; the track's display name stands in the
            // resolution field.
            s.url = t.optString("baseUrl") + "&fmt=ttml";
            p.curSubtitlesDataList.add(s);
        }
        p.hVideoDetails = new VideoDetails();
        p.hVideoDetails.videoId = info.id;
        p.hVideoDetails.title = info.title;
        // The single cover URL (the tenth thumbnail, or the last one if there are fewer) fills all
        // three sizes.
        p.hVideoDetails.url_high = p.hVideoDetails.url_medium = p.hVideoDetails.url_default = info.coverUrl;
        p.hYtbOutData = new YtbOutData();
        p.hYtbOutData.mVideoDetailsList = new ArrayList<>();
        JSONObject data = new JSONObject(jsonAfter(html, "var ytInitialData = "));
        // Related videos sit under contents, twoColumnWatchNextResults and the nested
        // secondaryResults; a page without twoColumnWatchNextResults gives an empty list, but one
        // lacking the inner secondaryResults throws.
        JSONObject secondary = data.optJSONObject("contents") == null ? null
                : data.getJSONObject("contents").optJSONObject("twoColumnWatchNextResults");
        JSONArray related = secondary == null ? null
                : secondary.getJSONObject("secondaryResults").getJSONObject("secondaryResults").optJSONArray("results");
        for (int i = 0; related != null && i < related.length(); i++) {
            JSONObject r = related.getJSONObject(i).optJSONObject("compactVideoRenderer");
            if (r == null) continue;
            VideoDetails v = new VideoDetails();
            v.videoId = r.optString("videoId");
            v.title = text(r.optJSONObject("title"));
            // Indexes 0, 1 and 2 map to default, medium and high, each clamped to the list's last
            // entry.
            v.url_default = thumb(r.optJSONObject("thumbnail"), 0);
            v.url_medium = thumb(r.optJSONObject("thumbnail"), 1);
            v.url_high = thumb(r.optJSONObject("thumbnail"), 2);
            p.hYtbOutData.mVideoDetailsList.add(v);
        }
        p.hWebDownInfo = info;
        return p;
    }

    private static VideoOrAudioStream stream(JSONObject f, boolean video, String durationStr) {
        VideoOrAudioStream s = new VideoOrAudioStream();
        s.isVideo = video;
        s.url = f.optString("url");
        // Video rows take qualityLabel as their resolution and audio rows take audioQuality; the
        // itag becomes the name below.
        s.resolution = video ? f.optString("qualityLabel") : f.optString("audioQuality");
        s.total = Long.parseLong(f.optString("contentLength", "0"));
        String mime = f.optString("mimeType");
        // The format is the MIME subtype without parameters, so "video/mp4; codecs=\"avc1\"" gives
        // "mp4"; a MIME type without '/' is used whole.
        s.format = mime.contains("/") ? mime.substring(mime.indexOf('/') + 1).split(";")[0] : mime;
        s.name = f.optString("itag");
        s.durationStr = durationStr;
        return s;
    }
}
