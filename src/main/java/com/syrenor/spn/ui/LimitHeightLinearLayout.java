/*
 * Vertical LinearLayout variant whose height is capped at 80% of the default display's height,
 * whatever the parent allows.
 */
package com.syrenor.spn.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class LimitHeightLinearLayout extends LinearLayout {

	public LimitHeightLinearLayout(Context context) {
		super(context);
	}

	public LimitHeightLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LimitHeightLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			int windowHeight = getScreenHeight(getContext());
			// Example: a 2000px display gives an AT_MOST limit of 1600px. The parent's own height
			// spec is replaced, not combined.
			int specHeight = (int) (0.8 * windowHeight);
			int heightModel = MeasureSpec.AT_MOST;
			heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(specHeight,heightModel);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@SuppressWarnings("deprecation")
	private int getScreenHeight(Context paramContext) {
		return ((WindowManager) paramContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
	}
}
