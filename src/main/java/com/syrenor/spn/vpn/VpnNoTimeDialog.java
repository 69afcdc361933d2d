/*
 * Shows a centered, full-width dialog with a message and one button. Tapping outside the inner
 * panel dismisses it, while taps on the panel itself are swallowed. The button runs the caller's
 * listener if one is given. Otherwise it opens VpnTaskActivity, logs a click event and dismisses.
 * Whether the button text is set decides which display event is logged.
 */
package com.syrenor.spn.vpn;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.syrenor.spn.R;
import com.common.unit.FlurryUtil;

import java.util.HashMap;

public class VpnNoTimeDialog extends Dialog {

    private Context mContext;
    private String btnstr;
    private String content;
    private View.OnClickListener clickListener;

    private Button btn;
    private TextView contenttv;

    /**
     * content and btnstr may be null or empty. Then the text from dialog_vpn_notime is kept.
     */
    public VpnNoTimeDialog(Context context, String content, String btnstr, View.OnClickListener clickListener) {
        super(context, R.style.dialog);
        mContext = context;
        this.btnstr = btnstr;
        this.content = content;
        this.clickListener = clickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_vpn_notime);
        Window w = getWindow();
        w.setGravity(Gravity.CENTER);
        // Window attributes are changed after setContentView so the full-width, wrap-height size
        // applies to the inflated layout.
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        w.setAttributes(lp);
        initViews();
    }
    private void initViews() {
        //最外层的点击消失dialog
        findViewById(R.id.rootview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        //内层拦截点击，无效果
        findViewById(R.id.inner_rootview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        btn = (Button) findViewById(R.id.btn);
        contenttv = (TextView) findViewById(R.id.contenttv);


        // A caller-supplied listener replaces the default entirely. The default event log and
        // dismiss then never run, so that listener must dismiss the dialog itself.
        if (clickListener != null) {
            btn.setOnClickListener(clickListener);
        } else {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, VpnTaskActivity.class);
                    mContext.startActivity(intent);
                    FlurryUtil.logEvent("time_put_popup_click_get_more", new HashMap<>());
                    dismiss();
                }
            });
        }

        // A non-empty button label logs the reconnect-dialog event, and no label logs the timeout
        // event. This runs from onCreate, so it logs once each time the dialog is created.
        if (!TextUtils.isEmpty(this.btnstr)) {
            btn.setText(this.btnstr);
            FlurryUtil.logEvent("vpn_reconnect_dialog_show", new HashMap<>());
        } else {
            FlurryUtil.logEvent("time_out_popup_view", new HashMap<>());
        }

        if (!TextUtils.isEmpty(content)) {
            contenttv.setText(content);
        }
    }
}
