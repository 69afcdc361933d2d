package com.download.ytb.shorts.model;

/**
 * One target of the share sheet: its icon and name.
 */
public class ShareItem {
    private final int icon;
    private final String name;

    public ShareItem(int icon, String name) {
        this.icon = icon;
        this.name = name;
    }

    public int getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }
}
