package com.syrenor.base.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

public class InputMethodManagerUtil {

    private static InputMethodManager imm(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        imm(view.getContext()).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Focuses the view and opens the keyboard for it. */
    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        imm(view.getContext()).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void showSoftInput(Context context, View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        imm(context).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Closes the keyboard of the activity's window (of the view, when given). */
    public static void hideSoftKeyboard(Activity activity, View view) {
        View target = view != null ? view : activity.getCurrentFocus();
        if (target == null) {
            target = activity.getWindow().getDecorView();
        }
        imm(activity).hideSoftInputFromWindow(target.getWindowToken(), 0);
    }

    /** True when the visible window area is more than 100 dp shorter than the root view. */
    public static boolean isKeyboardShown(View view) {
        View root = view.getRootView();
        Rect r = new Rect();
        root.getWindowVisibleDisplayFrame(r);
        int heightDiff = root.getHeight() - r.bottom;
        return heightDiff > 100 * view.getResources().getDisplayMetrics().density;
    }

    /** Drops the input method manager's references to views of a destroyed activity. */
    public static void fixInputMethodMemoryLeak(Activity activity) {
        InputMethodManager imm = imm(activity);
        if (imm == null) {
            return;
        }
        for (String name : new String[]{"mCurRootView", "mServedView", "mNextServedView"}) {
            try {
                Field field = InputMethodManager.class.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(imm);
                if (value instanceof View && ((View) value).getContext() == activity) {
                    field.set(imm, null);
                }
            } catch (Throwable ignored) {
                // not present on this SDK
            }
        }
    }
}
