/*
 * Shows a right-aligned dialog that lists strings as tappable rows and reports the chosen index.
 * setDataList stores the strings and selected index and redraws the rows if the view already
 * exists; otherwise onViewCreated binds them. Tapping a row other than the selected one calls
 * SelectItem.select with that row's position, and every tap on a row or on the area around the
 * rows dismisses the dialog. TopMatchScrollView only logs its measure, size and layout values and
 * otherwise behaves as a plain ScrollView.
 */
package com.syrenor.videoplayer.exo;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syrenor.videoplayer.R;
import com.common.unit.ALog;
import com.common.unit.Tools;

import java.util.ArrayList;
import java.util.List;

public class LandscapeVideoListFragment extends DialogFragment {
    private int dp_24;
    private int dp_32;
    private int dp_16;
    private ViewGroup rootView;
    private View rootViewTrue;
    /**
     * Starts empty so setData has no rows to build until setDataList supplies data.
     */
    private List<String> dataList = new ArrayList<>();
    private SelectItem mSelectItem;
    /**
     * Position of the highlighted row; a tap on that same position dismisses without calling the
     * listener.
     */
    private int selectIndex;
    private List<Integer> resList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CustomDialog_b);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after onActivityCreated, so the attributes set here replace the
        // MATCH_PARENT layout set there.
        Window dialogWindow = getDialog().getWindow();
        dialogWindow.setGravity(Gravity.RIGHT | Gravity.TOP);
        dialogWindow.setWindowAnimations(R.style.AnimaDialogRightAdd);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0x00));
        //  dialog的内容样式应该与dialog样式结合起来,内容至少应当占满dialog.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager mWindowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.getDefaultDisplay().getMetrics(dm);

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The width from the display metrics is overwritten two lines below, so the window ends
        // 288 dp wide (144 dp × 2) and 48 dp taller than the display.
        lp.width = dm.widthPixels;
        lp.height = dm.heightPixels + Tools.dip2px(getContext(), 48);
        lp.width = Tools.dip2px(getContext(), 144) * 2;
        dialogWindow.setAttributes(lp); //使自定义的dialog设置生效，要最后设置
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        // The window feature must be requested before the dialog's content is attached; after
        // that, requestFeature throws. STYLE_NO_TITLE has already asked for it by then.
        if (!window.hasFeature(Window.FEATURE_NO_TITLE)) window.requestFeature(Window.FEATURE_NO_TITLE);
        super.onActivityCreated(savedInstanceState);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00));
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_player_speed_choose_layout_new, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootViewTrue = view;
        // Rows have click listeners and consume their own touches, so only a touch that reaches
        // the root outside the rows dismisses the dialog here.
        rootViewTrue.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    dismissAllowingStateLoss();
                    return true;
                }
                return false;
            }
        });
        rootView = view.findViewById(R.id.content);
        // A 46 dp top and bottom padding keeps the rows away from the window edges.
        rootView.setPadding(0, Tools.dip2px(rootView.getContext(), 46), 0, Tools.dip2px(rootView.getContext(), 46));
        dp_24 = Tools.dip2px(rootView.getContext(), 24);
        dp_32 = Tools.dip2px(rootView.getContext(), 32);
        dp_16 = Tools.dip2px(rootView.getContext(), 16);
        setData();
    }

    private void setData() {
        // A null or empty list leaves any existing rows in place; clearData is what empties the
        // container.
        if (dataList != null && dataList.size() > 0) {
            rootView.removeAllViews();
            // Each inflate attaches one row to rootView, so child i lines up with dataList
            // position i in the loop below.
            for (String ignored : dataList) {
                View.inflate(rootView.getContext(), R.layout.dialog_video_details_list_item, rootView);
            }
            int i = 0;
            for (String data : dataList) {
                FrameLayout itemView = (FrameLayout) rootView.getChildAt(i);
                // The tag holds the row's position, which the click listener reads back as the
                // selected index.
                itemView.setTag(i);
                itemView.setOnClickListener(mOnClickListener);
                TextView textView = itemView.findViewById(R.id.subtitle);
                FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) textView.getLayoutParams();
                frameLayoutParams.leftMargin = Tools.dip2px(rootView.getContext(), 56);
                // The selected row gets a blue text and light background; the others get white
                // text, no background and a hidden icon.
                if (selectIndex == i) {
                    textView.setTextColor(0xFF536DFE);
                    itemView.setBackground(Tools.getCornerDrawable(0xFFE8EAF6, 0));
                } else {
                    textView.setTextColor(0xFFFFFFFF);
                    itemView.findViewById(R.id.image).setVisibility(View.GONE);
                    itemView.setBackground(null);
                }

                textView.setText(data);
                try {
                    // When icon resources are given, every row's icon is made visible again here,
                    // including rows hidden above. Any exception from the lookup is only printed.
                    if (resList != null) {
                        ImageView imageView = itemView.findViewById(R.id.image);
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setBackgroundResource(resList.get(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                i++;
            }
        }
    }

    public void setDataList(List<String> dataList, int selectIndex) {
        this.selectIndex = selectIndex;
        this.dataList = dataList;
        // Rows are rebuilt whenever the view exists, so new text or a new selection is redrawn
        // here. Before the view exists, onViewCreated binds the data.
        if (rootView != null)
            setData();
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (mSelectItem != null) {
                    // The tag was set as an Integer in setData and is unboxed back to the row
                    // position here.
                    int index = (int) v.getTag();
                    if (selectIndex != index)
                        mSelectItem.select(index);
                }
                dismissAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    public void clearData() {
        if (rootView != null) {
            rootView.removeAllViews();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // Committing with state loss allowed lets the dialog be added even after the host has
            // saved its state.
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
            int[] location = new int[2];
            rootViewTrue.getLocationOnScreen(location);
            ALog.i("LandscapeVideoListFragment-onLayout-xy[1]->" + location[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setSelectItem(SelectItem mSelectItem) {
        this.mSelectItem = mSelectItem;
    }

    public interface SelectItem {

        void select(int index);

    }

    public static class TopMatchScrollView extends ScrollView {

        public TopMatchScrollView(Context context) {
            super(context);
        }

        public TopMatchScrollView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The measured size comes entirely from ScrollView; this override only logs the width
            // mode and size.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            ALog.i("LandscapeVideoListFragment-onSizeChanged-widthMode->" + widthMode + "-widthSize->" + widthSize + "-widthSize->" + (widthMode == MeasureSpec.UNSPECIFIED ? "UNSPECIFIED" :
                    (widthMode == MeasureSpec.EXACTLY ? "EXACTLY" : "AT_MOST")));
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            ALog.i("LandscapeVideoListFragment-onSizeChanged-w->" + w + "-h->" + h + "-144dp->" + Tools.dip2px(getContext(), 144));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The layout is left to ScrollView; the on-screen top is logged next to the top from
            // the parent.
            super.onLayout(changed, l, t, r, b);
            int[] location = new int[2];
            this.getLocationOnScreen(location);
            ALog.i("LandscapeVideoListFragment-onLayout-t->" + t + "-xy[1]->" + location[1]);
        }
    }
}
