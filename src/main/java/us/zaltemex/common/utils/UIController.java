package us.zaltemex.common.utils;

import android.os.Handler;
import android.os.Looper;

/** Runs work on the main thread. */
public class UIController {

    private static final UIController INSTANCE = new UIController();

    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public static UIController getInstance() {
        return INSTANCE;
    }

    public Handler getUiHandler() {
        return uiHandler;
    }

    /** Runs at once when already on the main thread, else posts to it. */
    public void runOnUI(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            uiHandler.post(runnable);
        }
    }
}
