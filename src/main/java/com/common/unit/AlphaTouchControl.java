package com.common.unit;

/**
 * Views that can be switched to "live type": hidden and not taking touches, while keeping their
 * place in the layout.
 */
public interface AlphaTouchControl {
    void setLiveType(boolean liveType);
}
