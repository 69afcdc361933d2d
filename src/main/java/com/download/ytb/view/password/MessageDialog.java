/*
 * Fills the shared dialog layout with a title and a message from string resources and wires its
 * buttons; subclasses only pass those ids and the cancelable flag. OK dismisses first and then
 * calls the listener set through setOnConfirmClickListener, if any.
 */
package com.download.ytb.view.password;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.download.ytbgp.R;

/**
 * The base of the small file and vault dialogs: a title, a message, OK (which calls the confirm
 * listener) and, where asked, Cancel.
 */
class MessageDialog extends Dialog {

    private OnConfirmClickListener onConfirmClickListener;

    MessageDialog(Context context, int title, int message, boolean cancelable) {
        super(context, R.style.dialog);
        setContentView(R.layout.myfiles_dialog_message);
        ((TextView) findViewById(R.id.myfiles_dialog_title)).setText(title);
        ((TextView) findViewById(R.id.myfiles_dialog_message)).setText(message);
        View cancel = findViewById(R.id.myfiles_dialog_cancel);
        // When cancelable is false, the Cancel button is hidden and setCancelable(false) also
        // blocks back and outside taps, so OK is the only way to close.
        if (cancelable) {
            cancel.setOnClickListener(v -> dismiss());
        } else {
            cancel.setVisibility(View.GONE);
            setCancelable(false);
        }
        findViewById(R.id.myfiles_dialog_confirm).setOnClickListener(v -> {
            // The dialog is already closed when onConfirm runs.
            dismiss();
            if (onConfirmClickListener != null) {
                onConfirmClickListener.onConfirm();
            }
        });
    }

    public void setOnConfirmClickListener(OnConfirmClickListener listener) {
        onConfirmClickListener = listener;
    }

    public interface OnConfirmClickListener {
        void onConfirm();
    }
}
