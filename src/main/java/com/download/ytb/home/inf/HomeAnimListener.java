/*
 * Callback passing a new position, the animated view and an engine name.
 */
package com.download.ytb.home.inf;

import android.view.View;

public interface HomeAnimListener {
    void animCallBack(int newPosition, View animView, String lastEngineName);
}
