package com.download.ytb.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.common.unit.Tools;
import com.download.ytb.utils.ResourceUtils;
import com.syrenor.dao.gen.DownloadItemData;

import java.io.File;

/**
 * Hands a text (an invite with its link), a link or a downloaded file to other apps: one app's
 * share screen, the SMS composer, or the system chooser.
 */
public class ShareUtils {
    private static ShareUtils instance;

    public static synchronized ShareUtils getInstance() {
        if (instance == null) {
            instance = new ShareUtils();
        }
        return instance;
    }

    /** Sends the text to the given app's share activity. */
    public void sharePullNew(Activity activity, String packageName, String activityName, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setComponent(new ComponentName(packageName, activityName));
        start(activity, intent);
    }

    /** Opens the SMS composer with the text. */
    public void sharePullNewSMS(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", text);
        start(activity, intent);
    }

    /** Offers the link to every app that takes text, through the system chooser. */
    public void detailsShareUrl(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        start(activity, Intent.createChooser(intent, ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.account_share_title)));
    }

    /** Offers a downloaded file (its folder and title name it) to the apps that take its type. */
    public void shareFile(Activity activity, DownloadItemData item) {
        File file = new File(item.getParentFolder(), item.getTitle());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(item.getMimeType() == null ? "*/*" : item.getMimeType());
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, Tools.getFileProviderId(), file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(activity, Intent.createChooser(intent, ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.account_share_title)));
    }

    private void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
