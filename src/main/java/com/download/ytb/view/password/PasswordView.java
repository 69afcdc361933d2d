/*
 * Builds its whole UI in code: a row of four boxes above a 4×3 keypad whose bottom row holds a
 * hidden spacer, 0 and delete. Digit keys append to the shared StringBuilder through input, and
 * delete removes the last character; both redraw through refresh, which shows digits or dots
 * according to show. Once four digits are in, more presses are ignored until cleanAll empties the
 * entry.
 */
package com.download.ytb.view.password;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.download.ytbgp.R;

/**
 * The vault's 4-digit password entry: four boxes above a number pad. When the fourth digit is
 * typed the listener gets the whole password. setShow(true) shows the digits (while a new password
 * is chosen), otherwise each typed digit shows as a dot.
 */
public class PasswordView extends LinearLayout {

    /**
     * Sets the box count, the input cap and the length of refresh's loop.
     */
    private static final int LENGTH = 4;

    private final TextView[] boxes = new TextView[LENGTH];
    private final LinearLayout boxRow;
    private final StringBuilder content = new StringBuilder();
    private boolean show;
    private PassClickListener passClickListener;

    public PasswordView(Context context) {
        this(context, null);
    }

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        float density = getResources().getDisplayMetrics().density;
        // 48 dp in pixels, 144 px at density 3, with a sixth of that as the margin on each side.
        int box = (int) (48 * density);
        boxRow = new LinearLayout(context);
        for (int i = 0; i < LENGTH; i++) {
            TextView tv = new TextView(context);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(22);
            tv.setTextColor(getResources().getColor(R.color.black_87));
            tv.setBackgroundColor(0xFFEEEEEE);
            LayoutParams lp = new LayoutParams(box, box);
            lp.setMargins(box / 6, 0, box / 6, 0);
            boxRow.addView(tv, lp);
            boxes[i] = tv;
        }
        addView(boxRow);
        // null marks the delete key and "" an invisible spacer that keeps 0 under the middle
        // column.
        String[][] keys = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"", "0", null}};
        for (String[] rowKeys : keys) {
            LinearLayout row = new LinearLayout(context);
            for (String key : rowKeys) {
                Button button = new Button(context);
                if (key == null) {
                    button.setText(R.string.password_delete);
                    button.setOnClickListener(v -> deleteLast());
                } else if (key.isEmpty()) {
                    // INVISIBLE, not GONE, so the spacer keeps its slot and the columns stay
                    // aligned.
                    button.setVisibility(INVISIBLE);
                } else {
                    button.setText(key);
                    button.setOnClickListener(v -> input(key));
                }
                // Each key is 80×56 dp.
                row.addView(button, new LayoutParams((int) (80 * density), (int) (56 * density)));
            }
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.topMargin = (int) (8 * density);
            addView(row, lp);
        }
    }

    private void input(String digit) {
        // A full entry drops further presses, so the listener can't fire twice for one entry.
        if (content.length() >= LENGTH) {
            return;
        }
        content.append(digit);
        refresh();
        // Fires right at the fourth digit with the whole entry: presses 1, 2, 3, 4 deliver "1234".
        if (content.length() == LENGTH && passClickListener != null) {
            passClickListener.onPassClick(content.toString());
        }
    }

    private void deleteLast() {
        // Delete on an empty entry does nothing.
        if (content.length() > 0) {
            content.deleteCharAt(content.length() - 1);
            refresh();
        }
    }

    private void refresh() {
        for (int i = 0; i < LENGTH; i++) {
            if (i < content.length()) {
                // Hidden mode shows a dot per typed digit. Untyped boxes are blanked, so a delete
                // also clears its box.
                boxes[i].setText(show ? String.valueOf(content.charAt(i)) : "\u25CF");
            } else {
                boxes[i].setText("");
            }
        }
    }

    /**
     * true: the typed digits are shown; false: dots.
     */
    public void setShow(boolean show) {
        this.show = show;
        // Redraws at once, so switching mode mid-entry changes what is already shown.
        refresh();
    }

    public void setPassClickListener(PassClickListener listener) {
        passClickListener = listener;
    }

    /**
     * Empties the entry for the next try.
     */
    public void cleanAll() {
        // Only the typed text is reset; the show mode and listener stay.
        content.setLength(0);
        refresh();
    }

    /**
     * Shakes the boxes after a wrong password.
     */
    public void wrongAnim() {
        float d = 12 * getResources().getDisplayMetrics().density;
        // Moves the box row 12 dp left and right twice over 400 ms, ending back at 0.
        ObjectAnimator.ofFloat(boxRow, "translationX", 0, -d, d, -d, d, 0).setDuration(400).start();
    }

    public interface PassClickListener {
        void onPassClick(String content);
    }
}
