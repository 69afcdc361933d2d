// Stand-in for SmartRefreshLayout 1.1.x (com.scwang.smartrefresh), the header artifact: the Material-style header, a turning
// spinner shown above the content while refreshing.
package com.scwang.smartrefresh.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.internal.ProgressDrawable;
import com.scwang.smartrefresh.layout.util.SmartUtil;

public class MaterialHeader extends FrameLayout implements RefreshHeader {
    private final ProgressDrawable progress = new ProgressDrawable();

    public MaterialHeader(Context context) {
        this(context, null);
    }

    public MaterialHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        ImageView spinner = new ImageView(context);
        progress.setColor(0xff0099cc);
        spinner.setImageDrawable(progress);
        int size = SmartUtil.dp2px(36);
        addView(spinner, new LayoutParams(size, size, Gravity.CENTER));
        setMinimumHeight(SmartUtil.dp2px(60));
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    @NonNull
    @Override
    public SpinnerStyle getSpinnerStyle() {
        return SpinnerStyle.FixedFront;
    }

    @Override
    public void setPrimaryColors(int... colors) {
        if (colors.length > 0) progress.setColor(colors[colors.length > 1 ? 1 : 0]);
    }

    /**
     * This is empty in the stub, so the spinner stays centred and unchanged through every pull.
     * The library's header shows and moves its circle as the state changes.
     */
    @Override
    public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {
    }

    @Override
    public void onStartAnimator(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {
        progress.start();
    }

    @Override
    public int onFinish(@NonNull RefreshLayout refreshLayout, boolean success) {
        progress.stop();
        return 0;
    }
}
