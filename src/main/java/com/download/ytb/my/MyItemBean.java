/*
 * Holds one menu row: an icon resource id, a title, and an optional action run when the row is
 * tapped.
 */
package com.download.ytb.my;

public class MyItemBean {
    private int resId;
    private String title;
    private Runnable runnable;

    public MyItemBean(int resId, String title, Runnable runnable) {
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
