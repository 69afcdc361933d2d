/*
 * Takes an invite id out of clipboard text, saves it, and reports it to the server through
 * BaseHttp.reportCommonActivefriend, or starts a login instead when the user is not logged in. The
 * Activity overload of reportVpnFriendId records the activity, drives an optional ProgressBar and
 * routes the outcome to the listener on the UI thread. The Context overload only reports and logs.
 * When the server responds, both overloads clear the saved id and the clipboard.
 */
package com.download.ytb.vpn;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.syrenor.videoplayer.utils.NetworkUtils;
import com.common.unit.VpnSharePreHelper;
import com.common.unit.net.ErrorEnum;
import com.common.unit.net.SelfDefaultRequestCallback;
import com.common.unit.thread.LibTaskController;
import com.common.unit.util.ClipboardUtil;
import com.common.unit.util.MLogUtil;
import com.common.unit.util.MaterialBaseHelper;
import com.download.ytb.login.LoginUtils;
import com.download.ytb.net.BaseHttp;
import com.download.ytb.search.manager.SearchCopyManager;
import com.download.ytb.start.YtbApplication;

/**
 * 从剪贴板里面找用户id,并且上报服务端
 */
public class VpnFriendsInvitedHelper {
    /**
     * Only the Activity overload of reportVpnFriendId delivers results here; when this is null,
     * results are dropped.
     */
    private OnReportVpnInvitedFriendkInf onReportVpnInvitedFriendkInf;
    /**
     * Tag for the report request; result routing notifies the listener only when the tag equals
     * this value.
     */
    private final int reportVpnFriendCode = 0;
    /**
     * Set by the Activity overload of reportVpnFriendId and used to post listener calls onto its
     * UI thread; it stays null until then.
     */
    private Activity activity;

    public interface OnReportVpnInvitedFriendkInf {
        void onSuccess();

        void onFailure(int errCode, String errMsg);
    }

    public void checkVpnClipboard(Activity activity) {
        String copyStr = SearchCopyManager.getInstance().pasteStringFromSystem(YtbApplication.getContext());
        MLogUtil.d("mtest", " copyStr :" + copyStr);
        if (TextUtils.isEmpty(copyStr)) {
            return;
        }
        // Text without the invite marker is ignored, so ordinary copied text leaves storage and
        // the clipboard untouched.
        if (!copyStr.contains("vpn.share?id=")) {
            return;
        }
        // Example: "…vpn.share?id=abc123" gives "abc123". Text ending in "=" gives an empty id and
        // returns. If another "=" comes later, only what follows the last one is taken.
        int start = copyStr.lastIndexOf("=");
        if (start != -1 && start >= 0) {
            //从最后的"="截取到最后
            String invitedUrl = null;
            try {
                invitedUrl = copyStr.substring(start + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(invitedUrl)) {
                return;
            }
            // Saved before the login check, so the id is stored whether it is reported now or a
            // login is started instead.
            VpnSharePreHelper.saveFriendInvitedUrl(activity, invitedUrl);
            if (LoginUtils.getInstance().isLogin()) {
                reportVpnFriendId(activity, null, invitedUrl);
            } else {
                LoginUtils.getInstance().loginYouTuBe(activity);
            }
        }
    }

    /**
     * 上报用户id
     */
    public void reportVpnFriendId(Activity activity, ProgressBar pb, String invitedUrl) {
        if (activity == null) {
            return;
        }
        this.activity = activity;
        // With no network, the listener gets an error carrying ErrorEnum.NET's id and no request
        // is sent.
        if (!NetworkUtils.isNetworkConnected(activity)) {
            returnErrorDataToView(reportVpnFriendCode, ErrorEnum.NET.getId(), "网络异常");
            return;
        }
        if (pb != null) {
            pb.setVisibility(View.VISIBLE);
        }
        BaseHttp.reportCommonActivefriend(invitedUrl, new SelfDefaultRequestCallback(true) {
            @Override
            public void onResponse(String responseStr) {
                // Skips all handling, including clearing the saved id, when the activity's
                // lifecycle check fails.
                if (!MaterialBaseHelper.checkLife(activity)) {
                    return;
                }
                // Passing false hands the hide to LibTaskController.post instead of touching the
                // bar directly inside the callback.
                dismissProgressBar(pb, false);
                returnDataToView(null, reportVpnFriendCode);
                //只要服务端返回了，不管是不是可以分享，都需要删除存起来的邀请链接
                VpnSharePreHelper.saveFriendInvitedUrl(activity, "");
                ClipboardUtil.clearClipboard(activity);
                MLogUtil.d("mtest", " reportCommonActivefriend suc");
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                // A failure leaves the saved id and the clipboard in place.
                dismissProgressBar(pb, false);
                returnErrorDataToView(reportVpnFriendCode, code, errorMsg);
            }

        });
    }

    /**
     * 上报用户id
     */
    public void reportVpnFriendId(Context context, String invitedUrl) {
        // With no network this returns silently; nothing is reported or logged.
        if (!NetworkUtils.isNetworkConnected(context)) {
            return;
        }
        BaseHttp.reportCommonActivefriend(invitedUrl, new SelfDefaultRequestCallback(true) {
            @Override
            public void onResponse(String responseStr) {
                // Clears the stored id and the clipboard on any server response, as the Activity
                // overload does.
                VpnSharePreHelper.saveFriendInvitedUrl(context, "");
                ClipboardUtil.clearClipboard(context);
                MLogUtil.d("mtest", " reportCommonActivefriend suc");
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                // A failure is only logged; no listener is notified.
                MLogUtil.d("mtest", " reportCommonActivefriend fail code: " + code + "  errMsg: " + errorMsg);
            }

        });
    }

    private void returnErrorDataToView(int requestCode, int errCode, String errMsg) {
        if (getActivity() == null) {
            return;
        }
        MLogUtil.d("mtest", " reportCommonActivefriend returnErrorDataToView");
        // Posting through runOnUiThread makes the listener run on the activity's UI thread
        // whatever thread called this.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requestCode == reportVpnFriendCode) {
                    if (onReportVpnInvitedFriendkInf != null) {
                        onReportVpnInvitedFriendkInf.onFailure(errCode, errMsg);
                    }
                }
            }
        });
    }

    private void returnDataToView(Object object, int requestCode) {
        if (getActivity() == null) {
            return;
        }
        MLogUtil.d("mtest", " reportCommonActivefriend returnDataToView");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requestCode == reportVpnFriendCode) {
                    if (onReportVpnInvitedFriendkInf != null) {
                        onReportVpnInvitedFriendkInf.onSuccess();
                    }
                }
            }
        });
    }

    /**
     * With isUiThread true the bar is hidden at once; otherwise the hide is posted through
     * LibTaskController. A null bar is ignored either way.
     */
    private void dismissProgressBar(ProgressBar pb, boolean isUiThread) {
        if (isUiThread) {
            if (pb != null) {
                pb.setVisibility(View.GONE);
            }
        } else {
            LibTaskController.post(new Runnable() {
                @Override
                public void run() {
                    if (pb != null) {
                        pb.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private Activity getActivity() {
        return activity;
    }
}
