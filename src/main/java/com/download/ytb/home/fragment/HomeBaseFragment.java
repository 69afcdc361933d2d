/*
 * Base fragment that switches between loading states: an empty or error page shown through
 * pageStateLayout, and a placeholder skeleton in mFlDefaultContainer whose blocks pulse between
 * two colours. Subclasses must assign pageStateLayout, and for the skeleton mFlDefaultContainer,
 * before calling these methods. The skeleton views and the list of animated views are created once
 * and then reused. Each animator is stored in its view's tag so stopAnim can find and cancel it.
 * hideDefaultView tears the skeleton down half a second after it is called.
 */
package com.download.ytb.home.fragment;

import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.download.ytb.start.YtbApplication;
import com.download.ytb.view.PageStateLayout;
import com.download.ytbgp.R;

import java.util.ArrayList;
import java.util.List;

public class HomeBaseFragment extends Fragment {

    protected RelativeLayout floatingActionButton;
    protected PageStateLayout pageStateLayout;

    protected FrameLayout mFlDefaultContainer;
    /**
     * Inflated on the first type-0 request and reused after that; it is detached from any previous
     * parent before being added again.
     */
    private View mDefaultVideoView;
    private LinearLayout mDefaultOtherView;
    /**
     * Filled once, from the views of the type passed on the first showDefaultView call. Later
     * calls reuse it unchanged.
     */
    private List<View> mAnimationViews;
    public void setGoTopView(RelativeLayout fab) {
        floatingActionButton = fab;
    }


    protected boolean hasInited = false;

    protected boolean scrollDot=false;

    //加载空白页
    protected void showEmpty() {
        // Both the layout and its parent are made visible because showDefaultView hides both of
        // them.
        pageStateLayout.setVisibility(View.VISIBLE);
        pageStateLayout.showEmpty();
        ((View)pageStateLayout.getParent()).setVisibility(View.VISIBLE);
    }

    //加载出错页
    protected void showError() {
        pageStateLayout.setVisibility(View.VISIBLE);
        pageStateLayout.showErrorServer();
        ((View) pageStateLayout.getParent()).setVisibility(View.VISIBLE);
    }


