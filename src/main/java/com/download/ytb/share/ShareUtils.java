package com.download.ytb.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.download.ytb.utils.ResourceUtils;

/**
 * Hands a text (an invite with its link) or a link to other apps: one app's share screen, the SMS
 * composer, or the system chooser.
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

    private void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
