/*
 * Runs the wait step of a video download: a cached analysis for the "videoId" argument is used at
 * once, otherwise an AnalysisThread runs with this fragment as its PlayAnalysisHelper and
 * uiHandler as its handler. A success stores fresh results in the cache, opens WebDownLoadDialog
 * and dismisses; an error toasts and dismisses. The cancel flag, set by the close button or any
 * key release, makes later callbacks do nothing. A looping animator fills the seek bar while
 * waiting and is abandoned in onDestroy.
 */
package com.download.ytb.details;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syrenor.spn.R;
import com.syrenor.spn.downwebvideo.WebDownLoadDialog;
import com.common.unit.ALog;
import com.common.unit.AbandonHandler;
import com.common.unit.FlurryUtil;
import com.common.unit.MValueAnimator;
import com.download.ytb.details.preAnalysis.PreThreadPoolExecutor;
import com.download.ytb.utils.YtbUtils;
import com.google.android.exoplayer3.ExoPlaybackException;
import com.syravel.down.webdata.bean.WebDownInfo;

/**
 * Bottom strip dialog showing looping progress while the video named by the "videoId" argument is
 * analysed; dismisses itself when that id is missing or empty. The analysed video opens the
 * quality dialog (WebDownLoadDialog); a failed analysis shows the error text.
 */
public class ListDownDialogFragment extends DialogFragment implements PlayAnalysisHelper {
    private SeekBar seekBar;
    /**
     * Milliseconds per sweep of the progress bar.
     */
    int valueAnimator_during = 2200;
    MValueAnimator valueAnimator=MValueAnimator.ofMFloat(0f,1f);
    boolean valueAnimator_show=false;
    /**
     * Once true, preparePlay and onPlayerError return at once.
     */
    protected volatile boolean cancel = false;
    private String videoId = "";
    private OnDestroyListener onDestroyListener;
    private WebDownLoadDialog.OnStartDownLoadListener mOnStartDownLoadListener;
    private OnGetDataSucListener mOnGetDataSucListener;
    private String from;
    /**
     * Passed to AnalysisThread, which posts its callbacks through it.
     */
    private final AbandonHandler uiHandler = new AbandonHandler();

    public ListDownDialogFragment(){
        this("");
    }

    /**
     * A null source is stored as "", so the analytics events get a non-null type.
     */
    public ListDownDialogFragment(String from){
        this.from = from;
        if(this.from==null)this.from = "";
    }



