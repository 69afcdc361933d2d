/*
 * Holds the two video feeds, random and latest, plus the favorites map, as one lazily created
 * process-wide instance. The constructor restores the favorites and the unplayed lists that
 * cacheUnPlayedVideos saved to MMKV. initData then fills or replaces a feed from a JSON array of
 * ids, marking each entity from the favorites map. addFavorite and removeFavorite rewrite the
 * whole favorites JSON on each change. The getters hand out the live lists, so callers see every
 * later clear and append.
 */
package com.download.ytb.shorts.model;

import android.text.TextUtils;

import com.download.ytb.shorts.entity.VideoEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONArray;
import org.json.JSONException;

import us.zaltemex.common.utils.MMKVUtils;

public class ShortsVideoDataManager {

    /**
     * MMKV key for the favorites map, stored as JSON of video id to favorite count.
     */
    private final static String KEY_DATA_FAVORITE = "key_data_favorite";
    //对于未播放的数据进行缓存
    private final static String KEY_DATA_RANDOM = "key_data_random";
    private final static String KEY_DATA_LATEST = "key_data_latest";

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile ShortsVideoDataManager sShortsVideoDataManager;

    private List<VideoEntity> mLatestDatas;
    private List<VideoEntity> mRandomDatas;
    /**
     * Maps a video id to the favorite count it had when favorited; only ids present here count as
     * favorites.
     */
    private Map<String, Long> mFavoriteDatas;

    public static ShortsVideoDataManager getInstance() {
        if (sShortsVideoDataManager == null) {
            synchronized (ShortsVideoDataManager.class) {
                if (sShortsVideoDataManager == null) {
                    sShortsVideoDataManager = new ShortsVideoDataManager();
                }
            }
        }
        return sShortsVideoDataManager;
    }

    private ShortsVideoDataManager() {
        initPrefData();
        initUnPlayerVideos();
    }

    public List<VideoEntity> getRandomDatas() {
        return mRandomDatas;
    }

    public List<VideoEntity> getLatestDatas() {
        return mLatestDatas;
    }

    /**
     * isRandom picks the feed; the returned list is the same object that initData mutates.
     */
    public List<VideoEntity> getCurrentDatas(boolean isRandom) {
        return isRandom ? mRandomDatas : mLatestDatas;
    }

    private void initPrefData() {
        String dataJson = MMKVUtils.getString(KEY_DATA_FAVORITE, "");
        if (TextUtils.isEmpty(dataJson)) {
            mFavoriteDatas = new HashMap<>();
        } else {
            mFavoriteDatas = new Gson().fromJson(dataJson, new TypeToken<Map<String, Long>>(){}.getType());
        }
    }

