package com.common.unit.net;

/**
 * The app server's reply envelope: code 0 and msg "ok" on success; data holds the payload as
 * JSON text.
 */
public class DefaultResponseBean {
    public int code;
    public String msg;
    public String data;
}
