package com.download.ytb.view.password;

import android.content.Context;

import com.download.ytbgp.R;

/**
 * Shown when a listed file is gone from the storage: OK deletes its record.
 */
public class NotFileDialog extends MessageDialog {

    public NotFileDialog(Context context) {
        super(context, R.string.not_file_title, R.string.not_file_message, true);
    }
}