    /**
     * A refresh (isMore false) clears the target list once the response parses as a JSON array. A
     * load-more appends to it. An empty or unparsable response keeps the old list.
     */
    public void initData(String response, boolean isMore, boolean isRandom) {
        if (TextUtils.isEmpty(response)) {
            return;
        }
        try {
            JSONArray arr = new JSONArray(response);
            if (!isMore) {
                if (isRandom) {
                    mRandomDatas.clear();
                } else {
                    mLatestDatas.clear();
                }
            }
            for (int i = 0; i < arr.length(); i++) {
                String id = arr.optString(i);
                VideoEntity entity = new VideoEntity();
                String imgUrl = MMKVUtils.getString("v2mate_debug_outside_key", "https://") + "tiktok.fail/thumbs/jpg/" + id + ".jpg";
                String videoUrl = MMKVUtils.getString("v2mate_debug_outside_key", "https://") + "v.tiktok.fail/" + id + ".mp4";
                entity.setVideoId(id);
                entity.setCoverUrl(imgUrl);
                entity.setVideoUrl(videoUrl);
                // A favorited id keeps its saved count, so the number does not change between
                // loads. A null saved count and any non-favorite get a fresh random count.
                if (mFavoriteDatas.containsKey(id)) {
                    entity.setFavorite(true);
                    Long favoriteCount = mFavoriteDatas.get(id);
                    entity.setFavoriteCount(favoriteCount == null ? getRandomFavoriteCount() : favoriteCount.longValue());
                } else {
                    entity.setFavoriteCount(getRandomFavoriteCount());
                }
                if (isRandom) {
                    mRandomDatas.add(entity);
                } else {
                    mLatestDatas.add(entity);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private long getRandomFavoriteCount() {
        // The upper bound is exclusive, so counts fall in 1000 to 99999.
        return ThreadLocalRandom.current().nextLong(1000, 100000);
    }

    /**
     * @param favoriteCount 格式化点赞数: 显示逻辑：小于一万显示原数字，大于一万显示xx.yw（保留小数点后一位）
     */
    public String formatFavoriteCount(long favoriteCount) {
        if (favoriteCount < 10000) {
            return String.valueOf(favoriteCount);
        }
        // Example: 15000 gives 1.5 and is formatted as "1.5w"; 123456 gives 12.3456 and becomes
        // "12.3w".
        DecimalFormat df = new DecimalFormat(".#");
        return df.format(favoriteCount / 10000F) + "w";
    }

    /**
     * Saves the entity's current count under its id. An id already present is left as is, and
     * nothing is written.
     */
    public void addFavorite(VideoEntity shortsVideoEntity) {
        if (!mFavoriteDatas.containsKey(shortsVideoEntity.getVideoId())) {
            mFavoriteDatas.put(shortsVideoEntity.getVideoId(), shortsVideoEntity.getFavoriteCount());
            updateFavoritePref();
        }
    }

    public void removeFavorite(VideoEntity shortsVideoEntity) {
        if (mFavoriteDatas.containsKey(shortsVideoEntity.getVideoId())) {
            mFavoriteDatas.remove(shortsVideoEntity.getVideoId());
            updateFavoritePref();
        }
    }

    /**
     * Writes the whole map rather than a delta, so it must run after each change to keep MMKV in
     * step with memory.
     */
    private void updateFavoritePref() {
        String json = new Gson().toJson(mFavoriteDatas);
        MMKVUtils.putString(KEY_DATA_FAVORITE, json);
    }

    /**
     * Drops played entries from both in-memory feeds and saves at most the first 32 unplayed
     * entries of each; the constructor restores these on the next start. A feed with no unplayed
     * entries writes nothing, so its earlier saved list stays in MMKV.
     */
    public void cacheUnPlayedVideos() {
        //random
        List<VideoEntity> unplayed = new ArrayList<>();
        List<VideoEntity> played = new ArrayList<>();
        if (mRandomDatas != null) {
            for (VideoEntity v : mRandomDatas) {
                if (!v.isPlayed()) {
                    unplayed.add(v);
                } else {
                    played.add(v);
                }
            }
            if (played.size() > 0) {
                mRandomDatas.removeAll(played);
            }
        }
        //latest
        List<VideoEntity> unplayedLatest = new ArrayList<>();
        List<VideoEntity> playedLatest = new ArrayList<>();
        if (mLatestDatas != null) {
            for (VideoEntity v : mLatestDatas) {
                if (!v.isPlayed()) {
                    unplayedLatest.add(v);
                } else {
                    playedLatest.add(v);
                }
            }
            if (playedLatest.size() > 0) {
                mLatestDatas.removeAll(playedLatest);
            }
        }
        //save
        if (unplayed.size() > 0) {
            List<VideoEntity> newList;
            if (unplayed.size() > 32) {
                newList = unplayed.subList(0, 32);
            } else {
                newList = unplayed;
            }
            String json = new Gson().toJson(newList);
            MMKVUtils.putString(KEY_DATA_RANDOM, json);
        }
        if (unplayedLatest.size() > 0) {
            List<VideoEntity> newList;
            if (unplayedLatest.size() > 32) {
                newList = unplayedLatest.subList(0, 32);
            } else {
                newList = unplayedLatest;
            }
            String json = new Gson().toJson(newList);
            MMKVUtils.putString(KEY_DATA_LATEST, json);
        }
    }

    /**
     * An empty saved string starts an empty feed; otherwise Gson rebuilds the entity list saved by
     * cacheUnPlayedVideos.
     */
    private void initUnPlayerVideos() {
        String json = MMKVUtils.getString(KEY_DATA_RANDOM, "");
        if (TextUtils.isEmpty(json)) {
            mRandomDatas = new ArrayList<>();
        } else {
            mRandomDatas = new Gson().fromJson(json, new TypeToken<List<VideoEntity>>(){}.getType());
        }

        String json1 = MMKVUtils.getString(KEY_DATA_LATEST, "");
        if (TextUtils.isEmpty(json1)) {
            mLatestDatas = new ArrayList<>();
        } else {
            mLatestDatas = new Gson().fromJson(json1, new TypeToken<List<VideoEntity>>(){}.getType());
        }
    }
}
