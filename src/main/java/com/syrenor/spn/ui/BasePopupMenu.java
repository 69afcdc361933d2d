package com.syrenor.spn.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu that slides over the activity's content: a dimmed cover (a tap on it hides the menu) with
 * the subclass's views at the bottom. The menus on screen are listed in sShowingMenus.
 */
public abstract class BasePopupMenu {
    public static final List<BasePopupMenu> sShowingMenus = new ArrayList<>();

    protected final Activity mActivity;
    private FrameLayout mCover;

    public BasePopupMenu(Activity activity) {
        mActivity = activity;
    }

    /** Adds the menu's views to the container. */
    public abstract void attachMenuView(ViewGroup container);

    public void updateUIByIsNight(boolean isNight) {
    }

    public boolean isShowing() {
        return mCover != null && mCover.getParent() != null;
    }

    /** Returns false when the menu is already showing or the activity is finishing. */
    public boolean show() {
        if (isShowing() || mActivity.isFinishing()) {
            return false;
        }
        mCover = new FrameLayout(mActivity);
        mCover.setBackgroundColor(Color.argb(0x66, 0, 0, 0));
        mCover.setOnClickListener(v -> hide(true));
        FrameLayout menu = new FrameLayout(mActivity);
        menu.setClickable(true);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM);
        mCover.addView(menu, lp);
        attachMenuView(menu);
        updateUIByIsNight(false);
        ViewGroup content = mActivity.findViewById(android.R.id.content);
        content.addView(mCover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        sShowingMenus.add(this);
        return true;
    }

    public void hide(boolean anim) {
        if (mCover != null && mCover.getParent() instanceof ViewGroup) {
            ((ViewGroup) mCover.getParent()).removeView(mCover);
        }
        sShowingMenus.remove(this);
    }
}
