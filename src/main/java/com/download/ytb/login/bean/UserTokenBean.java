/*
 * Plain holder for the token reply: the two tokens go through getters and setters while expires_in
 * is a public field, and fastjson binds each by its JSON name.
 */
package com.download.ytb.login.bean;

/**
 * The reply of user/user/token, read by fastjson: {access_token, refresh_token, expires_in (s)}.
 */
public class UserTokenBean {
    private String access_token;
    private String refresh_token;
    public long expires_in;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }
}
