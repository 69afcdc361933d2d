/*
 * A singleton holds the private preferences file "cust_pref", taken from the app context when
 * first used; putString writes asynchronously and returns the object for chaining.
 */
package com.syrenor.spn.settings

import android.content.Context
import android.content.SharedPreferences
import com.syrenor.spn.Global

object CustomPreference {

    private val TAG = CustomPreference::class.java.simpleName

    private val pref = Global.getAppContext().getSharedPreferences("cust_pref", Context.MODE_PRIVATE)

    /**
     * Applies the changes asynchronously and always reports success.
     */
    fun commitEditor(editor: SharedPreferences.Editor): Boolean {
        editor.apply()
        return true
    }

    /**
     * A stored null value falls back to defValue.
     */
    fun getString(key: String, defValue: String) = pref.getString(key, defValue) ?: defValue

    fun putString(key: String, value: String): CustomPreference {
        val editor = pref.edit().putString(key, value)
        commitEditor(editor)
        return this
    }

}
