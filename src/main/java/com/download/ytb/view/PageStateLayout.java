/*
 * Inflates one text view into itself and switches its text between the empty and error messages.
 * mShowingError records which one is shown, so the single click handler set in the constructor
 * reaches the listener only in the error state.
 */
package com.download.ytb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.download.ytbgp.R;

/**
 * The state page laid over a list: "empty" or "server error". A tap on the error page calls
 * the listener so the caller can load again.
 */
public class PageStateLayout extends FrameLayout {

    private final TextView mContent;
    private OnStatePageClickListener mListener;
    private boolean mShowingError;

    public PageStateLayout(Context context) {
        this(context, null);
    }

    public PageStateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot true places the inflated layout directly inside this frame.
        LayoutInflater.from(context).inflate(R.layout.ytbstart_page_state, this, true);
        mContent = findViewById(R.id.iv_content);
        setOnClickListener(v -> {
            // Taps on the empty page, or before a listener is set, do nothing.
            if (mShowingError && mListener != null) {
                mListener.onErrorNetStateClick();
            }
        });
    }

    public void showEmpty() {
        mShowingError = false;
        mContent.setText(R.string.ytbstart_page_empty);
    }

    public void showErrorServer() {
        mShowingError = true;
        mContent.setText(R.string.ytbstart_page_error);
    }

    public void setOnStatePageClickListener(OnStatePageClickListener listener) {
        mListener = listener;
    }

    public interface OnStatePageClickListener {
        void onErrorNetStateClick();
    }
}
