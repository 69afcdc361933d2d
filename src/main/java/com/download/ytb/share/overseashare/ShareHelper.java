/*
 * Turns a caller's string choices into an OverSeaShareBean and a call on the OverSeaShareUtil
 * singleton, then shows failures as toasts.
 */
package com.download.ytb.share.overseashare;

import android.app.Activity;

import com.syrenor.spn.R;
import com.syrenor.spn.ui.ToastUtil;
import com.common.unit.util.MLogUtil;
import com.download.ytb.utils.ResourceUtils;

public class ShareHelper {

    /**
     * who picks the target ("whatsApp" or "system", matched exactly) and type picks the content
     * ("video", "pic" or "text"). Only the text case copies url into the bean, no file path is set
     * here, and any other who value does nothing.
     */
    public void share(Activity activity, String who, String type, String url) {
        OverSeaShareBean shareBean = new OverSeaShareBean();
        if ("video".equals(type))
            shareBean.shareEnum = OverSeaShareEnum.OVERSEA_SHARE_VIDEO;
        else if ("pic".equals(type))
            shareBean.shareEnum = OverSeaShareEnum.OVERSEA_SHARE_IMAGE;
        else if ("text".equals(type)) {
            shareBean.shareEnum = OverSeaShareEnum.OVERSEA_SHARE_LINE;
            shareBean.url = url;
        }

        if ("whatsApp".equals(who)) {
            OverSeaShareUtil.getInstance().shareToWhatsApp(activity, shareBean, new OverSeaShareListener() {
                @Override
                public void onSuccess(OverSeaShareTypeEnum shareTypeEnum, Object... args) {
                    MLogUtil.d("mtest", "share suc");
                }

                @Override
                public void onFail(OverSeaShareTypeEnum shareTypeEnum, int errorType, Object... args) {
                    // Codes mirror those raised in OverSeaShareUtil: 18 for a missing app, 32 for
                    // a bad path, 33 for a missing file, and 16 for an exception whose message is
                    // args[0]. Code 17 is only logged.
                    if (errorType == 18) {
                        ToastUtil.show(activity, ResourceUtils.readStrResToStr(R.string.share_uninstall_app2));
                    } else if (errorType == 32) {
                        ToastUtil.show(activity, ResourceUtils.readStrResToStr(R.string.file_path_error));
                    } else if (errorType == 33) {
                        ToastUtil.show(activity, ResourceUtils.readStrResToStr(R.string.file_not_exist2));
                    } else if (errorType == 16) {
                        ToastUtil.show(activity, args[0].toString());
                    }
                    MLogUtil.d("mtest", "share fail");
                }
            });
        } else if ("system".equals(who)) {
            OverSeaShareUtil.getInstance().shareToSystem(activity, shareBean, new OverSeaShareListener() {
                @Override
                public void onSuccess(OverSeaShareTypeEnum shareTypeEnum, Object... args) {
                    MLogUtil.d("mtest", "share suc");
                }

                @Override
                public void onFail(OverSeaShareTypeEnum shareTypeEnum, int errorType, Object... args) {
                    // Only 16 and 17 produce a toast, both showing args[0], which the util fills
                    // with the exception message or, in the empty-url case, its text.
                    if (errorType == 16) {
                        ToastUtil.show(activity, args[0].toString());
                    } else if (errorType == 17) {
                        ToastUtil.show(activity, args[0].toString());
                    }
                }
            });
        }
    }
}
