/*
 * Shows a centered, full-width dialog that offers a copied link; the search screen opens it when
 * the clipboard holds a new URL. Tapping outside the inner panel or the report button dismisses
 * it. The get button routes the link as the search screen routes URL input: to video details when
 * a video id can be parsed, and otherwise to the browser.
 */
package com.download.ytb.search;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.syrenor.spn.BrowserUtil;
import com.syrenor.spn.SpnAnalyseHelper;
import com.download.ytb.details.VideoDetailsActiv;
import com.download.ytb.start.YtbApplication;
import com.download.ytbgp.R;

import org.schabi.newpipe.manager.UrlParseUtil;
import org.schabi.newpipe.manager.YtbPageUrlUtil;

public class SearchCopyDialog extends Dialog {

    private TextView report_tv;
    private TextView get_tv;
    /**
     * Cast to Activity when the details screen is started, so the dialog must be built with an
     * Activity context, as the search screen does.
     */
    private Context mContext;
    private String str;

    public SearchCopyDialog(Context context, String str) {
        super(context, R.style.dialog);
        this.mContext = context;
        this.str = str;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_search_copy);

        Window window = this.getWindow();

        // Window attributes are changed after setContentView; width MATCH_PARENT makes the dialog
        // span the screen, and its height fits its content.
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        initViews();

    }

    private void initViews() {
        // The outer root covers the dialog window, so taps around the panel dismiss the dialog.
        findViewById(R.id.rootview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // consume clicks inside the dialog so they don't dismiss it
        findViewById(R.id.inner_rootview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        ((TextView) findViewById(R.id.content_tv)).setText(str);

        report_tv = findViewById(R.id.report_tv);
        get_tv = findViewById(R.id.get_tv);
        report_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        get_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same routing as the search screen: the id comes from the v parameter first
                // and then from the second helper, and a found id opens details and dismisses the
                // dialog.
                if (!TextUtils.isEmpty(str) && !TextUtils.isEmpty(YtbPageUrlUtil.isYoutuCanDownUrl(str))) {
                    String url = str;
                    String id = UrlParseUtil.urlSplit(url, "v");
                    if (TextUtils.isEmpty(id)) {
                        id = YtbPageUrlUtil.isYoutuIdUrl(str);
                    }
                    if (!TextUtils.isEmpty(id)) {
                        VideoDetailsActiv.startMe(((Activity) mContext), null, id, "", "", "search");
                        dismiss();
                        return;
                    }
                }
                // When it is not a downloadable page or yields no video id, the copied text opens
                // in the browser through the application context.
                BrowserUtil.INSTANCE.openPageInBrowser(YtbApplication.getContext(), str);
                // Records a browser launch tagged "search", then dismisses the dialog.
                SpnAnalyseHelper.launchBrowser("search");
                dismiss();
            }
        });
    }

}
