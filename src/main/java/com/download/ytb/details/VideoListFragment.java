/*
 * Shows a frameless dialog pinned to the bottom of the screen that lists strings as tappable rows
 * and reports which one the user picks. A caller passes the strings and the highlighted position
 * through setDataList, optional drawable ids through setResList and a SelectItem callback, then
 * calls show. Once the view exists, setData builds one row per string inside rootView. A tap reads
 * the row's position from its tag, reports it when it differs from the highlighted one, and closes
 * the dialog.
 */
package com.download.ytb.details;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syrenor.spn.R;
import com.common.unit.Tools;

import java.util.ArrayList;
import java.util.List;

public class VideoListFragment extends DialogFragment {
    private SelectItem mSelectItem;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(com.download.ytbgp.R.style.AnimaDialogAdd);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getContext().getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getMetrics(metrics);
        WindowManager.LayoutParams params = window.getAttributes();


        // The dialog spans the full display width in pixels. The height taken from the display is
        // replaced on the next line, so the dialog is only as tall as its rows.
        params.width = metrics.widthPixels;
        params.height = metrics.heightPixels;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        window.setAttributes(params);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(com.download.ytbgp.R.layout.dialog_video_details_list, container, false);
    }


    private ViewGroup rootView;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view.findViewById(com.download.ytbgp.R.id.rootView);
        dp_24 = Tools.dip2px(rootView.getContext(), 24);
        dp_32 = Tools.dip2px(rootView.getContext(), 32);
        dp_16 = Tools.dip2px(rootView.getContext(), 16);
        setData();
    }

    private List<Integer> resList;
    private int dp_24, dp_32, dp_16;

    /**
     * Leaves earlier rows in place when there are no strings. Otherwise it clears rootView and
     * inflates one row per string straight into it, then walks the strings again so that child i
     * always shows dataList.get(i).
     */
    private void setData() {
        if (dataList != null && dataList.size() > 0) {
            rootView.removeAllViews();
            for (String item : dataList) {
                View.inflate(rootView.getContext(), R.layout.dialog_video_details_list_item, rootView);
            }
            int pos = 0;
            for (String item : dataList) {
                FrameLayout frame = (FrameLayout) rootView.getChildAt(pos);
                frame.setTag(pos);
                frame.setOnClickListener(mOnClickListener);
                // The highlighted row gets a tinted background. Other rows lose their background
                // and have their image hidden, which the resList branch below turns back on.
                if (selectIndex == pos) {
                    TextView subtitle = frame.findViewById(R.id.subtitle);
                    subtitle.setVisibility(View.VISIBLE);
                    frame.setBackground(Tools.getCornerDrawable(0xFFE8EAF6, 0));
                } else {
                    frame.findViewById(R.id.image).setVisibility(View.GONE);
                    frame.setBackground(null);
                }
                TextView textView = frame.findViewById(R.id.subtitle);
                textView.setText(item);
                // When resList is set, each row shows resList.get(pos). If resList is shorter than
                // dataList, the extra rows throw here; the exception is printed and the loop moves
                // on.
                try {
                    if (resList != null) {
                        ImageView imageView = frame.findViewById(R.id.image);
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), resList.get(pos)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                pos++;
            }
        }
    }

    public void setResList(List<Integer> list) {
        resList = list;
    }

    private List<String> dataList = new ArrayList<>();
    private int selectIndex;

    /**
     * Before the view exists, this only stores the values for onViewCreated. Afterwards it
     * rebuilds only when the list length differs from the row count, so a list of equal length or
     * a new index alone changes nothing on screen.
     */
    public void setDataList(List<String> list, int index) {
        selectIndex = index;
        dataList = list;
        if (rootView != null && rootView.getChildCount() != dataList.size()) {
            setData();
        }
    }


    /**
     * Tapping the row that is already highlighted skips the callback. Every tap closes the dialog,
     * allowing state loss, so it also works after the host has saved its state.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (mSelectItem != null) {
                    int finalIndex = (int) v.getTag();
                    if (selectIndex != finalIndex) {
                        mSelectItem.select(finalIndex);
                    }
                }
                dismissAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Clears the rows but keeps dataList. A later non-empty setDataList rebuilds the rows, because
     * a child count of zero never matches its length.
     */
    public void clearData() {
        if (rootView != null) {
            rootView.removeAllViews();
        }
    }


    public VideoListFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Commits the add allowing state loss, so showing after the host has saved its state does not
     * throw. Any other failure is printed and the dialog stays hidden.
     */
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    public interface SelectItem {
        void select(int index);
    }

    public void setSelectItem(SelectItem selectItem) {
        this.mSelectItem = selectItem;
    }
}
