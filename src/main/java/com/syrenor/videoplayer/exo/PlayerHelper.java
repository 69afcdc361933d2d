package com.syrenor.videoplayer.exo;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

/**
 * What a PlayerView asks of the screen or service that holds it (its context): whether it plays in
 * the floating window or plays a local file, the floating window's controls and drag, and the
 * storage permission before a cut.
 */
public interface PlayerHelper {
    boolean isFloatingWindow();

    boolean isLocalVideoPlay();

    void onClickToFloatingW(View anchor);

    void checkExternalStoragePermission(Context context, Runnable runnable, String funcName);

    void setFloatingCloseOnClickListener(ImageView iv);

    FloatingWindowControl getFloatingWindowControl();

    /** Moves the window by the finger's travel; true means the move was not taken. */
    boolean onFloatingWindowStartMove(float startMoveRawX, float startMoveRawY, float movePosRawX, float movePosRawY);

    void onFloatingWindowEnd();

    SeekBar getLittleSeekBar();
}
