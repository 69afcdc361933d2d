/*
 * Handler that can be switched off. While abandon is true, sendMessageAtTime refuses new messages
 * and dispatchMessage drops ones already queued, so neither handleMessage nor posted Runnables run
 * until the flag is cleared.
 */
package com.common.unit;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class AbandonHandler extends Handler {
    private boolean abandon = false;

    public AbandonHandler(Looper looper) {
        super(looper);
    }

    public AbandonHandler() {
    }

    public boolean isAbandon() {
        return abandon;
    }

    public void setAbandon(boolean abandon) {
        this.abandon = abandon;
    }

    @Override
    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        // Returning false reports the message as not enqueued, and callers of post or sendMessage
        // see that result.
        if (abandon) {
            return false;
        }
        return super.sendMessageAtTime(msg, uptimeMillis);
    }

    @Override
    public void dispatchMessage(Message msg) {
        // Messages queued before abandon was set are dropped here when their time comes.
        if (abandon) {
            return;
        }
        super.dispatchMessage(msg);
    }
}
