/*
 * Builds the two hot lists for search, queries and websites, from JSON files bundled as assets.
 * Each file holds a data array of objects. Each object's name, color and flag are copied into a
 * HotBean, and its bg and logo names are turned into drawable ids by reflection. Entries with flag
 * 2 are dropped when the stored preference mmkv_key_need_show_ses_content is false. A missing or
 * empty asset gives null, and a parse error returns the entries built before it.
 */
package com.download.ytb.search.manager;

import android.text.TextUtils;

import com.download.ytb.search.bean.HotBean;
import com.download.ytb.start.YtbApplication;
import com.download.ytbgp.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.zaltemex.common.utils.FileUtils;
import us.zaltemex.common.utils.MMKVUtils;

public class SearchHotManager {
    private static volatile SearchHotManager sInstance;

    public static SearchHotManager getInstance() {
        if (sInstance == null) {
            synchronized (SearchHotManager.class) {
                if (sInstance == null) {
                    sInstance = new SearchHotManager();
                }

            }
        }
        return sInstance;
    }

    public List<HotBean> getHotQuery(){
        // The asset is read and parsed again on every call; nothing is cached.
        String json = FileUtils.getFromAssets(YtbApplication.getContext(), "hot_query.json");
        if(TextUtils.isEmpty(json)){
            return null;
        }

        List<HotBean> hotQueryBeans = new ArrayList<>();
        try {
            JSONObject jsonObjectData = new JSONObject(json);
            JSONArray array = jsonObjectData.optJSONArray("data");
            for(int i = 0 ; i < array.length() ; i++){
                HotBean hotQueryBean = new HotBean();
                JSONObject dataObject = (JSONObject) array.get(i);
                hotQueryBean.text  = dataObject.optString("name");
                // Both text and title take the same name value.
                hotQueryBean.title  = dataObject.optString("name");
                hotQueryBean.bg  = getResource(dataObject.optString("bg"));
                hotQueryBean.logo  = getResource(dataObject.optString("logo"));
                hotQueryBean.color = dataObject.optString("color");

                // optInt gives 0 when flag is missing, so such entries are always kept.
                hotQueryBean.flag  = dataObject.optInt("flag");
                // The preference defaults to true, so every entry is kept unless it is stored as
                // false; then only flag 2 entries are skipped.
                if(MMKVUtils.getBoolean("mmkv_key_need_show_ses_content" , true) || hotQueryBean.flag != 2) {
                    hotQueryBeans.add(hotQueryBean);
                }
            }
            return hotQueryBeans;
        } catch (JSONException e) {
            e.printStackTrace();
            return hotQueryBeans;
        }
    }

    public List<HotBean> getHotUrl(){

        // Parsed the same way as getHotQuery, but each website entry also gets its url.
        String json = FileUtils.getFromAssets(YtbApplication.getContext(), "hot_website.json");
        if(TextUtils.isEmpty(json)){
            return null;
        }

        List<HotBean> hotUrlBeans = new ArrayList<>();
        try {
            JSONObject jsonObjectData = new JSONObject(json);
            JSONArray array = jsonObjectData.optJSONArray("data");
            for(int i = 0 ; i < array.length() ; i++){
                HotBean hotQueryBean = new HotBean();
                JSONObject dataObject = (JSONObject) array.get(i);
                hotQueryBean.text  = dataObject.optString("name");
                hotQueryBean.title  = dataObject.optString("name");
                hotQueryBean.url  = dataObject.optString("url");
                hotQueryBean.bg  = getResource(dataObject.optString("bg"));
                hotQueryBean.logo  = getResource(dataObject.optString("logo"));
                hotQueryBean.color = dataObject.optString("color");

                hotQueryBean.flag  = dataObject.optInt("flag");
                if(MMKVUtils.getBoolean("mmkv_key_need_show_ses_content" , true) || hotQueryBean.flag != 2) {
                    hotUrlBeans.add(hotQueryBean);
                }
            }
            return hotUrlBeans;
        } catch (JSONException e) {
            e.printStackTrace();
            return hotUrlBeans;
        }
    }

    /**
     * Looks up a public static field named imageName on the drawable resource class and returns
     * its int id. An unknown name gives 0, and that 0 is stored as the bean's bg or logo.
     */
    public int getResource(String imageName){
        try{

            Field field = com.download.ytb.start.R.drawable.class.getField(imageName);
            // The field is static, so the object passed to getInt is ignored.
            return field.getInt(imageName);
        }
        catch (NoSuchFieldException | IllegalAccessException e){
            return 0;
        }
    }

    public int[] ints = new int[]{
            R.drawable.geautifulgirl_bg ,
            R.drawable.songs_bg         ,
            R.drawable.dg_bg            ,
            R.drawable.sexy_girl_waiting_bg ,
            R.drawable.sss_bg          ,
            R.drawable.hot_manga_bg     ,
            R.drawable.sexy_bg          ,
            R.drawable.sunny_eone_bg    ,
            R.drawable.web_youtube_logo ,
            R.drawable.web_youtube_bg   ,
            R.drawable.web_xnxx_logo    ,
            R.drawable.web_xnxx_bg      ,
            R.drawable.web_xvideos_logo ,
            R.drawable.web_xvideos_bg   ,
            R.drawable.web_xhamster_logo,
            R.drawable.web_xhamster_bg  ,
            R.drawable.web_redtube_logo ,
            R.drawable.web_redtube_bg   ,
            R.drawable.web_iporntv_logo ,
            R.drawable.web_iporntv_bg   ,
            R.drawable.web_sc_logo      ,
            R.drawable.web_sc_bg        ,
            R.drawable.web_any_logo     ,
            R.drawable.web_any_bg       ,
            R.drawable.web_pornhub_bg   ,
            R.drawable.web_pornhub_logo
    };
}
