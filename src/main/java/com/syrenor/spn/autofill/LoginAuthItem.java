package com.syrenor.spn.autofill;

import android.text.TextUtils;

/**
 * A saved sign-in of a site: the realm (origin) it belongs to, the page and form action it came
 * from, the user name and the password.
 */
public class LoginAuthItem {
    public final String mSignonRealm;
    public final String mOriginUrl;
    public final String mActionUrl;
    public final String mUsernameValue;
    public final String mPasswordValue;

    public LoginAuthItem(String signonRealm, String originUrl, String actionUrl, String usernameValue, String passwordValue) {
        mSignonRealm = signonRealm;
        mOriginUrl = originUrl;
        mActionUrl = actionUrl;
        mUsernameValue = usernameValue;
        mPasswordValue = passwordValue;
    }

    /** A realm, a user name and a password are all given. */
    public boolean isValid() {
        return !TextUtils.isEmpty(mSignonRealm) && !TextUtils.isEmpty(mUsernameValue) && !TextUtils.isEmpty(mPasswordValue);
    }

    /** Same realm, user name and password. */
    public boolean isSame(LoginAuthItem other) {
        return other != null && TextUtils.equals(mSignonRealm, other.mSignonRealm)
                && TextUtils.equals(mUsernameValue, other.mUsernameValue)
                && TextUtils.equals(mPasswordValue, other.mPasswordValue);
    }
}
