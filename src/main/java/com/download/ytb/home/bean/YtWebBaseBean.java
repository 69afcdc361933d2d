/*
 * Turns a parsed page JSON into continuation tokens and, through parseContents, into items. The
 * caller starts the recursive walk at analysisIterationt_o or analysisIterationt_a, which sends
 * matched objects to parseContents or parseContinuation and descends into everything else. In this
 * class parseContents is empty and key_richGridRenderer is never set, so a walk here only fills
 * nextContinuationData. Most field helpers assign "" for an absent field instead of leaving null,
 * and ItemBean compares items by their three ids only.
 */
package com.download.ytb.home.bean;

import com.download.ytb.details.preAnalysis.ContainPreparePlayParameter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

/**
 * Base of the YouTube web-page beans. The walk goes depth first through every object and array of
 * the page; an object under key_richGridRenderer is handed to parseContents, an object holding
 * "continuations" to parseContinuation. The parse helpers copy one renderer field into an item;
 * a text field is either {"simpleText": "..."} or {"runs": [{"text": "..."}, ...]}.
 */
public class YtWebBaseBean {

    /**
     * Starts empty, and no method of this class adds to it.
     */
    public ArrayList<ItemBean> dataList = new ArrayList<>();
    /**
     * Null until a walk meets a continuations array holding a nextContinuationData entry, and each
     * later one overwrites it. An entry without a continuation string sets it to "", because
     * optString falls back to empty.
     */
    public String nextContinuationData;
    /**
     * While it is null no key matches, since key.equals(null) is false, so no object reaches
     * parseContents and the walk descends into every key.
     */
    protected String key_richGridRenderer;

