// Stand-in for SmartRefreshLayout 1.1.x (com.scwang.smartrefresh): what a header or footer view offers the layout.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

import androidx.annotation.NonNull;

import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

public interface RefreshInternal {
    @NonNull
    View getView();

    @NonNull
    SpinnerStyle getSpinnerStyle();

    void setPrimaryColors(int... colors);

    void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState);

    /** The refresh or load has begun: start the progress animation. */
    void onStartAnimator(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight);

    /** The refresh or load has ended; the answer is how long (ms) to keep showing the result. */
    int onFinish(@NonNull RefreshLayout refreshLayout, boolean success);
}