    /**
     * Dialog that turns key input into cancellation: key-down is swallowed, so the system back
     * handling never dismisses it, and releasing any key, back included, cancels the analysis.
     */
    public class MDialog extends Dialog {
        public MDialog(Context context, int themeResId) {
            super(context, themeResId);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            deal_cancel();
            return true;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return true;
        }
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ALog.i("200713p-ListDownDialogFragment-onCreateDialog-01->");
        Dialog dialog = new MDialog(requireContext(), getTheme());
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ALog.i("200713p-ListDownDialogFragment-onCreate-01->");
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFullTransparentAddUp);
    }

    @Override
    public void onStart() {
        ALog.i("200713p-ListDownDialogFragment-onStart-01->");
        super.onStart();
        Window dialogWindow = getDialog().getWindow();
        //左右上下位置 default:CENTER 底部居中
        dialogWindow.setGravity(Gravity.BOTTOM);
        //有个默认的动画 ,这是取消默认,之后展示的动画就边了
        dialogWindow.setWindowAnimations(com.download.ytbgp.R.style.AnimaDialogAdd);

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The window is a bottom-anchored strip as wide as the screen and 48dp high.
        lp.width = dm.widthPixels;
        lp.height = getResources().getDimensionPixelSize(R.dimen.dimen_48dp);
        dialogWindow.setAttributes(lp);
    }

    @Override
    public void onResume() {
        ALog.i("200713p-ListDownDialogFragment-onResume-01->");
        super.onResume();
        // Starts only after onViewCreated has found the seek bar, and only once, since onResume
        // runs again after every pause.
        if(null!=seekBar & !valueAnimator_show){
            valueAnimator_show=true;
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        if (!((MValueAnimator) animation).abandon) {
                            float fraction = (float) animation.getAnimatedValue();
                            // Progress runs from 0 to 95 along the decelerating curve, so a value
                            // of 0.5 gives 47; the abandon flag set in onDestroy stops late frames
                            // from touching the view.
                            seekBar.setProgress((int) (fraction * 95));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {

                }
                @Override
                public void onAnimationEnd(Animator animation) {
                }
            });
            valueAnimator.setInterpolator(new DecelerateInterpolator());
            valueAnimator.setDuration(valueAnimator_during);
            // Near-endless restarts keep the bar sweeping until the dialog is destroyed.
            valueAnimator.setRepeatCount(Integer.MAX_VALUE-100);
            valueAnimator.setRepeatMode(ValueAnimator.RESTART);
            valueAnimator.start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ALog.i("200713p-ListDownDialogFragment-onCreateView-01->");
        return inflater.inflate(com.download.ytbgp.R.layout.fragment_list_down, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ALog.i("200713p-ListDownDialogFragment-onViewCreated-01->");
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            videoId = getArguments().getString("videoId", "");
        }
        // Without a non-empty id there is nothing to analyse, so the dialog closes at once and
        // shows a hint.
        if (videoId == null || videoId.equals("")) {
            dismissAllowingStateLoss();
            Toast.makeText(getContext(),R.string.videoId_empty_hint, Toast.LENGTH_SHORT).show();
            return;
        }

        FlurryUtil.logEvent("dl_flow_download_click", "type", from);
        seekBar = (SeekBar) view.findViewById(com.download.ytbgp.R.id.line_seekbar);

        view.findViewById(com.download.ytbgp.R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deal_cancel();
            }
        });
        // The analysis the pre-analysis or details left in the cache is used; else the watch page
        // is analysed on the pre-analysis pool, its result handed back on this thread.
        PreparePlayParameter cached = PreThreadPoolExecutor.put_get_Parameter(videoId, null);
        if (cached != null) {
            preparePlay(cached, true);
        } else {
            PreThreadPoolExecutor.getInstance().execute(new AnalysisThread(this, uiHandler, YtbUtils.getVideoPlayPage(videoId)));
        }
    }

    @Override
    public void preparePlay(PreparePlayParameter preparePlayParameter, boolean isCache) {
        // A result arriving after deal_cancel opens nothing.
        if (cancel || !isAdded()) return;
        // Only fresh results are stored under the video id, so the next open for this id takes the
        // cached branch in onViewCreated.
        if (!isCache) PreThreadPoolExecutor.put_get_Parameter(videoId, preparePlayParameter);
        // The quality dialog is opened on the activity before this dialog dismisses itself.
        showWebDownLoadDialog(getActivity(), videoId, preparePlayParameter.hWebDownInfo, from, mOnStartDownLoadListener);
        dismissAllowingStateLoss();
    }

    @Override
    public void onPlayerError(ExoPlaybackException error, int action, String msg) {
        // Ignored once the analysis is cancelled or the fragment is detached, since the toast and
        // the dismissal need an attached fragment.
        if (cancel || !isAdded()) return;
        Toast.makeText(getContext(), R.string.youtube_analy_other_error, Toast.LENGTH_SHORT).show();
        dismissAllowingStateLoss();
    }

    @Override
    public void dealReCaptcha(Exception e) {
        // A reCAPTCHA block is handled like any other analysis error.
        onPlayerError(null, -1, e.toString());
    }

    /**
     * Opens the quality dialog for an analysed video with the bundle a search result's download
     * builds (key "Youtube", its watch page as page and source).
     */
    public static void showWebDownLoadDialog(Context context, String videoId, WebDownInfo info, String from,
                                             WebDownLoadDialog.OnStartDownLoadListener listener) {
        Bundle bundle = new Bundle();
        bundle.putString("web_down_key", "Youtube");
        bundle.putString("web_down_url", YtbUtils.getVideoPlayPage(videoId));
        bundle.putString("down_src_url", YtbUtils.getVideoPlayPage(videoId));
        bundle.putSerializable("web_down_bean", info);
        bundle.putString("down_from_key", from);
        WebDownLoadDialog loadDialog = new WebDownLoadDialog(context);
        loadDialog.setOnStartDownLoadListener(listener);
        loadDialog.setBundleParm(bundle);
        loadDialog.show();
    }
    /**
     * The flag is set before dismissing, so a result already queued on uiHandler is dropped when
     * it runs.
     */
    private void deal_cancel(){
        cancel = true;
        FlurryUtil.logEvent("dl_flow_analyse_cancel", "type", from);
        dismissAllowingStateLoss();
    }

    public interface OnDestroyListener {
        void onDestroy();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnDestroyListener(OnDestroyListener onDestroyListener) {
        this.onDestroyListener = onDestroyListener;
    }
    @Override
    public void onDestroy() {
        ALog.i("200713p-ListDownDialogFragment-onDestroy-01->");
        // Marks the animator abandoned before cancelling it so update callbacks stop writing to
        // the seek bar, then drops it.
        if(valueAnimator!=null){
            valueAnimator.abandon=true;
            valueAnimator.cancel();
            valueAnimator=null;
        }
        // The listener is told after the animation stops and before the fragment's own teardown.
        if (onDestroyListener != null) {
            onDestroyListener.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Passed on to WebDownLoadDialog when the analysis succeeds.
     */
    public void setOnStartDownLoadListener(WebDownLoadDialog.OnStartDownLoadListener onStartDownLoadListener) {
        this.mOnStartDownLoadListener = onStartDownLoadListener;
    }

    public interface OnGetDataSucListener{

    }

    public void setmOnGetDataSucListener(OnGetDataSucListener onGetDataSucListener) {
        this.mOnGetDataSucListener = onGetDataSucListener;
    }
}
