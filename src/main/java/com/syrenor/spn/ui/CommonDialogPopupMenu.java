/*
 * Builds a small dialog view in code. The Builder collects the title, content kind, message or
 * check box option, positive text with its listeners and the outside-touch flag, and create()
 * hands itself to the private constructor, which reads everything once. The constructor stacks the
 * title, then the message or (for MESSAGE_OPTION with an option set) a check box, then the
 * positive text, in one vertical LinearLayout. A tap on the positive text runs the click listener,
 * then the option listener with the box's state, then dismisses.
 */
package com.syrenor.spn.ui;

import android.app.Activity;
import android.app.Dialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrenor.base.util.DensityUtil;

/**
 * A small dialog with a title, then a message (ContentType.MESSAGE) or a check box option
 * (ContentType.MESSAGE_OPTION), and one positive button that runs its listener and closes the
 * dialog. A tap outside closes it when setOutSide(true).
 */
public class CommonDialogPopupMenu extends Dialog {

    /**
     * MESSAGE shows the builder's message text. Any other value shows the option check box, and
     * only when setMessageOption gave an OptionInfo.
     */
    public enum ContentType { MESSAGE, MESSAGE_OPTION }

    /** The kind of the positive button; both kinds run the listener and close the dialog. */
    public enum PositiveType { DESIRED, UNDESIRED }

    /**
     * Called on every check change of the option box, with the dialog itself as the first
     * argument.
     */
    public interface OptionSelectChangedListener {
        void onOptionSelectChanged(CommonDialogPopupMenu menu, boolean isChecked);
    }

    /**
     * Gets the tapped view and whether the option box was checked at tap time; this is false when
     * the dialog has no box.
     */
    public interface PositiveOptionListenr {
        void onPositiveClick(View view, boolean optionChecked);
    }

    /**
     * Fixed description of the check box (label, initial state, change listener), read once by the
     * constructor.
     */
    public static class OptionInfo {
        final String text;
        final boolean checked;
        final OptionSelectChangedListener listener;

        public OptionInfo(String text, boolean checked, OptionSelectChangedListener listener) {
            this.text = text;
            this.checked = checked;
            this.listener = listener;
        }
    }

    private final TextView mPositive;
    /**
     * Set only for the option layout; null otherwise, which the positive click treats as
     * unchecked.
     */
    private CheckBox mOption;

    /**
     * Padding is 20 dp converted by DensityUtil, and the inner gaps and the bottom inset use half
     * of it; for example, if it returns 60, the gaps are 30.
     */
    private CommonDialogPopupMenu(Activity activity, Builder b) {
        super(activity);
        int pad = DensityUtil.dip2px(activity, 20f);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad / 2);
        TextView title = new TextView(activity);
        title.setText(b.title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
        root.addView(title);
        // contentType defaults to MESSAGE, so a builder without setContentType shows the message
        // line.
        if (b.contentType == ContentType.MESSAGE) {
            TextView message = new TextView(activity);
            message.setText(b.message);
            message.setPadding(0, pad / 2, 0, 0);
            root.addView(message);
        } else if (b.option != null) {
            mOption = new CheckBox(activity);
            mOption.setText(b.option.text);
            mOption.setChecked(b.option.checked);
            final OptionSelectChangedListener listener = b.option.listener;
            // setChecked above runs before this listener is attached, so the initial state fires
            // no change callback.
            mOption.setOnCheckedChangeListener((v, isChecked) -> {
                if (listener != null) listener.onOptionSelectChanged(this, isChecked);
            });
            root.addView(mOption);
        }
        mPositive = new TextView(activity);
        mPositive.setText(b.positiveText);
        mPositive.setPadding(0, pad / 2, 0, pad / 2);
        // Both listeners run before dismiss(), so they see the check box state as it was when
        // tapped.
        mPositive.setOnClickListener(v -> {
            if (b.positiveClick != null) b.positiveClick.onClick(v);
            if (b.positiveOption != null) b.positiveOption.onPositiveClick(v, mOption != null && mOption.isChecked());
            dismiss();
        });
        root.addView(mPositive);
        setContentView(root);
        // outSide defaults to false, so without setOutSide(true) a tap outside leaves the dialog
        // open.
        setCanceledOnTouchOutside(b.outSide);
    }

    /**
     * Only the text changes; the listeners given to the builder stay as they were.
     */
    public void updatePositive(String text, PositiveType type) {
        mPositive.setText(text);
    }

    /**
     * Each setter returns the builder for chaining. The two setPositiveBtn overloads share
     * positiveText, so the later call's text wins while both listeners are kept.
     */
    public static class Builder {
        private final Activity activity;
        private ContentType contentType = ContentType.MESSAGE;
        private String title;
        private String message;
        private boolean outSide;
        private String positiveText;
        private View.OnClickListener positiveClick;
        private PositiveOptionListenr positiveOption;
        private OptionInfo option;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setContentType(ContentType type) {
            contentType = type;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessge(String message) {
            this.message = message;
            return this;
        }

        public Builder setOutSide(boolean outSide) {
            this.outSide = outSide;
            return this;
        }

        public Builder setMessageOption(OptionInfo option) {
            this.option = option;
            return this;
        }

        public Builder setPositiveBtn(String text, View.OnClickListener listener) {
            positiveText = text;
            positiveClick = listener;
            return this;
        }

        public Builder setPositiveBtn(String text, PositiveOptionListenr listener) {
            positiveText = text;
            positiveOption = listener;
            return this;
        }

        public CommonDialogPopupMenu create() {
            return new CommonDialogPopupMenu(activity, this);
        }
    }
}
