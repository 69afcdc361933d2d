/*
 * Turns a JSON response string into ItemBean entries appended to the inherited dataList, with
 * parseContents as the override that converts one matched object into an item. parseData first
 * sets the inherited key_richGridRenderer to "videoRenderer" and then walks the text as a JSON
 * array. parseLoginData leaves that key as it is, so its walk matches whatever key is currently
 * set. It also retries the text as a JSON object when array parsing fails.
 */
package com.download.ytb.home.bean;

import android.text.TextUtils;

import com.google.android.exoplayer3.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class YtWebForyouBean extends YtWebBaseBean {

    /**
     * Null or empty text does nothing. Text that is not a JSON array fails in the JSONArray
     * constructor and is only logged, with no retry as an object.
     */
    public void parseData(String data){
        if (data != null && !data.equals("")) {
            key_richGridRenderer = "videoRenderer";
            try {
                JSONArray array = new JSONArray(data);
                this.analysisIterationt_a(array);
            }catch (Exception e){
                e.printStackTrace();
            }
            Log.d("mtest", "" + dataList.hashCode());
        }
    }

    public void parseLoginData(String data){
        if (data != null && !data.equals("")) {
            try {
                JSONArray array = new JSONArray(data);
                this.analysisIterationt_a(array);
            }catch (Exception e){
                e.printStackTrace();
                // Reached on any exception in the array path. Only text that is a JSON object
                // parses here; array text that failed partway fails again and is just logged.
                try{
                    JSONObject obj = new JSONObject(data);
                    this.analysisIterationt_o(obj);
                }catch (Exception ee){
                    ee.printStackTrace();
                }

            }
        }
    }


    @Override
    protected void parseContents(JSONObject obj) {
        if (obj == null){
            return;
        }

        // A throwing helper discards only this item; the exception is logged and does not
        // propagate to the caller.
        try {
            ItemBean item = new ItemBean();

            parseVideoId(obj, item);
            parseThumb(obj, item);
            parseTitle(obj, item);
            parseDescriptionSnippet(obj, item);
            parseLongBylineText(obj, item);
            parsePublishedTimeText(obj, item);
            parseLengthText(obj, item);
            parseViewCountText(obj, item);
            parseOwnerText(obj, item);
            parseShortBylineText(obj, item);
            parseShortViewCountText(obj, item);
            parseChannelThumb(obj, item);
            parseTrackingParams(obj, item);
            parseThumbnailOverlayStyle(obj, item);

            // An item is kept only if it is not live and has a length, a publish time and a short
            // view count. For example, an item with thumbnailOverlayStyle "LIVE", or one with no
            // duration text, is dropped silently.
            if (!"LIVE".equals(item.thumbnailOverlayStyle)
                    && !TextUtils.isEmpty(item.length)
                    && !TextUtils.isEmpty(item.publishedTime)
                    && !TextUtils.isEmpty(item.shortViewCount))
                this.dataList.add(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
