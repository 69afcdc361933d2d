package com.syrenor.spn.account;

/**
 * The signed-in account, kept as JSON in SP "USER_DATA" (written by WebViewActivity after the
 * sign-in page, read back with Gson by LoginUtils). youtubeUserToken is the web session the
 * sign-in left; without it the user counts as logged out.
 */
public class UserBean {
    private String email;
    private String displayName;
    private String photoUrl;
    private String youtubeUserToken;

    public UserBean(String email, String displayName, String photoUrl, String youtubeUserToken) {
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.youtubeUserToken = youtubeUserToken;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getYoutubeUserToken() {
        return youtubeUserToken;
    }
}
