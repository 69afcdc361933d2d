package com.download.ytb.settings;

/**
 * One row of a settings dialog: its label, the value stored for it (index), an optional key the
 * screen acts on (a language code, a notify choice) and whether it is the current choice.
 */
public class SettingsItemBean {
    public String key;
    private final String title;
    private final int index;
    private final boolean selected;

    public SettingsItemBean(String title, int index, boolean selected) {
        this(title, null, index, selected);
    }

    public SettingsItemBean(String title, String key, int index, boolean selected) {
        this.title = title;
        this.key = key;
        this.index = index;
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public int getIndex() {
        return index;
    }

    public boolean isSelected() {
        return selected;
    }
}
