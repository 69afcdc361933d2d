/*
 * Keeps one string, the friend-invite link, in a private SharedPreferences file and reads it back;
 * a new save overwrites the previous link.
 */
package com.common.unit;

import android.content.Context;

/**
 * Keeps the friend-invite link read from the clipboard until it has been reported.
 */
public class VpnSharePreHelper {

    private static final String PREF_NAME = "vpn_share_pre";
    private static final String KEY_FRIEND_INVITED_URL = "friend_invited_url";

    public static void saveFriendInvitedUrl(Context context, String url) {
        // apply writes to disk in the background, but a read right after already returns the new
        // value.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_FRIEND_INVITED_URL, url).apply();
    }

    /**
     * Gives an empty string, not null, when no link was ever saved.
     */
    public static String getFriendInvitedUrl(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(KEY_FRIEND_INVITED_URL, "");
    }
}
