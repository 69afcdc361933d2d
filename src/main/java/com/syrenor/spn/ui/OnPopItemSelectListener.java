package com.syrenor.spn.ui;

/**
 * Hears the choice of an item of a popup menu (CustomPopupDialog, HorizontalCustomPopupDialog):
 * the id the item was added with, and the popup's tag.
 */
public interface OnPopItemSelectListener {
    void onPopItemSelected(int id, Object tag);
}
