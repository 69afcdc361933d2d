/*
 * Resizes two playback buttons, replay and next-play, to suit the width the layout is given. init
 * works out dp sizes and the short side of the screen, and onFinishInflate finds both buttons and
 * keeps their LayoutParams. Before each measure pass, onMeasure compares the offered width with
 * half the short side and writes small or large sizes into those params.
 */
package com.syrenor.videoplayer.exo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.syrenor.videoplayer.R;
import com.common.unit.Tools;

/**
 * 自适应屏幕大小的外侧按钮布局
 */
public class FitFloatingLinearLayout extends LinearLayout {

    private View exo_rePlay;
    private View exo_nextPlay_out;

    LinearLayout.LayoutParams Params_exo_rePlay;
    LinearLayout.LayoutParams Params_exo_nextPlay_out;

    /**
     * Pixel values worked out once from dp, so onMeasure does no conversion.
     */
    private int dp_14,dp_30,dp_48,dp_72;
    private int screen_width;

    public FitFloatingLinearLayout(Context context) {
        super(context);
        init();
    }

    public FitFloatingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FitFloatingLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public FitFloatingLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        dp_14 = Tools.dip2px(getContext(), 14.0F);
        dp_30 = Tools.dip2px(getContext(), 30.0F);
        dp_48 = Tools.dip2px(getContext(), 48.0F);
        dp_72 = Tools.dip2px(getContext(), 72.0F);
        try {
            // screen_width becomes the short side, so portrait and landscape give the same
            // threshold; for example 1080x2340 gives 1080. If this throws, it stays 0, and
            // onMeasure then always picks the large sizes.
            int wh[] = Tools.getScreenSize(getContext());
            screen_width = wh[0];
            if(screen_width > wh[1]){
                screen_width = wh[1];
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 布局加载完成后回调
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        exo_nextPlay_out = (View) findViewById(R.id.exo_nextPlay_out);
        // Both views must exist inside this layout, and the cast needs their parent to be a
        // LinearLayout.
        Params_exo_nextPlay_out = (LayoutParams) exo_nextPlay_out.getLayoutParams();
        exo_rePlay = (View) findViewById(R.id.exo_rePlay);
        Params_exo_rePlay = (LayoutParams) exo_rePlay.getLayoutParams();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Skipped until onFinishInflate has stored both params, for example when the layout is
        // built in code.
        if(Params_exo_rePlay != null && Params_exo_nextPlay_out != null){
            // With a 1080 short side the threshold is 540, so a 500px width gets 30dp buttons with
            // a 14dp gap and 600px gets 48dp buttons with a 72dp gap.
            if(width < screen_width / 2){
                /**
                 * 竖屏
                 */
                Params_exo_rePlay.width = dp_30;
                Params_exo_rePlay.height = dp_30;

                Params_exo_nextPlay_out.width = dp_30;
                Params_exo_nextPlay_out.height = dp_30;
                Params_exo_nextPlay_out.leftMargin = dp_14;
            }else{
                /**
                 * 横屏
                 */
                Params_exo_rePlay.width = dp_48;
                Params_exo_rePlay.height = dp_48;

                Params_exo_nextPlay_out.width = dp_48;
                Params_exo_nextPlay_out.height = dp_48;
                Params_exo_nextPlay_out.leftMargin = dp_72;
            }
        }
        // Called after changing the params, so this same pass measures the children with the new
        // sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
