package com.download.ytb.view.password;

import android.app.Activity;

import com.download.ytbgp.R;

/**
 * Tells that the vault password was sent to the bound e-mail address; OK goes on.
 */
public class ForgotPassDialog extends MessageDialog {

    public ForgotPassDialog(Activity activity) {
        super(activity, R.string.privacy_pass_forgot, R.string.forgot_pass_dialog_message, false);
    }
}
