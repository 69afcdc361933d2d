/*
 * Keeps the search history in memory as a list of strings, newest first, and mirrors it to a
 * preference store as a JSON array. The single instance loads the stored array once, when it is
 * created. Each add or clear rewrites the whole stored array. addHistory moves a repeated entry to
 * the front and drops the oldest entry once 100 are held.
 */
package com.download.ytb.search.manager;

import android.text.TextUtils;

import com.download.ytb.start.YtbApplication;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import us.zaltemex.common.utils.SPUtil;

public class SearchHistoryManager {

    private final String SEARCH_HISTORY_FILE  = "search_history_file";
    private final String KEY_SEARCH_HISTORY   =  "key_search_history_str";

    private static volatile SearchHistoryManager sInstance;

    private List<String> mHistoryList = new ArrayList<>();

    public static SearchHistoryManager getInstance() {
        if (sInstance == null) {
            synchronized (SearchHistoryManager.class) {
                if (sInstance == null) {
                    sInstance = new SearchHistoryManager();
                }

            }
        }
        return sInstance;
    }

    /**
     * Private, so getInstance is the only way in; the stored history is loaded here once per
     * process.
     */
    private SearchHistoryManager(){
        init();
    }

    /**
     * Loads the saved history from its json string.
     */
    private void init(){
        String jsonStr = (String) SPUtil.get(YtbApplication.getApp().getApplicationContext(), SEARCH_HISTORY_FILE,
                KEY_SEARCH_HISTORY, "");
        // An empty stored string means no history, which is what saveHistory writes for an empty
        // list.
        if(!TextUtils.isEmpty(jsonStr)){
            JSONArray jsonArray = null;
            try {
                // Malformed JSON is only logged; jsonArray stays null and the history starts
                // empty.
                jsonArray = new JSONArray(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            List<String> list = new ArrayList<>();
            if(jsonArray != null && jsonArray.length() > 0){
                for(int i = 0 ; i < jsonArray.length(); i++){
                    String content = jsonArray.optString(i);
                    // Empty or missing elements are skipped, so blank strings never enter the
                    // list.
                    if(!TextUtils.isEmpty(content)){
                        list.add(content);
                    }
                }
            }
            if(!list.isEmpty()){
                mHistoryList.addAll(list);
            }
        }
    }

    /**
     * 保存记录
     */
    private void saveHistory(){
        String jsonStr = "";
        // An empty list is stored as an empty string rather than as an empty JSON array, which
        // init reads as no history.
        if(!mHistoryList.isEmpty()){
            jsonStr = new Gson().toJson(mHistoryList);
        }
        SPUtil.put(YtbApplication.getApp().getApplicationContext(), SEARCH_HISTORY_FILE, KEY_SEARCH_HISTORY, jsonStr);
    }

    /**
     * 获取数据
     * @return List<String>
     */
    public List<String> getHistoryList(){
        // Returns the live list, not a copy; a caller's changes reach storage only when a later
        // add or clear saves the list.
        return mHistoryList;
    }

    /**
     * 添加记录
     * @param content String
     */
    public void addHistory(String content){
        // A repeat is moved to the front instead of being duplicated, so the size stays the same.
        // For example, adding b to [a, b, c] gives [b, a, c].
        if(this.mHistoryList.contains(content)){
            mHistoryList.remove(content);
        }else{
            // At 100 entries the last, oldest one is dropped before the insert, so the list stays
            // at 100.
            if(this.mHistoryList.size() >= 100){
                mHistoryList.remove(mHistoryList.size()-1);
            }
        }
        mHistoryList.add(0 , content);
        saveHistory();
    }

    public void clearHistory(){
        mHistoryList.clear();
        saveHistory();
    }
}
