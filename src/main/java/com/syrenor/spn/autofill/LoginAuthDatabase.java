package com.syrenor.spn.autofill;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The saved sign-ins, one per realm (table login_auth).
 */
public class LoginAuthDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "login_auth";

    private LoginAuthDatabase(Context context, String name) {
        super(context, name, null, 1);
    }

    public static LoginAuthDatabase newInstance(Context context, String name) {
        return new LoginAuthDatabase(context.getApplicationContext(), name);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (realm TEXT PRIMARY KEY, origin_url TEXT, action_url TEXT,"
                + " username TEXT, password TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The sign-in saved for the realm, or null. */
    public LoginAuthItem getLoginAuthItem(String realm) {
        try (Cursor c = getReadableDatabase().query(TABLE,
                new String[]{"realm", "origin_url", "action_url", "username", "password"},
                "realm = ?", new String[]{realm}, null, null, null)) {
            if (c.moveToFirst()) {
                return new LoginAuthItem(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4));
            }
        }
        return null;
    }

    /** Saves the sign-in, replacing the one of the same realm. */
    public void setLoginUsernamePassword(LoginAuthItem item) {
        ContentValues values = new ContentValues();
        values.put("realm", item.mSignonRealm);
        values.put("origin_url", item.mOriginUrl);
        values.put("action_url", item.mActionUrl);
        values.put("username", item.mUsernameValue);
        values.put("password", item.mPasswordValue);
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void clearLoginUsernamePassword() {
        getWritableDatabase().delete(TABLE, null, null);
    }
}
