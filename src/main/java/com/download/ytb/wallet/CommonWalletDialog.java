/*
 * Shows a centered, full-width confirm dialog with a message, a yes button and an optional no
 * button. The constructor only stores the message, both listeners and the visibility flag.
 * onCreate inflates the layout, sizes the window and then wires the views, in that order. Each
 * button runs its own caller listener when one is given and otherwise dismisses the dialog. Taps
 * outside the inner body also dismiss it.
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

public class CommonWalletDialog extends Dialog {
    private TextView no_tv, yes_tv, content_tv;
    private Context mContext;
    private String content;
    private boolean isShowLeft;

    public View.OnClickListener mYesOnClickListener;
    public View.OnClickListener mNoOnClickListener;

    public CommonWalletDialog(Context context, String content, View.OnClickListener onClickListener, View.OnClickListener NoOnClickListener, boolean isShowLeft) {
        super(context, R.style.dialog);
        this.mContext = context;
        this.mYesOnClickListener = onClickListener;
        this.mNoOnClickListener = NoOnClickListener;
        this.content = content;
        this.isShowLeft = isShowLeft;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_wallet_common);

        Window win = this.getWindow();
        win.setGravity(Gravity.CENTER);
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
                CommonWalletDialog.this.dismiss();
            }
        });
        // This empty listener makes the dialog body consume taps, so they don't fall through to
        // rootview's dismiss listener.
        findViewById(R.id.inner_rootview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        no_tv = findViewById(R.id.no_tv);
        // With isShowLeft false, the no button is GONE rather than just invisible, so it takes no
        // space and only the yes button is laid out. Its listener is still set below.
        if (isShowLeft)
            no_tv.setVisibility(View.VISIBLE);
        else
            no_tv.setVisibility(View.GONE);
        yes_tv = findViewById(R.id.yes_tv);
        if (mNoOnClickListener != null)
            no_tv.setOnClickListener(mNoOnClickListener);
        else
            no_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonWalletDialog.this.dismiss();
                }
            });
        // A caller's yes listener replaces the default dismissal, so that listener has to close
        // the dialog if it should close.
        if (mYesOnClickListener != null)
            yes_tv.setOnClickListener(mYesOnClickListener);
        else
            yes_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonWalletDialog.this.dismiss();
                }
            });
        content_tv = findViewById(R.id.content_tv);
        content_tv.setText(content);
    }
}
