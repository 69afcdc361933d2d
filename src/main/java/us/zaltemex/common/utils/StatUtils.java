package us.zaltemex.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class StatUtils {

    private static final String FILE_NAME = "stat_utils";
    private static final String KEY_USER_ID = "user_id";

    /**
     * The id of this installation ("mid"): made once, kept in preferences, the same on every later
     * call.
     */
    public static synchronized String getUserId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        String id = sp.getString(KEY_USER_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(KEY_USER_ID, id).apply();
        }
        return id;
    }
}
