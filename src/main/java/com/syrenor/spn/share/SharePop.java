/*
 * Popup share board that offers a set of dedicated share buttons, a copy-link button, a "more"
 * entry and cancel. attachMenuView inflates the layout, sends every click to onClick and hides
 * buttons according to which packages are installed. Copy-link puts the URL on the clipboard. Any
 * other button except cancel first asks mShareInfo.handlerData for a data path, then dispatches to
 * the matching helper or intent and logs the chosen target. Every click ends by hiding the popup,
 * and show logs a show event before opening it.
 */
package com.syrenor.spn.share;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrenor.base.util.PackageUtils;
import com.syrenor.spn.BrowserUtil;
import com.syrenor.spn.DottingUtil;
import com.syrenor.spn.R;
import com.syrenor.spn.share.qq.QQShareHelper;
import com.syrenor.spn.share.wechat.WeChatShareHelper;
import com.syrenor.spn.ui.BasePopupMenu;
import com.syrenor.spn.ui.ToastUtil;
import com.sysatro.busy.Busy;

import java.net.URLDecoder;
import java.util.HashMap;

/**
 * 分享PopMenu
 */
public class SharePop extends BasePopupMenu implements View.OnClickListener {
    private ShareInfo mShareInfo;
    private TextView mWeiXin;
    private TextView mPengYouQuan;
    private TextView mWeiBo;
    private TextView mZone;
    private TextView mQQFriends;
    private TextView mCopyLink;
    private TextView mShareMore;
    private TextView mCancelBtn;

    private Context mContext;

    /**
     * The context must be an Activity, because it is cast for the base popup and later for
     * ShareMorePop.
     */
    public SharePop(Context paramContext, ShareInfo paramShareInfo) {
        super((Activity) paramContext);
        this.mShareInfo = paramShareInfo;
        this.mContext = paramContext;
    }

    /**
     * @param contaier 布局依赖的，父控件
     */

    @Override
    public void attachMenuView(ViewGroup contaier) {
        // Inflating with the container as root attaches the layout to it; the views are then
        // looked up from that root.
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View view = layoutInflater.inflate(R.layout.share_dialog, contaier);
        this.mWeiXin = view.findViewById(R.id.share_weixin);
        this.mPengYouQuan = view.findViewById(R.id.share_pengyouquan);
        this.mWeiBo = view.findViewById(R.id.share_sina_weibo);
        this.mZone = view.findViewById(R.id.share_qq_zone);
        this.mQQFriends = view.findViewById(R.id.share_qq_friends);
        this.mCopyLink = view.findViewById(R.id.share_copy_link);
        this.mShareMore = view.findViewById(R.id.share_more);
        this.mCancelBtn = view.findViewById(R.id.share_pop_btn);
        this.mWeiXin.setOnClickListener(this);
        this.mPengYouQuan.setOnClickListener(this);
        this.mWeiBo.setOnClickListener(this);
        this.mZone.setOnClickListener(this);
        this.mQQFriends.setOnClickListener(this);
        this.mCopyLink.setOnClickListener(this);
        this.mShareMore.setOnClickListener(this);
        this.mCancelBtn.setOnClickListener(this);
        refreshShareLogoState();
    }

