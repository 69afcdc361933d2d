package com.common.unit.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * A short toast in the middle of the screen; callable from any thread (network callbacks
     * call it), it is shown on the main thread.
     */
    public static void showToastCenter(Context context, String text) {
        if (context == null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(appContext, text, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            MAIN.post(show);
        }
    }
}
