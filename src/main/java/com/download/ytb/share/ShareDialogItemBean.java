package com.download.ytb.share;

/** One cell of the invite share sheet: icon, title and what a tap does. */
public class ShareDialogItemBean {
    private final int resId;
    private final String title;
    private final Runnable runnable;

    public ShareDialogItemBean(int resId, String title, Runnable runnable) {
        this.resId = resId;
        this.title = title;
        this.runnable = runnable;
    }

    public int getResId() {
        return resId;
    }

    public String getTitle() {
        return title;
    }

    public Runnable getRunnable() {
        return runnable;
    }
}
