/*
 * Callback for elapsed time, given as minutes and seconds or as preformatted text.
 */
package com.syrenor.spn.vpn;

public interface ITimeListener {

    void onTimeChange(int min, int sec);

    void onTimeChangeStr(String val);

}
