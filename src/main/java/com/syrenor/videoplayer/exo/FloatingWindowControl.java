/*
 * Builds the control overlay for a floating video window and keeps its size step in sync with
 * shared preferences. The constructor inflates the layout, caches each button with its
 * RelativeLayout params, loads the zoom and volume icons, then restores the saved size step, sizes
 * the buttons and shows the overlay. Callers get the buttons through the getters.
 * deal_Big_small_type moves the step within 1..3 and saves it, and deal_Big_small_ui must run
 * after it to resize the buttons and swap the zoom icon. Each show hides the overlay again after
 * 2800 ms, and dealShowOrHide toggles it.
 */
package com.syrenor.videoplayer.exo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syrenor.videoplayer.R;
import com.common.unit.AbandonHandler;
import com.common.unit.Tools;

public class FloatingWindowControl {
    private SharedPreferences mSharePreference;
    private ImageView sound_f;
    /**
     * Each params object is the live instance held by its inflated view, so setUIToBig and
     * setUIToSmall resize in place by editing it and calling requestLayout.
     */
    private RelativeLayout.LayoutParams Params_sound_f;
    private ImageView close_f;
    private RelativeLayout.LayoutParams Params_close_f;
    private ImageView full_back_f;
    private RelativeLayout.LayoutParams Params_full_back_f;
    private ImageView big_small_f;
    private RelativeLayout.LayoutParams Params_big_small_f;
    private ImageView null_f;
    private RelativeLayout.LayoutParams Params_null_f;
    private ImageView play_f;
    private RelativeLayout.LayoutParams Params_play_f;
    private ImageView pause_f;
    private RelativeLayout.LayoutParams Params_pause_f;
    private ImageView pre_15_f;
    private RelativeLayout.LayoutParams Params_pre_15_f;
    private ImageView fast_15_f;
    private RelativeLayout.LayoutParams Params_fast_15_f;
    private View floatingWindowView;

    /**
     * Pixel sizes are converted once from dp here so that every resize reuses the same values.
     */
    private int dp_48;
    private int dp_36;
    private int dp_24;
    private int dp_18;
    private int dp_8;
    private int dp_4;

    private Drawable zoom_big;
    private Drawable zoom_small;
    private Drawable sound_1;
    private Drawable sound_0;
    //1小 2中 3大
    int big_small_type = -1;
    boolean big_small_type_to_big = true; //本次点击变大

    public FloatingWindowControl(Context context, SharedPreferences sharedPreferences) {
        dp_48 = Tools.dip2px(context, 48);
        dp_36 = Tools.dip2px(context, 36);
        dp_24 = Tools.dip2px(context, 24);
        dp_18 = Tools.dip2px(context, 18);
        dp_8 = Tools.dip2px(context, 8);
        dp_4 = Tools.dip2px(context, 4);
        this.mSharePreference = sharedPreferences;
        // The root is inflated with no parent and stays VISIBLE until show's timer or hide changes
        // it.
        floatingWindowView = LayoutInflater.from(context).inflate(R.layout.exo_floating_player_view, null);
        floatingWindowView.setVisibility(View.VISIBLE);
        sound_f = floatingWindowView.findViewById(R.id.sound_f);
        // This cast holds only while each button's parent in exo_floating_player_view is a
        // RelativeLayout; otherwise construction throws ClassCastException.
        Params_sound_f = (RelativeLayout.LayoutParams) sound_f.getLayoutParams();
        close_f = floatingWindowView.findViewById(R.id.close_f);
        Params_close_f = (RelativeLayout.LayoutParams) close_f.getLayoutParams();
        full_back_f = floatingWindowView.findViewById(R.id.full_back_f);
        Params_full_back_f = (RelativeLayout.LayoutParams) full_back_f.getLayoutParams();
        big_small_f = floatingWindowView.findViewById(R.id.big_small_f);
        Params_big_small_f = (RelativeLayout.LayoutParams) big_small_f.getLayoutParams();
        null_f = floatingWindowView.findViewById(R.id.null_f);
        Params_null_f = (RelativeLayout.LayoutParams) null_f.getLayoutParams();
        play_f = floatingWindowView.findViewById(R.id.play_f);
        Params_play_f = (RelativeLayout.LayoutParams) play_f.getLayoutParams();
        pause_f = floatingWindowView.findViewById(R.id.pause_f);
        Params_pause_f = (RelativeLayout.LayoutParams) pause_f.getLayoutParams();
        pre_15_f = floatingWindowView.findViewById(R.id.pre_15_f);
        Params_pre_15_f = (RelativeLayout.LayoutParams) pre_15_f.getLayoutParams();
        fast_15_f = floatingWindowView.findViewById(R.id.fast_15_f);
        Params_fast_15_f = (RelativeLayout.LayoutParams) fast_15_f.getLayoutParams();

        zoom_big = Tools.getDrawableBgCompat(context, R.drawable.svg_icon_zoom_in);
        zoom_small = Tools.getDrawableBgCompat(context, R.drawable.svg_icon_zoom_out);
        sound_1 = Tools.getDrawableBgCompat(context, R.drawable.svg_icon_volume_up);
        sound_0 = Tools.getDrawableBgCompat(context, R.drawable.svg_icon_volume_off);

        // The order matters: the step must be loaded before the UI is sized. show can use mHandler
        // and hideRunnable here because Java runs field initializers before the constructor body.
        deal_Big_small_type();
        deal_Big_small_ui();
        show();
    }

