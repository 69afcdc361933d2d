/*
 * Parses a response into shelves, with parseContents as the override that handles one object. Each
 * such object becomes a YtWebTypeBean with a title and subtitle, filled with ItemBean entries from
 * its vertical or horizontal list, and appended to the inherited typeList. parseData sets
 * key_richGridRenderer to "shelfRenderer" before walking. It tries the text as a JSON array and
 * falls back to a JSON object when that throws. Continuation data goes to the inherited
 * parseContinuations, and only for objects that carry a "continuations" key.
 */
package com.download.ytb.home.bean;

import com.google.android.exoplayer3.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class YtWebMusicBean extends YtWebMultiTypeBaseBean {
    public void parseData(String data){
        if (data != null && !data.equals("")) {
            key_richGridRenderer = "shelfRenderer";
            try {
                JSONArray array = new JSONArray(data);
                this.analysisIterationt_a(array);
            }catch (Exception e){
                e.printStackTrace();
                // Any exception in the array path lands here, including one thrown partway through
                // the walk. Array text then fails again in the JSONObject constructor and is only
                // logged, so shelves added before the failure stay in typeList.
                try{
                    JSONObject obj = new JSONObject(data);
                    this.analysisIterationt_o(obj);
                }catch (Exception ee){
                    ee.printStackTrace();
                }

            }
            Log.d("mtest", "" + typeList.hashCode());
        }

    }

    @Override
    protected void parseContents(JSONObject obj) {
        if (obj == null) return;
        YtWebTypeBean resultbean = parseTypeTitle(obj);
        parseSubtitle(resultbean, obj);

        try {
            JSONObject contentObj = obj.optJSONObject("content");
            // A shelf with no "content" object returns here. parseItem never runs for it, so its
            // type bean is not added to typeList.
            if(contentObj==null) return;
            parseItem(resultbean, contentObj);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    protected void parseContinuation(JSONObject object) {
        if(object.has("continuations")) parseContinuations(object);
    }

    /**
     * Needs a verticalListRenderer, or failing that a horizontalListRenderer. If neither is
     * present, or the "items" array is empty, the bean is not added. A missing "items" key throws
     * from getJSONArray, and the catch below also leaves the bean out.
     */
    private  void parseItem(YtWebTypeBean bean, JSONObject itemObj){
        if (itemObj == null) return;
        try {
            JSONObject contentsObj = itemObj.optJSONObject("verticalListRenderer");
            if (contentsObj == null) {
                contentsObj = itemObj.optJSONObject("horizontalListRenderer");
                if (contentsObj == null) return;
            }

            JSONArray listArray = contentsObj.getJSONArray("items");

            if (listArray == null || listArray.length() <= 0) {
                return;
            }
            //兼容几个字段不一样的baseBean
            for (int i = 0; i < listArray.length(); i++) {
                // The cast throws if an entry is not a JSON object. The catch then abandons the
                // whole shelf: items already placed in bean.dataList are kept on the bean, but the
                // bean never reaches typeList.
                JSONObject listObj = (JSONObject) listArray.get(i);
                if(listObj ==null){
                    continue;
                }
                // Renderer keys are tried in a fixed order: station, video, playlist, grid video.
                // The first one present is used, and an entry with none of them is skipped.
                JSONObject obj = listObj.optJSONObject("compactStationRenderer");
                if(obj==null){
                    obj = listObj.optJSONObject("compactVideoRenderer");
                    if(obj==null){
                        obj = listObj.optJSONObject("compactPlaylistRenderer");
                        if(obj==null){
                            obj = listObj.optJSONObject("gridVideoRenderer");
                            if(obj==null) continue;
                        }
                    }
                }
                // Unlike the for-you parser, no field filter follows, so every entry with a
                // recognised renderer is added whatever fields the helpers manage to fill.
                ItemBean item = new ItemBean();

                parseTitle(obj, item);
                parseDescription(obj, item);
                parseVideoCountText(obj, item);
                parseVideoCountShortText(obj,item);

                parseThumb(obj, item);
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
            // Added once, after the loop, so a shelf appears only if every entry was handled
            // without an exception. A list whose entries were all skipped still adds a shelf with
            // an empty dataList.
            typeList.add(bean);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
