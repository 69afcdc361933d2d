/*
 * Shares to QQ friends or QZone: each public entry checks that com.tencent.mobileqq is installed,
 * shows the no_install_qq toast and returns false if it is not, and otherwise casts the context to
 * an Activity and returns the result of the matching send method.
 */
package com.syrenor.spn.share.qq;

import android.app.Activity;
import android.content.Context;

import com.syrenor.base.util.PackageUtils;
import com.syrenor.spn.R;
import com.syrenor.spn.share.ShareInfo;
import com.syrenor.spn.ui.ToastUtil;

public class QQShareHelper {

    /**
     * The context must be an Activity when QQ is installed, because the cast would throw
     * ClassCastException on an application context.
     */
    public static boolean shareQQFriend(Context context, ShareInfo shareInfo) {
        if (!PackageUtils.isPackageInstalled(context, "com.tencent.mobileqq")) {
            ToastUtil.show(context, R.string.no_install_qq);
            return false;
        }
        return shareQQ((Activity) context, shareInfo);
    }

    public static boolean shareQQZone(Context context, ShareInfo shareInfo) {
        if (!PackageUtils.isPackageInstalled(context, "com.tencent.mobileqq")) {
            ToastUtil.show(context, R.string.no_install_qq);
            return false;
        }
        return shareQZone((Activity) context, shareInfo);
    }

    public static boolean shareQQ(Activity activity, ShareInfo shareInfo) {
        return true;
    }

    private static boolean shareQZone(Activity activity, ShareInfo shareInfo) {
        return true;
    }
}
