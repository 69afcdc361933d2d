/*
 * Two helpers: one builds a video's watch-page URL from its id, and one detects the first run
 * after the hard-coded version name changes.
 */
package com.download.ytb.utils;

import com.download.ytb.start.YtbApplication;
import us.zaltemex.common.utils.SPUtil;

public class YtbUtils {
    /**
     * 通过视频id 获取视频youtube播放地址
     */
    public static String getVideoPlayPage(String id) {
        return "https://www.youtube.com/watch?v=" + id;
    }




    /**
     * 判断是否更新过版本，并记录当前版本
     */
    public static boolean isUpgrade() {
        String upName = "1.0.4.0911";
        boolean result;
        String oldUpName = (String)SPUtil.get(YtbApplication.getApp(), "key_version_name", "");
        // Compares ignoring case. On a mismatch, including the first run when nothing is stored,
        // the new name is stored, so this returns true once per version name.
        if(upName.equalsIgnoreCase(oldUpName)) {
            result = false;
        } else {
            result = true;
            SPUtil.put(YtbApplication.getApp(), "key_version_name", upName);
        }
        return result;
    }
}