    public ImageView getSound_f() {
        return sound_f;
    }

    public ImageView getClose_f() {
        return close_f;
    }

    public ImageView getFull_back_f() {
        return full_back_f;
    }

    public ImageView getBig_small_f() {
        return big_small_f;
    }

    public ImageView getPlay_f() {
        return play_f;
    }

    public ImageView getPause_f() {
        return pause_f;
    }

    public ImageView getPre_15_f() {
        return pre_15_f;
    }

    public ImageView getFast_15_f() {
        return fast_15_f;
    }

    public View getFloatingWindowView() {
        return floatingWindowView;
    }

    //操作
    public void setUIToBig() {
        // Large step: 24 dp corner buttons with 8 dp margins, 48 dp centre buttons and 36 dp seek
        // buttons.
        Params_sound_f.height = Params_sound_f.width = dp_24;
        Params_sound_f.setMargins(dp_8, dp_8, dp_8, dp_8);
        Params_close_f.height = Params_close_f.width = dp_24;
        Params_close_f.setMargins(dp_8, dp_8, dp_8, dp_8);
        Params_full_back_f.height = Params_full_back_f.width = dp_24;
        Params_full_back_f.setMargins(dp_8, dp_8, dp_8, dp_8);
        Params_big_small_f.height = Params_big_small_f.width = dp_24;
        Params_big_small_f.setMargins(dp_8, dp_8, dp_8, dp_8);
        Params_null_f.height = dp_48;
        Params_null_f.width = dp_48;
        Params_play_f.height = dp_48;
        Params_play_f.width = dp_48;
        Params_pause_f.height = dp_48;
        Params_pause_f.width = dp_48;
        Params_pre_15_f.width = Params_pre_15_f.height = dp_36;
        Params_fast_15_f.width = Params_fast_15_f.height = dp_36;
        // Changing a params object does not trigger a layout pass by itself, so each view asks for
        // one.
        sound_f.requestLayout();
        close_f.requestLayout();
        full_back_f.requestLayout();
        big_small_f.requestLayout();
        null_f.requestLayout();
        play_f.requestLayout();
        pause_f.requestLayout();
        pre_15_f.requestLayout();
        fast_15_f.requestLayout();
    }

    /**
     * The middle step reuses the small sizes; only the zoom icon set in deal_Big_small_ui tells it
     * apart.
     */
    public void setUIToMid() {
        setUIToSmall();
    }

