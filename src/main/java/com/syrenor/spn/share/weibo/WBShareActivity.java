/*
 * Runs one Weibo share as a short-lived activity. onCreate registers the SDK, reads the stored
 * access token and rebuilds a ShareInfo from the launching intent. A valid session sends at once;
 * otherwise client authorization runs first, and its success callback sends and then saves the new
 * token. onActivityResult hands results to the SDK, which calls the WbShareCallback methods; each
 * of these deletes the ShareConfig file, shows a toast and finishes. initSdk must run before any
 * send or auth call, since both use mWBAPI.
 */
package com.syrenor.spn.share.weibo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.syrenor.base.util.BitmapUtil;
import com.syrenor.spn.Global;
import com.syrenor.spn.R;
import com.syrenor.spn.TxActivity;
import com.syrenor.spn.settings.MainPreference;
import com.syrenor.spn.share.ShareConfig;
import com.syrenor.spn.share.ShareInfo;
import com.syrenor.spn.ui.ToastUtil;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AccessTokenHelper;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.sina.weibo.sdk.share.WbShareCallback;

import java.io.ByteArrayOutputStream;

public class WBShareActivity extends TxActivity implements WbShareCallback {

    private Oauth2AccessToken mAccessToken;
    private IWBAPI mWBAPI;
    /**
     * Kept in a field so the authorization callback can send the same content after sign-in.
     */
    ShareInfo mShareInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSdk();
        mAccessToken = AccessTokenHelper.readAccessToken(this);
        mShareInfo = new ShareInfo();
        mShareInfo.fromIntent(getIntent());
        if (mAccessToken.isSessionValid()) {
            sendMultiMessage(mShareInfo);
        } else {
            startClientAuth();
        }
    }

    @Override
    public void onComplete() {
        ShareConfig.deleteFile();
        ToastUtil.show(Global.getAppContext(), R.string.share_success);
        finish();
    }

    @Override
    public void onError(UiError uiError) {
        ShareConfig.deleteFile();
        ToastUtil.show(Global.getAppContext(), R.string.share_failed);
        finish();
    }

    @Override
    public void onCancel() {
        ShareConfig.deleteFile();
        ToastUtil.show(Global.getAppContext(), R.string.share_cancel);
        finish();
    }

    /**
     * Every result goes to both authorizeCallback and doResultIntent, so one hook serves both the
     * authorization and share flows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mWBAPI != null) {
            mWBAPI.authorizeCallback(this, requestCode, resultCode, data);
            mWBAPI.doResultIntent(data, this);
        }
    }

    /**
     * Type 1004 sends text only and 1005 adds an image when a data path is set; any other type
     * reaches shareMessage with neither object set. App shares use desc#V2Mate#url and others
     * title#desc#url, so title "A", desc "B" and url "u" give "A#B#u"; null parts appear as the
     * text null.
     */
    private void sendMultiMessage(ShareInfo shareInfo) {
        if (shareInfo == null) {
            return;
        }
        int type = shareInfo.getType();
        String filepath = shareInfo.getDataPath();
        String title = shareInfo.getTitle();
        String desc = shareInfo.getDescription();
        String url = shareInfo.getUrl();
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        if (type == 1004) {
            TextObject textObject = new TextObject();
            if (shareInfo.isShareApp()) {
                textObject.text = checkText(desc + "#V2Mate#" + url);
            } else {
                textObject.text = checkText(title + "#" + desc + "#" + url);
            }
            weiboMessage.textObject = textObject;
        } else if (type == 1005) {
            TextObject textObject = new TextObject();
            if (shareInfo.isShareApp()) {
                textObject.text = checkText(desc + "#V2Mate#" + url);
            } else {
                textObject.text = checkText(title + "#" + desc + "#" + url);
            }
            weiboMessage.textObject = textObject;
            if (!TextUtils.isEmpty(filepath)) {
                ImageObject imageObject = new ImageObject();
                // checkImage may replace the decoded bitmap with a smaller re-decoded copy.
                Bitmap bitmap = BitmapUtil.decodeFile(filepath);
                imageObject.setImageData(checkImage(bitmap));
                weiboMessage.imageObject = imageObject;
            }
        }
        mWBAPI.shareMessage(this, weiboMessage, false);
        // Recorded as soon as the request is handed over, before any result arrives.
        MainPreference.INSTANCE.setShareClickTime(System.currentTimeMillis());
    }

    private void initSdk() {
        AuthInfo authInfo = new AuthInfo(this, "YOUR_WB_APP_KEY", "https://api.weibo.com/oauth2/default.html", "all");
        mWBAPI = WBAPIFactory.createWBAPI(this);
        mWBAPI.registerApp(this, authInfo);
    }

    private void startClientAuth() {
        mWBAPI.authorizeClient(this, new WbAuthListener() {
            @Override
            public void onComplete(Oauth2AccessToken token) {
                // Sends first, then persists the token so later launches can skip authorization.
                sendMultiMessage(mShareInfo);
                AccessTokenHelper.writeAccessToken(Global.getAppContext(), token);
            }

            @Override
            public void onError(UiError error) {
                ShareConfig.deleteFile();
                ToastUtil.show(Global.getAppContext(), R.string.authorize_fail);
                finish();
            }

            @Override
            public void onCancel() {
                ShareConfig.deleteFile();
                ToastUtil.show(Global.getAppContext(), R.string.authorization_cancel);
                finish();
            }
        });
    }

    /**
     * Caps text by UTF-16 chars, not bytes: anything over 1024 keeps its first 1023, so 1500 chars
     * become 1023 while exactly 1024 pass unchanged. Null or empty text is returned as is.
     */
    public static String checkText(String text) {
        if (!TextUtils.isEmpty(text) && text.length() > 1024) {
            return text.substring(0, 1023);
        }
        return text;
    }

    /**
     * Returns null for null, and the same bitmap when its quality-100 JPEG is at most 2097152
     * bytes. Otherwise quality falls by 4 per pass from 100 until the bytes fit, and a new bitmap
     * decoded from them is returned; if quality reaches 0 first, the original comes back. The
     * input is never recycled here.
     */
    public static Bitmap checkImage(Bitmap bitmap) {
        if (bitmap != null) {
            if (getSizeOfBitmap(bitmap) > 2 * 1024 * 1024) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int options = 100;
                bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
                byte[] bytes = baos.toByteArray();
                while (bytes.length > 2 * 1024 * 1024) {
                    options -= 4;
                    baos.reset();
                    if (options <= 0) {
                        return bitmap;
                    }
                    bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
                    bytes = baos.toByteArray();
                }
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        }
        return bitmap;
    }

    /**
     * Counts the bytes of a full quality-100 JPEG encode, the same measure WeChatShareHelper uses.
     */
    public static int getSizeOfBitmap(Bitmap bitmap) {
        ByteArrayOutputStream zipStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, zipStream);
        return zipStream.toByteArray().length;
    }
}
