/*
 * Shows a dialog as wide as the display that lists the given friend entries through
 * PullNewFriendDialogAdapter, with a close button and a remind button. Touching outside does not
 * dismiss it. The remind button closes the dialog and then calls the optional
 * OnRemindClickListener. That listener is read at click time, so it can be set before or after
 * show.
 */
package com.download.ytb.view.pullnew;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;

import com.download.ytb.pullnew.adapter.PullNewFriendDialogAdapter;
import com.download.ytb.pullnew.bean.UserFriendBean;
import com.download.ytbgp.R;

import java.util.List;

/**
 * @Description: 设置分享赏的用户未邀请列表
 */
public class PullNewFriendDialog extends Dialog {
    private Context mContext;

    private List<UserFriendBean.DataBean.ListBean> friendBeanList;
    /**
     * Keeps the list reference as given; the adapter is built from it only when onCreate runs.
     */
    public PullNewFriendDialog(Context context, List<UserFriendBean.DataBean.ListBean> friendBeanList) {
        super(context);
        this.mContext = context;
        this.friendBeanList = friendBeanList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pull_new_friend);
        setCanceledOnTouchOutside(false);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Sets the width to the display width in pixels, replacing the default dialog width;
            // the height is left as the window had it.
            layoutParams.width = mContext.getResources().getDisplayMetrics().widthPixels;
            window.setAttributes(layoutParams);
        }

        RecyclerView recyclerView = findViewById(R.id.dialog_pull_new_friend_rcy);
        PullNewFriendDialogAdapter friendDialogAdapter = new PullNewFriendDialogAdapter(mContext, friendBeanList);
        recyclerView.setAdapter(friendDialogAdapter);

        findViewById(R.id.dialog_pull_new_friend_close).setOnClickListener(v -> dismiss());

        // Dismisses first, then notifies, so the listener runs after the dialog has started
        // closing.
        findViewById(R.id.dialog_pull_new_friend_remind).setOnClickListener(v -> {
            dismiss();
            if (remindClickListener != null){
                remindClickListener.onRemind();
            }
        });
    }
    public interface OnRemindClickListener{
        void onRemind();
    }
    /**
     * Null until set; the remind click skips the callback when it is null.
     */
    private OnRemindClickListener remindClickListener;
    public void setOnRemindClickListener(OnRemindClickListener remindClickListener){
        this.remindClickListener = remindClickListener;
    }
}
