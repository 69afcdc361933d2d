/*
 * Builds a dialog, anchored to the bottom and as wide as the screen, that lets the user share an
 * invite link through a chosen app. The constructor formats the link from a string resource, then
 * initView creates the dialog and initRcy fills its three-column grid with the items from
 * initShareItemData. Each item carries a runnable that the adapter calls on tap. Direct targets
 * check installation with isAppInstalled before handing the link to ShareUtils, and the last item
 * closes the dialog and opens a general share. Callers then use showDialog and dismissDialog,
 * which do nothing if the dialog was never built.
 */
package com.download.ytb.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.download.ytb.utils.ResourceUtils;
import com.download.ytbgp.R;

import java.util.ArrayList;
import java.util.List;

public class SharePullNewDialogUtils {
    private Dialog dialog;
    private RecyclerView shareRcy;
    private Activity activity;
    private String shareUrl;
    /**
     * Passed as the format argument of the caller's string resource, so a resource with a %s
     * placeholder yields a link that embeds this URL; a resource without placeholders ignores it.
     */
    private static String SHARE_URL = "https://d.server.example/share";

    public SharePullNewDialogUtils(Activity activity,int str) {
        this.activity = activity;
        shareUrl = activity.getString(str, SHARE_URL);
        initView();
    }

    private void initView() {
        // With no activity, or one that is finishing, dialog and shareRcy stay null, and
        // showDialog and isShowing then treat the dialog as absent.
        if(activity == null || activity.isFinishing()){
            return;
        }
        dialog = new Dialog(activity, R.style.ActionSheetDialogStyle);
        View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_share_pull_new, null, false);
        dialog.setContentView(contentView);

        Window dialogWin = dialog.getWindow();
        if (dialogWin != null) {
            WindowManager.LayoutParams lp = dialogWin.getAttributes();
            lp.gravity = Gravity.BOTTOM;
            // The width is set to the screen width in pixels so the sheet spans the display, and
            // the gravity pins it to the bottom.
            lp.width = activity.getResources().getDisplayMetrics().widthPixels;
            dialogWin.setAttributes(lp);
        }

        this.shareRcy = (RecyclerView) contentView.findViewById(R.id.share_pull_new_rcy);
        initRcy();

    }

    private void initRcy() {
        ShareDialogRecyclerAdapter adapter = new ShareDialogRecyclerAdapter(activity);
        adapter.setShareDialogItemBeans(initShareItemData());
        shareRcy.setAdapter(adapter);
        // Three columns lay the six items out as two rows.
        shareRcy.setLayoutManager(new GridLayoutManager(activity, 3));
    }

    private List<ShareDialogItemBean> initShareItemData() {
        List<ShareDialogItemBean> list = new ArrayList<>();
        // For the app-specific items, the runnable checks the package first; if it is missing, it
        // shows a long toast made by inserting the app's display name into the not-installed
        // message.
        list.add(new ShareDialogItemBean(R.drawable.regular_web_icon_whatsapp, ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.share_app_name_whatsapp),
                () -> {
                    if (isAppInstalled("com.whatsapp")) {
                        ShareUtils.getInstance().sharePullNew(activity, "com.whatsapp", "com.whatsapp.ContactPicker", shareUrl);
                    } else {
                        Toast.makeText(activity, String.format(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.share_not_app_installed),
                                ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.share_app_name_whatsapp)), Toast.LENGTH_LONG).show();
                    }
                }));

        list.add(new ShareDialogItemBean(R.drawable.regular_web_icon_shareit,ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.share_app_name_shareit),
                () -> {
                    if (isAppInstalled("com.lenovo.anyshare.gps")) {
                        ShareUtils.getInstance().sharePullNew(activity, "com.lenovo.anyshare.gps", "com.lenovo.anyshare.activity.ExternalShareActivity", shareUrl);
                    } else {
                        Toast.makeText(activity, String.format(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.share_not_app_installed),
                                ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.share_app_name_shareit)), Toast.LENGTH_LONG).show();
                    }
                }));

        list.add(new ShareDialogItemBean(R.drawable.regular_web_icon_xender,ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.share_app_name_xender),
                () -> {
                    if (isAppInstalled("cn.xender")) {
                    ShareUtils.getInstance().sharePullNew(activity, "cn.xender", "cn.xender.ui.activity.SplashActivity", shareUrl);
                } else {
                    Toast.makeText(activity, String.format(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.share_not_app_installed),
                            ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.share_app_name_xender)), Toast.LENGTH_LONG).show();
                }
            }));

        // Messaging skips the install check and always goes to the SMS share.
        list.add(new ShareDialogItemBean(R.drawable.ic_icon_message,ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.share_app_name_message),
                () -> ShareUtils.getInstance().sharePullNewSMS(activity,shareUrl)));

        list.add(new ShareDialogItemBean(R.drawable.icon_mail, ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.share_app_name_mail),
                () -> {
                    if (isAppInstalled("com.google.android.gm")) {
                        ShareUtils.getInstance().sharePullNew(activity, "com.google.android.gm", "com.google.android.gm.ComposeActivityGmailExternal", shareUrl);
                    } else {
                        Toast.makeText(activity, String.format(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.share_not_app_installed),
                                ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.share_app_name_mail)), Toast.LENGTH_LONG).show();
                    }
                }));

        list.add(new ShareDialogItemBean(R.drawable.icon_more_horiz, ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.title_grid_view), () -> {
            dismissDialog();
            String shareMoreUrl = shareUrl;
            // Example: the link 'a%zb%20c' becomes 'a%25zb%20c'. The valid '%20' is kept and only
            // the stray '%' is encoded before the link is passed to the general share.
            if (shareMoreUrl.contains("%")) {
                // escape any '%' that is not already part of a percent-encoded sequence
                shareMoreUrl = shareMoreUrl.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
            }
            ShareUtils.getInstance().detailsShareUrl(activity, shareMoreUrl);
        }));
        return list;
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package. The exception is caught
     * and printed, which leaves packageInfo null, so the result is false.
     */
    private boolean isAppInstalled(String sharePackName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = activity.getPackageManager().getPackageInfo(sharePackName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo != null;
    }

    public void showDialog() {
        // Returns early when there is no dialog or it is already up, so repeated calls never show
        // it twice.
        if (null == dialog || isShowing()) {
            return;
        }
        dialog.show();
    }

    public boolean isShowing() {
        return dialog != null ? dialog.isShowing() : false;
    }

    public void dismissDialog() {
        // Only dismisses a visible dialog; a call before it is shown or after it is dismissed has
        // no effect.
        if (dialog != null && isShowing()) {
            dialog.dismiss();
        }
    }

}
