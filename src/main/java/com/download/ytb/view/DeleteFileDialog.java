package com.download.ytb.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.download.ytbgp.R;

/**
 * Asks before a file is deleted. It offers "Delete" (the listener gets true) or "Move to private"
 * (false); for audio, which the private folder does not take, only "Delete".
 */
public class DeleteFileDialog extends Dialog {

    private OnClickListener onClickListener;

    public DeleteFileDialog(Context context) {
        this(context, false);
    }

    public DeleteFileDialog(Context context, boolean audioMode) {
        super(context, R.style.dialog);
        setContentView(R.layout.myfiles_dialog_message);
        ((TextView) findViewById(R.id.myfiles_dialog_title)).setText(R.string.delete_file_title);
        ((TextView) findViewById(R.id.myfiles_dialog_message)).setText(
                audioMode ? R.string.delete_file_message_audio : R.string.delete_file_message);
        TextView delete = findViewById(R.id.myfiles_dialog_confirm);
        delete.setText(R.string.delete_file_delete);
        delete.setOnClickListener(v -> choose(true));
        TextView toPrivate = findViewById(R.id.myfiles_dialog_second);
        if (!audioMode) {
            toPrivate.setText(R.string.delete_file_move_private);
            toPrivate.setVisibility(View.VISIBLE);
            toPrivate.setOnClickListener(v -> choose(false));
        }
        findViewById(R.id.myfiles_dialog_cancel).setOnClickListener(v -> dismiss());
    }

    private void choose(boolean isDelete) {
        dismiss();
        if (onClickListener != null) {
            onClickListener.onClick(isDelete);
        }
    }

    public void setOnClickListener(OnClickListener listener) {
        onClickListener = listener;
    }

    public interface OnClickListener {
        /**
         * @param isDelete true: delete the file; false: move it to the private folder
         */
        void onClick(boolean isDelete);
    }
}
