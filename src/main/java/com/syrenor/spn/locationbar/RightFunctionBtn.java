/*
 * Shows the right-hand control of a location bar as one icon for stop or refresh, or as a download
 * view, depending on a Mode. setMode records the mode and redraws only when it changes, and init
 * sets MODE_STOP once the layout is inflated. Taps on either the icon or the download view go to
 * one listener along with the current mode. setIsAudio picks the download label text.
 */
package com.syrenor.spn.locationbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrenor.spn.R;

public class RightFunctionBtn extends RelativeLayout implements View.OnClickListener {
    private ImageView mIconBtn;
    private View downlaodVideoBtn;
    private ImageView downloadVideoBtnIcon;
    private TextView downloadVideoBtnTxt;
    private RightFunctionClickListener mListener;

    /**
     * Starts as MODE_UNKNOWN so that the MODE_STOP set in init differs and triggers the first UI
     * update; volatile makes each write visible to getMode on other threads.
     */
    private volatile Mode mCurrentMode = Mode.MODE_UNKNOWN;

    public RightFunctionBtn(Context context) {
        super(context);
        init();
    }

    public RightFunctionBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Inflates into this layout itself, so the ids below are found among its own children;
        // both clickable views then route to onClick.
        inflate(getContext(), R.layout.urlbar_rightfunc, this);
        mIconBtn = (ImageView) findViewById(R.id.icon_btn);
        downlaodVideoBtn =findViewById(R.id.download_video_btn);
        downloadVideoBtnTxt = (TextView) findViewById(R.id.download_video_btn_txt);
        downloadVideoBtnIcon = (ImageView) findViewById(R.id.download_video_btn_img);
        mIconBtn.setOnClickListener(this);
        downlaodVideoBtn.setOnClickListener(this);
        setMode(Mode.MODE_STOP);
    }

    public RightFunctionClickListener getListener() {
        return mListener;
    }

    public void setListener(RightFunctionClickListener listener) {
        this.mListener = listener;
    }

    public Mode getMode() {
        return mCurrentMode;
    }

    public void setMode(Mode mode) {
        // Setting the current mode again does nothing, so views are only touched on a real change.
        if (mCurrentMode != mode) {
            mCurrentMode = mode;
            updateUIByMode();
        }
    }

    @Override
    public void onClick(View v) {
        // Read once into a local so the null check and the call use the same listener even if
        // setListener runs in between.
        RightFunctionClickListener listener = mListener;
        if (listener != null) {
            // Both views report the current mode, so the listener tells actions apart by mode, not
            // by which view was tapped.
            if(v==mIconBtn){
                listener.onRightFunctionClick(mCurrentMode);
            }else if(v==downlaodVideoBtn){
                listener.onRightFunctionClick(mCurrentMode);
            }
        }
    }

    private void updateUIByMode() {
        switch (mCurrentMode) {
            case MODE_STOP:
                mIconBtn.setImageResource(R.drawable.abc_searchbar_stop_d);
                downlaodVideoBtn.setVisibility(View.GONE);
                mIconBtn.setVisibility(View.VISIBLE);
                break;
            case MODE_REFRESH:
                mIconBtn.setImageResource(R.drawable.abc_search_refresh_d);
                downlaodVideoBtn.setVisibility(View.GONE);
                mIconBtn.setVisibility(View.VISIBLE);
                break;
            // The icon's image is left as it was; the stop and refresh cases set it again when the
            // mode leaves download.
            case MODE_VIDEO_DOWNLOAD:
                downlaodVideoBtn.setVisibility(View.VISIBLE);
                mIconBtn.setVisibility(View.GONE);
                break;
            // MODE_UNKNOWN leaves the views as they were.
            default:
                break;
        }
    }

    /**
     * Only the label text changes; whether the download view shows still follows the mode.
     */
    public void setIsAudio(boolean isAudio){
        if(isAudio){
            downloadVideoBtnTxt.setText(getContext().getResources().getString(R.string.download_audio));
        }else{
            downloadVideoBtnTxt.setText(getContext().getResources().getString(R.string.download_video));
        }
    }

    public enum Mode {
        MODE_UNKNOWN,
        MODE_STOP,
        MODE_REFRESH,
        MODE_VIDEO_DOWNLOAD
    }

    public interface RightFunctionClickListener {
        void onRightFunctionClick(Mode mode);
    }

}
