/*
 * Decides whether to show the search-box guide overlay, with a looping hand animation, and counts
 * how often it was shown. The count lives in the private "guide" SharedPreferences file.
 * initClickSearchGuide hides the overlay on Google builds. Otherwise it starts the hand animation
 * and reads the count. It shows the overlay only while the count is at most 0 and VpnManager
 * reports the cloud VPN switch open, then increments the count. Once the count reaches 1, later
 * calls hide the overlay.
 */
package com.syrenor.spn.vpn;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.common.unit.FlurryUtil;
import com.common.unit.Tools;
import com.common.unit.util.MLogUtil;

public class VPNGuideHelper {

    /**
     * Lazily created singleton, built under a class lock on first use.
     */
    private static VPNGuideHelper instance;

    public static VPNGuideHelper getInstance() {
        if(instance == null){
            synchronized (VPNGuideHelper.class){
                if(instance == null){
                    instance = new VPNGuideHelper();
                }
            }
        }
        return instance;
    }

    /*========================================================VPN引导 start========================================================*/
    private final String CACHE_NAME_GUIDE = "guide";
    /**
     * Keys inside the "guide" preferences file.
     */
    private final String CACHE_KEY_CLOUD = "cache_key_cloud";
    private final String CACHE_KEY_SEARCH_FREQUENCY = "cache_key_search_frequency";
    /*========================================================VPN引导 end========================================================*/

    /* --------------------------VPN引导 start-------------------------- */

    //搜索引导显示次数加一。
    public void saveSearchGuideFrequency(Context context) {
        // Read, add one, write back; apply() saves to disk asynchronously.
        if (context == null) return;

        SharedPreferences guide_settings = context.getSharedPreferences(CACHE_NAME_GUIDE, Context.MODE_PRIVATE);
        if (guide_settings == null) return;

        int frequency = guide_settings.getInt(CACHE_KEY_SEARCH_FREQUENCY, 0) + 1;
        SharedPreferences.Editor editor = guide_settings.edit();
        editor.putInt(CACHE_KEY_SEARCH_FREQUENCY, frequency);
        editor.apply();
    }

    /**
     * Returns -1 for a null context to tell it apart from a stored 0. Callers comparing with <= 0
     * still treat -1 as "never shown".
     */
    public int getSearchGuideFrequency(Context context) {
        if (context == null) return -1;

        SharedPreferences guide_settings = context.getSharedPreferences(CACHE_NAME_GUIDE, Context.MODE_PRIVATE);
        if (guide_settings == null) return -1;

        return guide_settings.getInt(CACHE_KEY_SEARCH_FREQUENCY, 0);
    }

    /**
     * Both the remote VPN cloud switch and the caller's condition must be true.
     */
    public boolean isShow(Context context, boolean cannext) {
        boolean isopen = VpnManager.getInstance().isVpnCloudOpen();
        return isopen && cannext;
    }

    /**
     * 优化引导  点击搜索框时候的引导
     */
    public void initClickSearchGuide(Context context, RelativeLayout mGuide, LottieAnimationView mLeftHandLottie) {
        // On Google builds the overlay is hidden and the method returns before any animation
        // starts.
        if (Tools.isGoogleVersion()) {
            if (mGuide != null) {
                mGuide.setVisibility(View.GONE);
            }
            return;
        }

        //初始化引导手势。
        showLeftHandLottie(mLeftHandLottie);
        // A count of 0, or -1 from a null context, satisfies count <= 0.
        int count = getInstance().getSearchGuideFrequency(context);
        boolean show = VPNGuideHelper.getInstance().isShow(context, count <= 0);
        if (show) {
            mGuide.setVisibility(View.VISIBLE);

            // Incrementing after showing makes the next call see 1 and hide the overlay.
            getInstance().saveSearchGuideFrequency(context);

            FlurryUtil.logEvent("click_search_guide");
        } else {
            mGuide.setVisibility(View.GONE);
        }

    }

    /**
     * 引导搜索的  左手
     */
    public boolean showLeftHandLottie(LottieAnimationView mLeftHandLottie) {
        // Returns false only for a null view. Otherwise it plays "left.json" with images from the
        // "images" asset folder, repeating without end; the listener only logs.
        if(mLeftHandLottie == null) return false;

        mLeftHandLottie.setAnimation("left.json");
        mLeftHandLottie.setImageAssetsFolder("images");
        mLeftHandLottie.setRepeatCount(ValueAnimator.INFINITE);
        mLeftHandLottie.setVisibility(View.VISIBLE);
        mLeftHandLottie.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                MLogUtil.d("mtest", "onAnimationEnd");
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                MLogUtil.d("mtest", "onAnimationCancel");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                MLogUtil.d("mtest", "onAnimationRepeat");
            }
        });

        mLeftHandLottie.playAnimation();

        return true;
    }

}
