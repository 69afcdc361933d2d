/*
 * Shows a dialog as wide as the display, with a title and a body both rendered from HTML strings
 * passed to the constructor. Touching outside does not close it; the close and OK buttons both
 * just dismiss it.
 */
package com.download.ytb.view.pullnew;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.download.ytbgp.R;

/**
 * @Description: 分享赏规则dialog
 */
public class PullNewRulesDialog extends Dialog {
    private Context mContext;
    /**
     * Raw HTML markup, parsed only when onCreate runs.
     */
    private String title, desc;

    public PullNewRulesDialog(Context context, String title, String desc) {
        super(context);
        this.mContext = context;
        this.title = title;
        this.desc = desc;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pull_new_rules);
        setCanceledOnTouchOutside(false);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // The width follows the display's current width in pixels.
            layoutParams.width = mContext.getResources().getDisplayMetrics().widthPixels;
            window.setAttributes(layoutParams);
        }

        TextView titleView = findViewById(R.id.dialog_pull_new_title);
        TextView contentView = findViewById(R.id.dialog_pull_new_content);
        // Html.fromHtml turns tags into styled text, so plain text shows unchanged and markup
        // shows as formatting.
        titleView.setText(Html.fromHtml(title));
        contentView.setText(Html.fromHtml(desc));

        findViewById(R.id.dialog_pull_new_close).setOnClickListener(v -> dismiss());
        findViewById(R.id.dialog_pull_new_ok).setOnClickListener(v -> dismiss());
    }
}
