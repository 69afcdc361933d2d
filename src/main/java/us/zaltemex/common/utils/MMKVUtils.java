/*
 * Every call goes through sp(), which fetches the preferences file from BaseApp.getApp() each
 * time, so the application must be set before any read or write. Getters return their default when
 * the key is absent. Each put or remove opens its own editor, so two puts are two separate writes.
 */
package us.zaltemex.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import us.zaltemex.common.app.BaseApp;

/**
 * The app's key-value store, kept in one SharedPreferences file of the application (MMKV's native
 * libraries don't load on the JVM). Values are written at once with apply().
 */
public class MMKVUtils {

    private static final String FILE_NAME = "mmkv_default";

    private static SharedPreferences sp() {
        return BaseApp.getApp().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return sp().getString(key, null);
    }

    public static String getString(String key, String defaultValue) {
        return sp().getString(key, defaultValue);
    }

    /**
     * Like the other typed getters, this throws ClassCastException when the key holds a value that
     * was stored under another type.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        return sp().getBoolean(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return sp().getInt(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        return sp().getLong(key, defaultValue);
    }

    public static void putString(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }

    public static void putInt(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }

    public static void putLong(String key, long value) {
        sp().edit().putLong(key, value).apply();
    }

    public static void removeValueForKey(String key) {
        sp().edit().remove(key).apply();
    }
}
