/*
 * Each get and put opens the named private preferences file afresh, and the overloads without a
 * file name forward to "share_data". Both instanceof chains test String, Integer, Boolean, Float
 * and Long in the same order, so get and put treat a type alike. A key must therefore be read with
 * a default of the type it was written with.
 */
package us.zaltemex.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences by key. The type of the default value picks the typed getter, so callers cast
 * the result to the default's type; put stores a value by its own type (anything else as its
 * toString()).
 */
public class SPUtil {

    private static final String FILE_NAME = "share_data";

    public static Object get(Context context, String key, Object defaultObject) {
        return get(context, FILE_NAME, key, defaultObject);
    }

    public static Object get(Context context, String fileName, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        // A default of another type, e.g. the Double 2.0, reads the key as a String with "2.0" as
        // its default, so the result is a String. A null default gives getString with null.
        return sp.getString(key, defaultObject == null ? null : defaultObject.toString());
    }

    public static void put(Context context, String key, Object object) {
        put(context, FILE_NAME, key, object);
    }

    public static void put(Context context, String fileName, String key, Object object) {
        SharedPreferences.Editor editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            // A null object reaches putString with null, which SharedPreferences treats as
            // removing the key.
            editor.putString(key, object == null ? null : object.toString());
        }
        editor.apply();
    }
}
