/*
 * Saves and refills web login credentials, keyed by signon realm, in a database that init opens.
 * When a password form renders, a stored entry fills it, or the handler is cancelled. When a form
 * is submitted, a save or replace dialog is offered unless the stored entry is the same. Until
 * init runs, mDatabase is null, so forms are always cancelled and nothing is stored.
 */
package com.syrenor.spn.autofill

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import com.syrenor.base.util.DensityUtil
import com.syrenor.spn.R
import com.syrenor.spn.ui.CustomDialog
import com.sysatro.busy.Busy
import com.tx.webkit.extension.WebViewExtensionClient

object AutofillManager {

    private var LOGIN_AUTH_DATABASE_FILE = "vpn_login_auth.db"
    private var mDatabase: LoginAuthDatabase? = null

    fun init(context: Context) {
        mDatabase = LoginAuthDatabase.newInstance(context, LOGIN_AUTH_DATABASE_FILE)
    }

    /**
     * The third argument to proceed is passed as null.
     */
    fun onPasswordFormRendered(signon_realm: String, handler: WebViewExtensionClient.PasswordFormHandler) {
        mDatabase?.getLoginAuthItem(signon_realm)?.let {
            handler.proceed(it.mUsernameValue, it.mPasswordValue, null)
        } ?: handler.cancel()
    }

    fun onPasswordFormSubmitted(context: Context, signonRealm: String?, originUrl: String?, actionUrl: String?, usernameValue: String?, passwordValue: String?) {

        // A submission missing realm, username or password is never offered for saving.
        if (TextUtils.isEmpty(signonRealm) || TextUtils.isEmpty(usernameValue) || TextUtils.isEmpty(passwordValue)) {
            return
        }

        // The dialog needs an Activity context, so other contexts skip the prompt.
        if (context !is Activity) {
            return
        }

        val newItem = LoginAuthItem(signonRealm, originUrl, actionUrl, usernameValue, passwordValue)
        if (!newItem.isValid()) {
            return
        }

        var existItem: LoginAuthItem? = null
        var findItem = false
        mDatabase?.getLoginAuthItem(signonRealm)?.let {
            findItem = true
            existItem = it
        }

        // An identical stored entry means nothing changed, so no dialog appears.
        if (findItem) {
             if (existItem!!.isSame(newItem)) {
                 return
             }
        }

        CustomDialog(context).apply {
            setCustomMargin(top = DensityUtil.dip2px(context, 20F))
            setTitle(context.getString(if (findItem) R.string.replace_account_info else R.string.save_account_info))
            setNegativeButton(R.string.dialog_cancel) {
                it.dismiss()
            }
            setPositiveButton(R.string.dialog_save) {
                // If saving throws, the error is only printed and the dialog stays open.
                try {
                    mDatabase?.setLoginUsernamePassword(newItem)
                    it.dismiss()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }.let { dialog ->
            Busy.postUi(500L, context) {
                dialog.show()
            }
        }
    }

    fun clearAllAccount() {
        mDatabase?.clearLoginUsernamePassword()
    }
}