    public void setUIToSmall() {
        // Small step: 18 dp corner buttons with 4 dp margins, 36 dp centre buttons and 24 dp seek
        // buttons.
        Params_sound_f.height = Params_sound_f.width = dp_18;
        Params_sound_f.setMargins(dp_4, dp_4, dp_4, dp_4);
        Params_close_f.height = Params_close_f.width = dp_18;
        Params_close_f.setMargins(dp_4, dp_4, dp_4, dp_4);
        Params_full_back_f.height = Params_full_back_f.width = dp_18;
        Params_full_back_f.setMargins(dp_4, dp_4, dp_4, dp_4);
        Params_big_small_f.height = Params_big_small_f.width = dp_18;
        Params_big_small_f.setMargins(dp_4, dp_4, dp_4, dp_4);
        Params_null_f.height = dp_36;
        Params_null_f.width = dp_36;
        Params_play_f.height = dp_36;
        Params_play_f.width = dp_36;
        Params_pause_f.height = dp_36;
        Params_pause_f.width = dp_36;
        Params_pre_15_f.width = Params_pre_15_f.height = dp_24;
        Params_fast_15_f.width = Params_fast_15_f.height = dp_24;
        sound_f.requestLayout();
        close_f.requestLayout();
        full_back_f.requestLayout();
        big_small_f.requestLayout();
        null_f.requestLayout();
        play_f.requestLayout();
        pause_f.requestLayout();
        pre_15_f.requestLayout();
        fast_15_f.requestLayout();
    }

    //大小位置类型
    public void deal_Big_small_type() {
        // On the first call the step and direction come from preferences, defaulting to step 1 and
        // growing. Later calls move one step in the stored direction.
        if (big_small_type == -1) {
            big_small_type = mSharePreference.getInt("big_small_type", 1);
            big_small_type_to_big = mSharePreference.getBoolean("big_small_type_to_big", true);
        } else {
            if (big_small_type_to_big) {
                big_small_type += 1;
            } else {
                big_small_type -= 1;
            }
        }
        // Reaching either end clamps the step and reverses direction, so repeated calls cycle
        // 1,2,3,2,1. For example, step 2 growing becomes 3, and the direction turns to shrinking,
        // so the next call gives 2.
        if (big_small_type <= 1) {//最小值
            big_small_type = 1;
            big_small_type_to_big = true;
        }
        if (big_small_type >= 3) {//最大值（屏幕使用最大值为3）
            big_small_type = 3;
            big_small_type_to_big = false;
        }
        // Both values are saved on every call, including the first, so a clamped or defaulted
        // value is written back at once.
        SharedPreferences.Editor editor = mSharePreference.edit();
        editor.putBoolean("big_small_type_to_big", big_small_type_to_big);
        editor.putInt("big_small_type", big_small_type);
        editor.apply();
    }

    public int get_big_small_type() {//本次的type
        return big_small_type;
    }

    //由type来设置UI
    public void deal_Big_small_ui() {
        // The icon shows the direction of the next press. Step 1 always grows and step 3 always
        // shrinks, while step 2 follows big_small_type_to_big.
        if (big_small_type == 1) {
            setUIToSmall();
            big_small_f.setImageDrawable(zoom_big);
        } else if (big_small_type == 2) {
            setUIToMid();
            big_small_f.setImageDrawable(big_small_type_to_big ? zoom_big : zoom_small);
        } else if (big_small_type == 3) {
            setUIToBig();
            big_small_f.setImageDrawable(zoom_small);
        } else {
            // An out-of-range step falls back to the small layout and resets the in-memory state
            // to step 1, growing.
            setUIToSmall();
            big_small_type = 1;
            big_small_type_to_big = true;
            big_small_f.setImageDrawable(zoom_big);
        }
    }

    //是否静音
    public void deal_sound(boolean showOn) {
        // A true argument shows the volume-off icon and false shows the volume-up icon.
        sound_f.setImageDrawable(showOn ? sound_0 : sound_1);
    }

    //由图标状态获取是否已经显示
    public void dealShowOrHide() {
        // The current visibility is the only record of whether the overlay is shown.
        if (floatingWindowView.getVisibility() == View.VISIBLE) {
            hide();
        } else {
            show();
        }
    }

    private void show() {
        floatingWindowView.setVisibility(View.VISIBLE);
        // Removing the pending hide before posting restarts the 2800 ms countdown, so repeated
        // shows do not stack hides.
        mHandler.removeCallbacks(hideRunnable);
        mHandler.postDelayed(hideRunnable, 2800L);
    }

    private void hide() {
        // Cancelling the pending hide stops a delayed hide from running after the overlay has
        // already been hidden.
        mHandler.removeCallbacks(hideRunnable);
        floatingWindowView.setVisibility(View.GONE);
    }

    private AbandonHandler mHandler = new AbandonHandler();
    /**
     * Exceptions from the delayed hide are printed rather than thrown on the handler's thread.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                hide();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
