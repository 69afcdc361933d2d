/*
 * Decides whether the novice gift popup may show by reading a shown-count from a private
 * SharedPreferences file. isShowNoviceGift reads that count and treats zero or less as not yet
 * shown.
 */
package com.download.ytb.reward.helper;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentManager;

/**
 * 新手有礼活动弹窗
 */
public class NoviceGiftHelper {

    private final String CACHE_NAME_NOVICE = "novice_gift";
    private final String CACHE_KEY_POPUP_CUR_FREQUENCY = "cache_key_popup_cur_frequency";//弹窗已经显示的次数

    private FragmentManager fragmentManager;
    private Context context;

    public NoviceGiftHelper(Context context, FragmentManager fragmentManager) {
        this.context = context;
        this.fragmentManager = fragmentManager;
    }

    /**
     * Returns true for 0, which is also the value when the key is absent. It also returns true for
     * -1, the value given when context or preferences are null.
     */
    public boolean isShowNoviceGift(){
        int popupCurFrequency = getPopupCurFrequency(context);
         if(popupCurFrequency <= 0){
             return true;
         }

         return false;
    }

    /**
     * Returns -1 when it cannot reach the preferences; otherwise it returns the stored count, with
     * 0 as the default.
     */
    private int getPopupCurFrequency(Context context) {
        if (context == null) return -1;
        SharedPreferences cache = context.getSharedPreferences(CACHE_NAME_NOVICE, Context.MODE_PRIVATE);
        if(cache == null) return -1;
        return cache.getInt(CACHE_KEY_POPUP_CUR_FREQUENCY, 0);
    }


}
