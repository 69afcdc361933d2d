/*
 * Shows a horizontal row of up to seven fixed TextView items from an inflated layout inside a
 * PopupWindow. addPopItem makes one item visible, titled and clickable, and removeAllItem hides
 * them all. Both showPopupWindow overloads end in the overridden showAtLocation, or in
 * showAsDropDown on the fallback path, and both overrides reapply colors and backgrounds before
 * showing. A click passes the item's type code and mTag to the registered OnPopItemSelectListener,
 * then dismisses the popup on the next message-loop pass.
 */
package com.syrenor.spn.ui;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syrenor.base.BLog;
import com.syrenor.base.util.DensityUtil;
import com.syrenor.spn.R;

public class HorizontalCustomPopupDialog extends PopupWindow implements View.OnClickListener {
	private LayoutInflater mInflater;
	private Context mContext;
	private OnPopItemSelectListener mItemSelectListener;
	private Object mTag;
	private TextView mCopyAll;
	private TextView mCopySelected;
	private TextView mCut;
	private TextView mPaste;
	private TextView mSelect;
	private TextView mPasteAndGo;
	private TextView mTranslate;
	/**
	 * Only addPopItem reads this, for type 9; while it is false that item is hidden instead of
	 * shown.
	 */
	boolean tanslateIsEnable = true;

	
	public HorizontalCustomPopupDialog (Context context) {
		super(context);
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.horizontal_popup_window, null);
		setContentView(view);
		mCopyAll = (TextView) view.findViewById(R.id.url_menu_item_copy_all);
		mCopySelected = (TextView) view
				.findViewById(R.id.url_menu_item_copy_selected);
		mCut = (TextView) view.findViewById(R.id.url_menu_item_cut);
		mPaste = (TextView) view.findViewById(R.id.url_menu_item_paste);
		mSelect = (TextView) view.findViewById(R.id.url_menu_item_select);
		mPasteAndGo = (TextView) view.findViewById(R.id.url_menu_item_paste_and_go);
		mTranslate = (TextView) view.findViewById(R.id.url_menu_item_translate);
	
