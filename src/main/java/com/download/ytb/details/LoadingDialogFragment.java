/*
 * Shows a small centred loading dialog with an optional "text" argument and places its spinner
 * block either mMarginTop below the top or in the centre. It plays a frame animation from a
 * drawable, and on destroy stops it and calls the registered CallBack.
 */
package com.download.ytb.details;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syrenor.spn.R;
import com.common.unit.ALog;

public class LoadingDialogFragment extends DialogFragment {
    private TextView tv_text;

    private int mMarginTop;
    private ImageView iv_close, progressBar;
    private CallBack mCallBack;
    /**
     * Gate for the one-time start in onResume; the animation and close button are touched only
     * while it is true.
     */
    boolean onResume_first_mark;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ALog.i("200713p-LoadingDialogFragment-onCreate-01->");
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialog);
    }

    @Override
    public void onStart() {
        ALog.i("200713p-LoadingDialogFragment-onStart-01->");
        super.onStart();
        Window dialogWindow = getDialog().getWindow();
        dialogWindow.setGravity(Gravity.CENTER); //上下左右居中，默认效果就是这个
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//消除边框
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = dm.widthPixels;
        lp.height = dm.heightPixels;
        // The final window size is a 120dp square.
        lp.width = getResources().getDimensionPixelSize(R.dimen.dimen_120dp);
        lp.height = getResources().getDimensionPixelSize(R.dimen.dimen_120dp);
        dialogWindow.setAttributes(lp);
    }

    private void startAnim(ImageView pbLoading) {
        if (pbLoading != null) {
            // Loads the frame-animation drawable and starts it; a null view is ignored.
            pbLoading.setImageResource(R.drawable.progress_loading_anim);
            AnimationDrawable anim = (AnimationDrawable) pbLoading.getDrawable();
            anim.start();
        }
    }

    private void stopAnim(ImageView pbLoading) {
        if (pbLoading != null) {
            // Reloads the same drawable before stopping, so the stop acts on the drawable the view
            // holds afterwards.
            pbLoading.setImageResource(R.drawable.progress_loading_anim);
            AnimationDrawable anim = (AnimationDrawable) pbLoading.getDrawable();
            anim.stop();
        }
    }

    @Override
    public void onResume() {
        ALog.i("200713p-LoadingDialogFragment-onResume-01->");
        super.onResume();
        if(onResume_first_mark){
            // Cleared first so later resumes do not restart the animation.
            onResume_first_mark = false;
            startAnim(progressBar);
            if (iv_close != null) iv_close.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.download.ytbgp.R.layout.loading_dialog, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ALog.i("200713p-ListDownDialogFragment-onViewCreated-01->");
        super.onViewCreated(view, savedInstanceState);

        tv_text = (TextView) view.findViewById(com.download.ytbgp.R.id.tv_text);
        if (getArguments()!=null) {
            String text = getArguments().getString("text", "");
            // An empty or missing "text" leaves the layout's own text in place.
            if (!(text == null || text.equals(""))) {
                tv_text.setText(text);
            }
        }
        progressBar = (ImageView) view.findViewById(com.download.ytbgp.R.id.pbLoading);
        RelativeLayout pbLoading_layout=(RelativeLayout)view.findViewById(com.download.ytbgp.R.id.pbLoading_layout);
        RelativeLayout.LayoutParams pbLoading_layout_layoutParams=(RelativeLayout.LayoutParams)pbLoading_layout.getLayoutParams();
        // A positive mMarginTop places the spinner block that far below the top; otherwise it is
        // centred in its parent, where -1 in addRule stands for true.
        if(mMarginTop>0){
            pbLoading_layout_layoutParams.setMargins(0,mMarginTop,0,0);
        }else{
            pbLoading_layout_layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
        }
        pbLoading_layout.setLayoutParams(pbLoading_layout_layoutParams);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Committed with state loss allowed, so showing after the activity saved its state does
        // not throw; failures are printed and ignored.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Implemented by callers to hear that the dialog went away; close() runs from onDestroy.
     */
    public interface CallBack {
        void close();
    }
    @Override
    public void onDestroy() {
        // Errors while stopping or in the callback are printed, so super.onDestroy still runs.
        try {
            stopAnim(progressBar);
            if (mCallBack != null) {
                mCallBack.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

}
