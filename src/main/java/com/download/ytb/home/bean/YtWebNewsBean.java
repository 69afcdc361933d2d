/*
 * Parses a response into typed shelves, but overrides the object walk itself. Each key of an
 * object is visited in turn. The value under "shelfRenderer" goes to parseRealData. An object
 * holding "continuations" goes to the inherited continuation parser. Any other key's object or
 * array value is walked further, arrays through the inherited analysisIterationt_a. Each shelf
 * becomes a YtWebTypeBean with a title and subtitle whose ItemBean entries come from its vertical
 * or horizontal list, and it is appended to the inherited typeList. parseData tries the text as a
 * JSON array first, then as an object.
 */
package com.download.ytb.home.bean;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class YtWebNewsBean extends YtWebMultiTypeBaseBean {

    /**
     * Matched against each key by exact string equality in analysisIterationt_o; parseData resets
     * it to this same value before every parse.
     */
    private String key_shelfRenderer = "shelfRenderer";
    /**
     * When a key equals this, the whole enclosing object is passed to parseContinuation, not the
     * value under the key.
     */
    private String key_continuation = "continuations";
    public void parseData(String data){
        if (data != null && !data.equals("")) {
            key_shelfRenderer = "shelfRenderer";
            try {
                JSONArray array = new JSONArray(data);
                this.analysisIterationt_a(array);
            }catch (Exception e){
                e.printStackTrace();
                // Any exception in the array path, including one during the walk, lands here.
                // Array text fails again in the JSONObject constructor and is only logged.
                try{
                    JSONObject obj = new JSONObject(data);
                    this.analysisIterationt_o(obj);
                }catch (Exception ee){
                    ee.printStackTrace();
                }
            }
        }
    }

    public void parseLoginData(String data){
        if (data != null && !data.equals("")) {
            YtWebNewsBean ytWebNewsBean = new YtWebNewsBean();
            this.reloadContinuationData = ytWebNewsBean.reloadContinuationData;
            this.nextContinuationData = ytWebNewsBean.nextContinuationData;
        }
    }

    @Override
    protected void analysisIterationt_o(JSONObject obj) {
        if (obj == null) return;
        try {
            // Keys are visited in the order the JSONObject iterates them, and shelves are appended
            // to typeList in that same order.
            Iterator it = obj.keys();
            while (it.hasNext()) {
                String key = it.next().toString();
                // parsing only need object.
                if (this.key_shelfRenderer.equals(key)) {
                    this.parseRealData(obj.optJSONObject(key));
                }
                else if(this.key_continuation.equals(key)){
                    this.parseContinuation(obj);
                }
                else {
                    // Only object and array values recurse; strings, numbers, booleans and nulls
                    // under other keys are ignored.
                    Object value = obj.opt(key);
                    if (value instanceof JSONObject) {
                        JSONObject object = (JSONObject) value;
                        this.analysisIterationt_o(object);
                    } else if (value instanceof JSONArray) {
                        JSONArray array = (JSONArray) value;
                        this.analysisIterationt_a(array);
                    }
                }

            }
        }catch (Exception e){
            // An exception here stops the visit of this object's remaining keys, while shelves
            // added before it stay in typeList.
            e.printStackTrace();
        }

    }

    private void parseRealData(JSONObject obj){
        if (obj == null) return;
        // The type bean is built before "content" is checked. A shelf without content is therefore
        // discarded and never reaches typeList.
        YtWebTypeBean resultbean = parseTypeTitle(obj);
        parseSubtitle(resultbean, obj);
        try {
            JSONObject contentObj = obj.optJSONObject("content");
            if(contentObj==null) return;
            parseContents(resultbean, contentObj);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void parseContinuation(JSONObject object) {
        // Repeats the walk's own key test, so any other caller of this override also skips objects
        // that lack the key.
        if(object.has("continuations")) parseContinuations(object);
    }

    /**
     * Shelf body parser: fills the bean from a vertical or horizontal list and adds it to typeList
     * only when the whole loop succeeds.
     */
    private  void parseContents(YtWebTypeBean bean, JSONObject contentObj){
        if (contentObj == null) return;
        try {
            JSONObject contentsObj = contentObj.optJSONObject("verticalListRenderer");
            if (contentsObj == null) {
                contentsObj = contentObj.optJSONObject("horizontalListRenderer");
                if (contentsObj == null) return;
            }

            // A missing "items" key throws here; the catch below then leaves the shelf out of
            // typeList.
            JSONArray listArray = contentsObj.getJSONArray("items");

            if (listArray == null || listArray.length() <= 0) {
                return;
            }
            //兼容几个字段不一样的baseBean
            for (int i = 0; i < listArray.length(); i++) {
                // A non-object entry throws ClassCastException and abandons the whole shelf,
                // including items already added to bean.dataList.
                JSONObject listObj = (JSONObject) listArray.get(i);
                if(listObj ==null){
                    continue;
                }
                // Five renderer keys are tried in order: station, video, playlist, grid video,
                // channel. The first one present wins, and entries with none of them are skipped.
                JSONObject obj = listObj.optJSONObject("compactStationRenderer");
                if(obj==null){
                    obj = listObj.optJSONObject("compactVideoRenderer");
                    if(obj==null){
                        obj = listObj.optJSONObject("compactPlaylistRenderer");
                        if(obj==null){
                            obj = listObj.optJSONObject("gridVideoRenderer");
                            if(obj==null){
                                obj = listObj.optJSONObject("compactChannelRenderer");
                                if(obj==null) continue;
                            }

                        }
                    }
                }
                // Every helper runs on every matched entry whatever its renderer kind; no filter
                // decides whether the item is kept.
                ItemBean item = new ItemBean();

                parseChannelId(obj,item);
                parseDisplayName(obj,item);
                parseSubscriberCountText(obj,item);

                parseTitle(obj, item);
                parseDescription(obj, item);
                parseVideoCountText(obj, item);
                parseVideoCountShortText(obj,item);

                parseThumb(obj, item);
                parseTvBannerThumb(obj, item);
                parseVideoId(obj, item);
                parsePlaylistId(obj, item);
                parseVideoId(obj, item);
                parseLongBylineText(obj, item);
                parsePublishedTimeText(obj, item);
                parseViewCountText(obj, item);
                parseLengthText(obj,item);
                parseShortBylineText(obj, item);
                parseChannelThumb(obj, item);
                parseShortViewCountText(obj, item);
                parseThumbnailOverlayStyle(obj,item);

                parseAccessibilityLabel(obj,item);

                bean.dataList.add(item);
            }
            // Added only after all entries are processed, so a list where every entry was skipped
            // still yields a shelf with an empty dataList.
            typeList.add(bean);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