    /**
     * Builds the generic SEND intent handed to ShareMorePop. An image stream is used when the data
     * path maps to a URI and the share type is one of two codes; otherwise plain text is used.
     */
    private static Intent buildSendIntent(ShareInfo shareInfo) {
        int type;
        Intent intent = new Intent();
        Uri uri = BrowserUtil.INSTANCE.getUriForFilePath(shareInfo.getDataPath());
        if (uri != null && ((type = shareInfo.getType()) == 1001 || type == 1006)) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/*");
        } else {
            intent.removeExtra(Intent.EXTRA_STREAM);
            StringBuilder textValue = new StringBuilder();
            // With a URL the text is the title, a marker, a space and the URL. Without one it is
            // only the description, or empty when both are empty.
            if (!TextUtils.isEmpty(shareInfo.getUrl())) {
                textValue.append(shareInfo.getTitle());
                textValue.append("#v2mate#");
            } else if (!TextUtils.isEmpty(shareInfo.getDescription())) {
                textValue.append(shareInfo.getDescription());
            }

            if (!TextUtils.isEmpty(shareInfo.getUrl())) {
                textValue.append(" " + shareInfo.getUrl());
            }
            try {
                // The text is URL-decoded, so "a%20b+c" becomes "a b c". A malformed escape makes
                // decode throw, and the intent then carries the undecoded text instead.
                intent.putExtra(Intent.EXTRA_TEXT, URLDecoder.decode(textValue.toString(), "UTF-8"));
                intent.putExtra("sms_body", URLDecoder.decode(textValue.toString(), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
                intent.putExtra(Intent.EXTRA_TEXT, textValue.toString());
                intent.putExtra("sms_body", textValue.toString());
            }
            intent.setType("text/plain");
        }
        return intent;
    }

    /**
     * Reads the button fields, so it expects attachMenuView to have bound them first.
     */
    public void refreshShareLogoState() {
        refreshWeixinAppLogoState();
        refreshQQAppLogoState();
        boolean isInstallWeibo = isAppInstall("com.sina.weibo");
        if (!isInstallWeibo) {
            this.mWeiBo.setVisibility(View.GONE);
        }
    }

    /**
     * 不显示QQ相关的图标
     */
    private void refreshQQAppLogoState() {
        String QQ_PKG = "com.tencent.mobileqq";
        if (!PackageUtils.isPackageInstalled(mContext, QQ_PKG)) {
            this.mQQFriends.setVisibility(View.GONE);
            this.mZone.setVisibility(View.GONE);
        } else {
            this.mZone.setVisibility(View.GONE);
            this.mQQFriends.setVisibility(View.GONE);
        }
    }

    /**
     * 没有安装微信不显示（分享到微信和分享到朋友圈）
     */
    private void refreshWeixinAppLogoState() {
        String WEIXIN_PKG = "com.tencent.mm";
        if (!PackageUtils.isPackageInstalled(mContext, WEIXIN_PKG)) {
            if (this.mWeiXin != null) {
                this.mWeiXin.setVisibility(View.GONE);
            }
            if (this.mPengYouQuan != null) {
                this.mPengYouQuan.setVisibility(View.GONE);
            }
        }
    }

    private boolean isAppInstall(String packageName) {
        return PackageUtils.isPackageInstalled(mContext, packageName);
    }

    @Override
    public void onClick(View v) {
        // Cancel matches neither branch and only reaches hide.
        int id = v.getId();
        if (id == R.id.share_copy_link) {
            HashMap<String, String> event = new HashMap<>();
            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            if (null != clipboard) {
                //setPrimaryClip放入ClipData数据
                clipboard.setPrimaryClip(ClipData.newPlainText(null, mShareInfo.getUrl()));
            }
            ToastUtil.show(mContext, R.string.copy_link_toast);
            event.put("arrt", "copylink");
            DottingUtil.onEvent(mContext, "sdj_shareboard", event);
        } else if (id != R.id.share_pop_btn) {
            // The chosen target runs inside the callback, after handlerData supplies the data
            // path. That path is also stored in ShareConfig for later deletion.
            mShareInfo.handlerData(s -> {
                mShareInfo.setDataPath(s);
                ShareConfig.deleteFilePath = s;
                HashMap<String, String> event = new HashMap<>();
                String type = "";
                event.put("action", "click");
                int i1 = v.getId();
                if (i1 == R.id.share_pengyouquan) {
                    WeChatShareHelper.shareWXCircle(mContext, mShareInfo);
                    type = "pyq";

                } else if (i1 == R.id.share_weixin) {
                    WeChatShareHelper.shareWXFriend(mContext, mShareInfo);
                    type = "wechat";

                } else if (i1 == R.id.share_sina_weibo) {
                    // The install state is checked again on click, since the button stays visible
                    // only when the package was installed when the board was built.
                    if (!isAppInstall("com.sina.weibo")) {
                        ToastUtil.show(mContext, R.string.no_install_weibo);
                    } else {
                        String textValue;
                        // App shares use description, marker, URL; other shares use
                        // title#description#URL.
                        if (mShareInfo.isShareApp()) {
                            textValue = mShareInfo.getDescription()
                                    + "#v2mate#"
                                    + mShareInfo.getUrl();
                        } else {
                            textValue = mShareInfo.getTitle()
                                    + "#" + mShareInfo.getDescription() + "#"
                                    + mShareInfo.getUrl();
                        }

                        Intent share_intent = new Intent(Intent.ACTION_SEND);
                        share_intent.setPackage("com.sina.weibo");
                        share_intent.setType("text/plain");
                        share_intent.putExtra(Intent.EXTRA_TEXT,
                                textValue);
                        mContext.startActivity(share_intent);
                    }
                    type = "weibo";

                } else if (i1 == R.id.share_qq_zone) {
                    QQShareHelper.shareQQZone(mContext, mShareInfo);
                    type = "Qzone";

                } else if (i1 == R.id.share_qq_friends) {
                    QQShareHelper.shareQQFriend(mContext, mShareInfo);
                    type = "QQ";

                } else if (i1 == R.id.share_more) {
                    // The more popup is created in browser mode, so its header shows the "more
                    // ways to share" text, and it is shown on the UI thread after a 100 ms delay.
                    Intent intent = buildSendIntent(mShareInfo);
                    ShareMorePop morePop = new ShareMorePop((Activity) mContext, intent, null);
                    morePop.setBrowser(true);
                    Busy.INSTANCE.postUi(() -> {
                        morePop.show();
                        return;
                    }, 100);
                    type = "more";

                }
                // type stays empty if the clicked id matched none of the branches, and the event
                // is logged that way.
                event.put("arrt", type);
                DottingUtil.onEvent(mContext, "sdj_shareboard", event);
                return null;
            });
        }
        // Runs straight after handlerData is called, whether or not its callback has run yet.
        hide(false);
    }

    @Override
    public boolean show() {
        HashMap<String, String> event = new HashMap<>();
        event.put("action", "show");
        DottingUtil.onEvent(mContext, "sdj_shareboard", event);
        return super.show();
    }
}