    //加载默认页
    protected void showDefaultView(int type) {
        // With no container nothing happens, and pageStateLayout keeps its current visibility.
        if(mFlDefaultContainer==null){
            return;
        }
        // Clears any placeholder shown earlier, so only one skeleton is attached at a time.
        mFlDefaultContainer.removeAllViews();
        if (type == 0) {
            // video type
            if (mDefaultVideoView == null) {
                mDefaultVideoView = LayoutInflater.from(getContext()).inflate(R.layout.default_video_list, null);
                // Returning true consumes every touch on the placeholder, so touches do not pass
                // through to views beneath it.
                mDefaultVideoView.setOnTouchListener((view, event) -> {
                    return true;
                });
            }
            // removeAllViews above already detaches it from this container; this step covers any
            // other parent, since addView throws IllegalStateException for a view that still has
            // one.
            if (mDefaultVideoView.getParent() != null) {
                ((ViewGroup)mDefaultVideoView.getParent()).removeView(mDefaultVideoView);
            }
            mFlDefaultContainer.addView(mDefaultVideoView);
        } else {
            // other type
            if (mDefaultOtherView == null) {
                mDefaultOtherView = new LinearLayout(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mDefaultOtherView.setOrientation(LinearLayout.VERTICAL);
                mDefaultOtherView.setLayoutParams(params);
                mDefaultOtherView.setBackgroundColor(ContextCompat.getColor(YtbApplication.getContext(), R.color.white));
                // inflate with a root attaches each row directly to the LinearLayout, which yields
                // seven stacked placeholder rows.
                for (int i = 0; i < 7; i++) {
                    LayoutInflater.from(getContext()).inflate(R.layout.default_other_list_item, mDefaultOtherView);
                }
            }
            if (mDefaultOtherView.getParent() != null) {
                ((ViewGroup)mDefaultOtherView.getParent()).removeView(mDefaultOtherView);
            }
            mFlDefaultContainer.addView(mDefaultOtherView);
        }
        initAnimViews(type);
        // The skeleton replaces the empty or error page, so both the page layout and its parent
        // are hidden.
        pageStateLayout.setVisibility(View.GONE);
        ((View) pageStateLayout.getParent()).setVisibility(View.GONE);
    }

    /**
     * For type 0 this collects ten views by id from the video skeleton. Otherwise it takes every
     * direct child of each row, so seven rows of n children give 7n views. All animations are
     * restarted on every call.
     */
    private void initAnimViews(int type) {
        if (mAnimationViews == null) {
            mAnimationViews = new ArrayList<>();
            if (type == 0) {
                mAnimationViews.add(mDefaultVideoView.findViewById(R.id.item1));
                mAnimationViews.add(mDefaultVideoView.findViewById(com.syrenor.spn.R.id.icon));
                mAnimationViews.add(mDefaultVideoView.findViewById(com.syrenor.spn.R.id.top));
                mAnimationViews.add(mDefaultVideoView.findViewById(com.syrenor.spn.R.id.center));
                mAnimationViews.add(mDefaultVideoView.findViewById(com.syrenor.spn.R.id.bottom));
                mAnimationViews.add(mDefaultVideoView.findViewById(R.id.item2));
                mAnimationViews.add(mDefaultVideoView.findViewById(R.id.icon1));
                mAnimationViews.add(mDefaultVideoView.findViewById(R.id.top1));
                mAnimationViews.add(mDefaultVideoView.findViewById(R.id.center1));
                mAnimationViews.add(mDefaultVideoView.findViewById(R.id.bottom1));
            } else {
                for (int i=0; i<mDefaultOtherView.getChildCount(); i++) {
                    // Each row's root must be a ViewGroup; a plain View root would throw
                    // ClassCastException here.
                    ViewGroup child = (ViewGroup) mDefaultOtherView.getChildAt(i);
                    if (child != null) {
                        for (int j=0; j<child.getChildCount(); j++) {
                            mAnimationViews.add(child.getChildAt(j));
                        }
                    }
                }
            }
        }
        // Stopping first prevents two animators from running on the same view when showDefaultView
        // is called again.
        stopAnim();
        startAnim();
    }

    private void startAnim() {
        // One drawable is shared by every oval view and recoloured by each of their animators.
        GradientDrawable drawable = new GradientDrawable();
        for (int i=0; i<mAnimationViews.size(); i++) {
            View view = mAnimationViews.get(i);
            // The colour runs start, then end, then back to start over 900 ms, so each infinite
            // repeat begins without a visible jump.
            ValueAnimator animator = ValueAnimator.ofArgb(
                    ContextCompat.getColor(YtbApplication.getContext(), R.color.default_anim_start),
                    ContextCompat.getColor(YtbApplication.getContext(), R.color.default_anim_end),
                    ContextCompat.getColor(YtbApplication.getContext(), R.color.default_anim_start));
            animator.setDuration(900);
            // The delay grows by 50 ms per view; for example, the tenth view (i = 9) starts 450 ms
            // after the first, which gives a staggered wave.
            animator.setStartDelay(i * 50);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(animation -> {
                // The two icon ids get an oval background; every other view gets a plain
                // rectangular background colour.
                if (com.syrenor.spn.R.id.icon == view.getId() || R.id.icon1 == view.getId()) {
                    drawable.setShape(GradientDrawable.OVAL);
                    drawable.setColor((Integer) animation.getAnimatedValue());
                    view.setBackground(drawable);
                } else {
                    view.setBackgroundColor((Integer) animation.getAnimatedValue());
                }
            });
            // stopAnim reads the animator back from this tag to cancel it.
            view.setTag(animator);
            animator.start();
        }
    }

    private void stopAnim() {
        if (mAnimationViews == null) {
            return;
        }
        for (View view : mAnimationViews) {
            // A view with no tag was never started or has already been stopped.
            if (view.getTag() == null) {
                continue;
            }
            ValueAnimator animator = (ValueAnimator) view.getTag();
            if (animator != null) {
                // The tag is cleared after stopping, so a later stopAnim pass skips this view.
                animator.cancel();
                animator.end();
                view.setTag(null);
            }
        }
    }


    /**
     * Stops the animations and empties the container 500 ms after the call, and leaves
     * pageStateLayout hidden as showDefaultView set it. A showDefaultView made within that delay
     * is removed when the delay fires.
     */
    protected void hideDefaultView(int type) {
        mFlDefaultContainer.postDelayed(() -> {
            stopAnim();
            mFlDefaultContainer.removeAllViews();
        }, 500);
    }
}
