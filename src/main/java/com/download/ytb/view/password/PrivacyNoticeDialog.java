package com.download.ytb.view.password;

import android.content.Context;

import com.download.ytbgp.R;

/**
 * Explains what the private folder is and does.
 */
public class PrivacyNoticeDialog extends MessageDialog {

    public PrivacyNoticeDialog(Context context) {
        super(context, R.string.privacy_notice_title, R.string.privacy_notice_message, false);
    }
}
