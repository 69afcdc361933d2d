package com.syrenor.base.util;

import android.text.TextUtils;
import android.widget.TextView;

import java.util.regex.Pattern;

public class StringUtil {

    private static final Pattern INVALID_FILE_CHARS = Pattern.compile("[\\\\/:*?\"<>|]");

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** True when every character is 7-bit ASCII. */
    public static boolean isAsciiString(String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 0x7f) {
                return false;
            }
        }
        return true;
    }

    /** True when the name holds a character not allowed in file names (\ / : * ? " < > |). */
    public static boolean isInvalidFileName(String name) {
        return name != null && INVALID_FILE_CHARS.matcher(name).find();
    }

    /** Each character not allowed in file or folder names becomes '_'. */
    public static String replaceInvalidFolderName(String name) {
        if (name == null) {
            return null;
        }
        return INVALID_FILE_CHARS.matcher(name).replaceAll("_");
    }

    /**
     * Shows value in the text view, shortened in the middle with an ellipsis when it is wider than
     * the view, and makes the view visible.
     */
    public static void updateTextValue(TextView textView, String value) {
        if (textView == null) {
            return;
        }
        CharSequence text = value == null ? "" : value;
        int width = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
        if (width > 0) {
            text = TextUtils.ellipsize(text, textView.getPaint(), width, TextUtils.TruncateAt.MIDDLE);
        }
        textView.setText(text);
        textView.setVisibility(android.view.View.VISIBLE);
    }
}