    /**
     * Visits elements in index order and follows only objects and arrays, so strings, numbers and
     * JSON nulls end the branch; the recursion is as deep as the JSON nesting.
     */
    protected void analysisIterationt_a(JSONArray array) {
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            if (value instanceof JSONObject) {
                this.analysisIterationt_o((JSONObject) value);
            } else if (value instanceof JSONArray) {
                this.analysisIterationt_a((JSONArray) value);
            }
        }
    }

    protected void analysisIterationt_o(JSONObject obj) {
        if (obj == null) return;
        // A matched key is not descended into: the renderer object goes only to parseContents, and
        // the object holding continuations goes to parseContinuation. The other keys of the same
        // object are still walked.
        Iterator<String> it = obj.keys();
        while (it.hasNext()) {
            String key = it.next();
            if (key.equals(key_richGridRenderer)) {
                // optJSONObject gives null when the value is not an object, so parseContents
                // receives null in that case.
                this.parseContents(obj.optJSONObject(key));
            } else if ("continuations".equals(key)) {
                // Passes the enclosing object, not the array, because parseContinuations looks the
                // array up by key itself.
                this.parseContinuation(obj);
            } else {
                Object value = obj.opt(key);
                if (value instanceof JSONObject) {
                    this.analysisIterationt_o((JSONObject) value);
                } else if (value instanceof JSONArray) {
                    this.analysisIterationt_a((JSONArray) value);
                }
            }
        }
    }

    /**
     * Does nothing here, yet the walk still stops at the renderer key, so its contents go unread
     * unless this is overridden.
     */
    protected void parseContents(JSONObject obj) {
    }

    protected void parseContinuation(JSONObject object) {
        if (object.has("continuations")) parseContinuations(object);
    }

    /**
     * "continuations": [{"nextContinuationData": {"continuation": "..."}}] gives the token of the
     * next page.
     */
    protected void parseContinuations(JSONObject object) {
        // Entries that are not objects, or that have no nextContinuationData, are skipped. With
        // [{nextContinuationData:{continuation:"A"}}, {nextContinuationData:{continuation:"B"}}]
        // the loop leaves "B", the last one.
        JSONArray array = object.optJSONArray("continuations");
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            JSONObject next = array.optJSONObject(i) == null ? null : array.optJSONObject(i).optJSONObject("nextContinuationData");
            if (next != null) {
                nextContinuationData = next.optString("continuation");
            }
        }
    }

    /**
     * Gives "" when key is missing or not an object, and simpleText wins over runs. Runs are
     * joined with no separator: runs [{"text":"1.2M"},{"text":" views"}] give "1.2M views". A run
     * that is not an object, or that lacks text, adds nothing.
     */
    protected static String text(JSONObject obj, String key) {
        JSONObject textObj = obj.optJSONObject(key);
        if (textObj == null) return "";
        if (textObj.has("simpleText")) return textObj.optString("simpleText");
        JSONArray runs = textObj.optJSONArray("runs");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; runs != null && i < runs.length(); i++) {
            JSONObject run = runs.optJSONObject(i);
            if (run != null) sb.append(run.optString("text"));
        }
        return sb.toString();
    }

    /**
     * The url of the last (largest) entry of key.thumbnails.
     */
    protected static String thumb(JSONObject obj, String key) {
        JSONObject thumbObj = obj.optJSONObject(key);
        JSONArray thumbs = thumbObj == null ? null : thumbObj.optJSONArray("thumbnails");
        // Only the last entry is tried: with three entries index 2 is read, and if it is not an
        // object the result is "" even when earlier entries are valid.
        if (thumbs == null || thumbs.length() == 0) return "";
        JSONObject last = thumbs.optJSONObject(thumbs.length() - 1);
        return last == null ? "" : last.optString("url");
    }

    protected void parseVideoId(JSONObject obj, ItemBean item) {
        // Unlike the other id helpers it assigns only when the key exists, so otherwise an item
        // keeps its earlier videoId.
        if (obj.has("videoId")) item.videoId = obj.optString("videoId");
    }

    protected void parsePlaylistId(JSONObject obj, ItemBean item) {
        // Assigns unconditionally, so an absent playlistId sets "" via optString.
        item.playlistId = obj.optString("playlistId");
    }

    protected void parseChannelId(JSONObject obj, ItemBean item) {
        item.channelId = obj.optString("channelId");
    }

    /**
     * The three image helpers overwrite their field with "" when the image list is absent.
     */
    protected void parseThumb(JSONObject obj, ItemBean item) {
        item.thumb = thumb(obj, "thumbnail");
    }

    protected void parseTvBannerThumb(JSONObject obj, ItemBean item) {
        item.tvBannerThumb = thumb(obj, "tvBanner");
    }

    protected void parseChannelThumb(JSONObject obj, ItemBean item) {
        item.channelThumb = thumb(obj, "channelThumbnail");
    }

    /**
     * This and the text helpers below it assign whatever text returns, so an absent field sets ""
     * instead of keeping the old value.
     */
    protected void parseTitle(JSONObject obj, ItemBean item) {
        item.title = text(obj, "title");
    }

    protected void parseDescriptionSnippet(JSONObject obj, ItemBean item) {
        item.descriptionSnippet = text(obj, "descriptionSnippet");
    }

    protected void parseDescription(JSONObject obj, ItemBean item) {
        item.description = text(obj, "description");
    }

    protected void parseLongBylineText(JSONObject obj, ItemBean item) {
        item.longBylineText = text(obj, "longBylineText");
    }

    protected void parseShortBylineText(JSONObject obj, ItemBean item) {
        item.shortBylineText = text(obj, "shortBylineText");
    }

    protected void parseOwnerText(JSONObject obj, ItemBean item) {
        item.ownerText = text(obj, "ownerText");
    }

    protected void parsePublishedTimeText(JSONObject obj, ItemBean item) {
        item.publishedTime = text(obj, "publishedTimeText");
    }

    protected void parseLengthText(JSONObject obj, ItemBean item) {
        item.length = text(obj, "lengthText");
    }

    protected void parseViewCountText(JSONObject obj, ItemBean item) {
        item.viewCount = text(obj, "viewCountText");
    }

    protected void parseShortViewCountText(JSONObject obj, ItemBean item) {
        item.shortViewCount = text(obj, "shortViewCountText");
    }

    protected void parseVideoCountText(JSONObject obj, ItemBean item) {
        item.videoCountText = text(obj, "videoCountText");
    }

    protected void parseVideoCountShortText(JSONObject obj, ItemBean item) {
        item.videoCountShortText = text(obj, "videoCountShortText");
    }

    protected void parseDisplayName(JSONObject obj, ItemBean item) {
        item.displayName = text(obj, "displayName");
    }

    protected void parseSubscriberCountText(JSONObject obj, ItemBean item) {
        item.subscriberCountText = text(obj, "subscriberCountText");
    }

    protected void parseTrackingParams(JSONObject obj, ItemBean item) {
        // optString gives "" when trackingParams is absent.
        item.trackingParams = obj.optString("trackingParams");
    }

    /**
     * title.accessibility.accessibilityData.label
     */
    protected void parseAccessibilityLabel(JSONObject obj, ItemBean item) {
        // A missing level anywhere along the path gives "".
        JSONObject title = obj.optJSONObject("title");
        JSONObject accessibility = title == null ? null : title.optJSONObject("accessibility");
        JSONObject data = accessibility == null ? null : accessibility.optJSONObject("accessibilityData");
        item.accessibilityLabel = data == null ? "" : data.optString("label");
    }

    /**
     * The style of the time-status overlay: "DEFAULT", or "LIVE" for a live stream.
     */
    protected void parseThumbnailOverlayStyle(JSONObject obj, ItemBean item) {
        JSONArray overlays = obj.optJSONArray("thumbnailOverlays");
        // Only the first overlay with a thumbnailOverlayTimeStatusRenderer counts. When none has
        // one the field keeps its previous value, and a renderer without style sets "".
        for (int i = 0; overlays != null && i < overlays.length(); i++) {
            JSONObject overlay = overlays.optJSONObject(i);
            JSONObject status = overlay == null ? null : overlay.optJSONObject("thumbnailOverlayTimeStatusRenderer");
            if (status != null) {
                item.thumbnailOverlayStyle = status.optString("style");
                return;
            }
        }
    }

    /**
     * One video, playlist or channel of a page. Two items are equal when they name the same
     * video, playlist and channel.
     */
    public static class ItemBean extends ContainPreparePlayParameter {
        public String videoId;
        public String playlistId;
        public String channelId;
        public String thumb;
        public String tvBannerThumb;
        public String channelThumb;
        public String title;
        public String descriptionSnippet;
        public String description;
        public String longBylineText;
        public String shortBylineText;
        public String ownerText;
        public String publishedTime;
        public String length;
        public String viewCount;
        public String shortViewCount;
        public String videoCountText;
        public String videoCountShortText;
        public String displayName;
        public String subscriberCountText;
        public String trackingParams;
        public String accessibilityLabel;
        public String thumbnailOverlayStyle;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // instanceof also accepts subclasses of ItemBean. Two items whose ids are all null are
            // equal, and titles, thumbnails and the other fields are ignored.
            if (!(o instanceof ItemBean)) return false;
            ItemBean other = (ItemBean) o;
            return Objects.equals(videoId, other.videoId) && Objects.equals(playlistId, other.playlistId)
                    && Objects.equals(channelId, other.channelId);
        }

        @Override
        public int hashCode() {
            // Hashes the same three ids that equals compares, so equal items hash alike, as
            // HashSet and HashMap require.
            return Objects.hash(videoId, playlistId, channelId);
        }
    }
}
