package com.download.ytb;

import com.common.unit.net.DefaultRequestCallback;
import com.common.unit.util.EventbusUtils;
import com.download.ytb.home.bean.EventbusEvents;
import com.download.ytb.net.BaseHttp;

import org.json.JSONObject;

import us.zaltemex.common.utils.MMKVUtils;

/**
 * Loads the online switches (cms/key/mget) into the MMKV flags the screens read:
 * dl_appswitchs → mmkv_key_need_show_download_button (home search bar, download buttons),
 * dl_vpnswitchs → mmkv_key_need_show_vpn, dl_seswitchs → mmkv_key_need_show_ses_content,
 * dl_main_ytb_switchs → MMKV_KEY_NEED_GOOGLE_SHOW_MAIN_YTB_VIDEO.
 * The reply is {"code":0,"data":{"dl_appswitchs":"1",...}}; "1" turns a switch on, any other
 * value off, a missing key leaves its flag as it was. When a flag the home screen reads has
 * changed, GoogleMainYtbShow is posted so the main screen lays the home out again.
 */
public class OnlineConfigLoader {

    private static final String[][] SWITCHES = {
            {"dl_appswitchs", "mmkv_key_need_show_download_button"},
            {"dl_vpnswitchs", "mmkv_key_need_show_vpn"},
            {"dl_seswitchs", "mmkv_key_need_show_ses_content"},
            {"dl_main_ytb_switchs", "MMKV_KEY_NEED_GOOGLE_SHOW_MAIN_YTB_VIDEO"},
    };

    private static OnlineConfigLoader instance;

    public static synchronized OnlineConfigLoader getInstance() {
        if (instance == null) {
            instance = new OnlineConfigLoader();
        }
        return instance;
    }

    public void loadConfig() {
        BaseHttp.getOnlineConfig(new DefaultRequestCallback() {
            @Override
            public void onResponse(String response) {
                applyConfig(response);
            }

            @Override
            public void onFailure(int code, String msg) {
            }
        });
    }

    void applyConfig(String response) {
        JSONObject data;
        try {
            JSONObject root = new JSONObject(response);
            if (root.optInt("code", -1) != 0) return;
            data = root.optJSONObject("data");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (data == null) return;
        boolean homeChanged = false;
        for (String[] sw : SWITCHES) {
            if (!data.has(sw[0])) continue;
            boolean on = "1".equals(data.optString(sw[0]));
            boolean old = MMKVUtils.getBoolean(sw[1], false);
            MMKVUtils.putBoolean(sw[1], on);
            if (old != on && (sw[1].equals("mmkv_key_need_show_download_button")
                    || sw[1].equals("MMKV_KEY_NEED_GOOGLE_SHOW_MAIN_YTB_VIDEO"))) {
                homeChanged = true;
            }
        }
        if (homeChanged) {
            EventbusUtils.post(new EventbusEvents.GoogleMainYtbShow());
        }
    }
}
