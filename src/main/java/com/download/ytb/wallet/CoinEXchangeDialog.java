/*
 * Shows a centered, full-width dialog that displays a coin amount given by the caller and offers
 * two actions. Taps on the outer rootview and on report_tv close the dialog, while taps inside
 * inner_rootview are swallowed so the dialog stays open. get_tv runs the listener passed to the
 * constructor, and that listener then has to close the dialog itself; with a null listener get_tv
 * just dismisses.
 */
package com.download.ytb.wallet;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.download.ytbgp.R;

/**
 * The constructor only stores the content and listener; the views are looked up and wired in
 * onCreate, so they exist only once the dialog has been shown.
 */
public class CoinEXchangeDialog extends Dialog {
    private TextView report_tv, get_tv, wallet_coin_tv;
    private Context mContext;
    private String content;

    public View.OnClickListener mOnClickListener;

    public CoinEXchangeDialog(Context context, String content, View.OnClickListener onClickListener) {
        super(context, R.style.dialog);
        this.mContext = context;
        this.mOnClickListener = onClickListener;
        this.content = content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_wallet_exchang_coin);

        Window win = this.getWindow();
        win.setGravity(Gravity.CENTER);
        // Width and height are changed on the attributes object, and they take effect once it is
        // passed back through setAttributes below.
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;

        win.setAttributes(lp);

        initViews();
    }

    private void initViews() {
        findViewById(R.id.rootview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CoinEXchangeDialog.this.dismiss();
            }
        });
        // This empty listener makes the inner view consume taps, so clicks on the dialog body
        // never reach rootview and dismiss it.
        findViewById(R.id.inner_rootview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        report_tv = findViewById(R.id.report_tv);
        get_tv = findViewById(R.id.get_tv);
        report_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CoinEXchangeDialog.this.dismiss();
            }
        });
        // A caller listener fully replaces dismissal here, so it must close the dialog itself if
        // the dialog should close.
        if (mOnClickListener != null)
            get_tv.setOnClickListener(mOnClickListener);
        else
            get_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CoinEXchangeDialog.this.dismiss();
                }
            });
        wallet_coin_tv = findViewById(R.id.wallet_coin_tv);
        wallet_coin_tv.setText(content);
    }
}