		// Wrap-content sizing lets the popup shrink to whichever items are currently visible.
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setTouchable(true);
		// Outside-touchable is what makes the window receive the ACTION_OUTSIDE events handled by
		// the interceptor below.
		setOutsideTouchable(true);
		// Not focusable, so the window underneath keeps input focus while the row is showing.
		setFocusable(false);
		setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// An outside touch is consumed and dismisses the popup only while
				// touchOutSideDismiss is true; every other event returns false, so PopupWindow's
				// default handling runs.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					if(touchOutSideDismiss) {
						BLog.i("PopupDebug", "ACTION_OUTSIDE");
						dismiss();
						return true;
					}
				}
				return false;
			}
		});
		update();
	}
	
	private boolean touchOutSideDismiss = true;
	/**
	 * Toggles outside-touchability along with the flag, so turning dismissal off also stops
	 * ACTION_OUTSIDE from being delivered.
	 */
	public void setTouchOutSideDismiss(boolean dismiss) {
		touchOutSideDismiss = dismiss;
		setOutsideTouchable(dismiss);
	}
	
	@Override
	public void dismiss() {
		// Any exception from the platform dismiss is printed and swallowed, so the interceptor,
		// the posted runnable and the show methods never see it.
		try {
			super.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each type code selects one fixed item, and the code is stored as that view's tag for onClick
	 * to report. For example, addPopItem(id, 4) titles mCopyAll with id, tags it 4 and shows it,
	 * and clicking it reports 4. Codes other than 0–4, 8 and 9 do nothing. Repeating a code only
	 * overwrites that item's title.
	 */
	public void addPopItem(final int titleId, final int type) {
		switch (type) {
		case 2:
			mSelect.setTag(type);
			mSelect.setText(titleId);
			mSelect.setVisibility(View.VISIBLE);
			mSelect.setOnClickListener(this);
			break;
		case 8:
			mCut.setTag(type);
			mCut.setText(titleId);
			mCut.setVisibility(View.VISIBLE);
			mCut.setOnClickListener(this);
			break;
		case 3:
			mCopySelected.setTag(type);
			mCopySelected.setText(titleId);
			mCopySelected.setVisibility(View.VISIBLE);
			mCopySelected.setOnClickListener(this);
			break;
		case 4:
			mCopyAll.setTag(type);
			mCopyAll.setText(titleId);
			mCopyAll.setVisibility(View.VISIBLE);
			mCopyAll.setOnClickListener(this);
			break;
		case 0:
			mPaste.setTag(type);
			mPaste.setText(titleId);
			mPaste.setVisibility(View.VISIBLE);
			mPaste.setOnClickListener(this);
			break;
		case 1:
			mPasteAndGo.setTag(type);
			mPasteAndGo.setText(titleId);
			mPasteAndGo.setVisibility(View.VISIBLE);
			mPasteAndGo.setOnClickListener(this);
			break;
		case 9:
			if(tanslateIsEnable) {
				mTranslate.setTag(type);
				mTranslate.setText(titleId);
				mTranslate.setVisibility(View.VISIBLE);
				mTranslate.setOnClickListener(this);
			} else {
				mTranslate.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Only visibility is reset; tags, titles and listeners stay, and addPopItem sets them all
	 * again when an item is re-enabled.
	 */
	public void removeAllItem() {
		mCopyAll.setVisibility(View.GONE);
		mCopySelected.setVisibility(View.GONE);
		mCut.setVisibility(View.GONE);
		mPaste.setVisibility(View.GONE);
		mSelect.setVisibility(View.GONE);
		mPasteAndGo.setVisibility(View.GONE);
		mTranslate.setVisibility(View.GONE);
		
	}
	
	/**
	 * x and y are placed from the top-left of the activity's decor view. The context must be an
	 * Activity, because it is cast here without a check.
	 */
	public void showPopupWindow(int x,int y){
		if (((Activity) mContext).isFinishing()) {
			return;
		}
		// Dismissing first lets a repeat call move an already visible popup.
		if (isShowing()) {
			dismiss();
		}
		setAnimationStyle(R.style.popwindow_anim_style_left);
		showAtLocation(((Activity)mContext).getWindow().getDecorView(), Gravity.LEFT | Gravity.TOP,x,y);
	}
	
	/**
	 * The y position comes from calculatePopWindowPos. A negative x falls back to the anchor's
	 * left edge on screen, and needFixXPos pushes y down by 34dp. If placement throws, the popup
	 * is shown as a plain drop-down below the anchor.
	 */
	public void showPopupWindow(View anchor, int x, boolean needFixXPos) {
		if (mContext instanceof Activity
				&& ((Activity) mContext).isFinishing()) {
			return;
		}
		if (isShowing()) {
			dismiss();
		}
		try {
			int[] rawPos = calculatePopWindowPos(anchor, getContentView());
			int[] anchorPos = new int[2];
			anchor.getLocationOnScreen(anchorPos);
			
			showAtLocation(anchor, Gravity.START | Gravity.TOP, x < 0 ? anchorPos[0] : x, rawPos[1] + (needFixXPos ? DensityUtil.dip2px(mContext,34) : 0));
		} catch (Exception e) {
			BLog.e("CustomPopupWindow", "pop显示位置异常：" + e.getMessage());
			this.showAsDropDown(anchor, 0 ,0);
		}
	}
	
	/**
	 * Returns a screen position {x, y}: right-aligned to the screen, and below the anchor unless
	 * the space under it is shorter than the popup.
	 */
	private static int[] calculatePopWindowPos(final View anchorView, final View contentView) {
		final int windowPos[] = new int[2];
		final int anchorLoc[] = new int[2];
		// 获取锚点View在屏幕上的左上角坐标位置
		anchorView.getLocationOnScreen(anchorLoc);
		final int anchorHeight = anchorView.getHeight();
		// 获取屏幕的高宽
		final int screenHeight = DensityUtil.getScreenHeight(anchorView.getContext());
		final int screenWidth = DensityUtil.getScreenWidth(anchorView.getContext());
		// Zero specs mean UNSPECIFIED, so the content reports its natural size even though it is
		// not shown yet.
		contentView.measure(0, 0);
		// 计算contentView的高宽
		final int windowHeight = contentView.getMeasuredHeight();
		final int windowWidth = contentView.getMeasuredWidth();
		// 判断需要向上弹出还是向下弹出显示
		final boolean isNeedShowUp = (screenHeight - anchorLoc[1] - anchorHeight < windowHeight);
		if (isNeedShowUp) {
			windowPos[0] = screenWidth - windowWidth;
			windowPos[1] = anchorLoc[1] - windowHeight;
		} else {
			windowPos[0] = screenWidth - windowWidth;
			windowPos[1] = anchorLoc[1] + anchorHeight;
		}
		return windowPos;
	}
	
	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		onThemeChanged(false);
		super.showAtLocation(parent, gravity, x, y);
	}
	
	@Override
	public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
		onThemeChanged(false);
		super.showAsDropDown(anchor, xoff, yoff, gravity);
	}
	
	/**
	 * Gives all seven items the same text color and pressed-state background, and puts the shadow
	 * drawable behind the row.
	 */
	public void onThemeChanged(boolean isNight) {	
		// 主题切换
			int color =mContext.getResources().getColor(
					R.color.g1_d);
			mCopyAll.setTextColor(color);
			mCopySelected.setTextColor(color);
			mCut.setTextColor(color);
			mPaste.setTextColor(color);
			mSelect.setTextColor(color);
			mPasteAndGo.setTextColor(color);
			mTranslate.setTextColor(color);
			setBackgroundDrawable(mContext.getResources().getDrawable(
					R.drawable.collect_menubg_shadow_day));
			int pressBgResId = R.drawable.common_item_press_bg_d;

			mCopyAll.setBackgroundResource(pressBgResId);
			mCopySelected.setBackgroundResource(pressBgResId);
			mCut.setBackgroundResource(pressBgResId);
			mPaste.setBackgroundResource(pressBgResId);
			mSelect.setBackgroundResource(pressBgResId);
			mPasteAndGo.setBackgroundResource(pressBgResId);
			mTranslate.setBackgroundResource(pressBgResId);
	}

	public void setOnItemSelectListener(OnPopItemSelectListener mPopSelectListener) {
		this.mItemSelectListener = mPopSelectListener;
	}
	
	@Override
	public void onClick(View v) {
		if(mItemSelectListener != null) {
			// Only items enabled through addPopItem get this listener, so the tag here is always
			// the Integer type code.
			mItemSelectListener.onPopItemSelected((Integer)v.getTag(), mTag);
		}
		// Posting defers the dismiss until the current click dispatch has returned, so the popup
		// is not torn down while its own view is handling the event.
		getContentView().post(new Runnable() {
			
			@Override
			public void run() {
				dismiss();
				
			}
		});
		
	}

}
