/*
 * Shows toasts through one shared Toast instance, so a new message replaces the current text
 * instead of queuing another toast. Each show overload turns its input into a string and passes it
 * with a duration to doShow. doShow drops null contexts and empty messages and runs the Toast work
 * through workOnUi.
 */
package com.syrenor.spn.ui

import android.content.Context
import android.text.TextUtils
import android.widget.Toast

import com.syrenor.spn.workOnUi

class ToastUtil {
    companion object {
        /**
         * Created on the first show with that call's context and reused afterwards; later calls
         * change only text and duration.
         */
        private var toast: Toast? = null

        @JvmStatic
        fun show(context: Context?, resId: Int) {
            // A null context yields an empty string, which doShow then discards.
            val string = context?.getString(resId) ?: ""
            doShow(context, string, true)
        }

        @JvmStatic
        fun show(context: Context?, messageResId: String) {
            doShow(context, messageResId, true)
        }

        fun show(context: Context?, resId: Int, isShort: Boolean) {
            val string = context?.getString(resId) ?: ""
            doShow(context, string, isShort)
        }

        private fun doShow(context: Context?, string: String, isShort: Boolean) {
            val mContext = context ?: return
            val mString = if (TextUtils.isEmpty(string)) {
                return
            } else {
                string
            }
            workOnUi {
                // The reuse path updates the existing toast and shows it again, so rapid calls
                // replace each other's text.
                if (toast != null) {
                    toast?.setText(string)
                    toast?.duration = if (isShort) {
                        Toast.LENGTH_SHORT
                    } else {
                        Toast.LENGTH_LONG
                    }
                } else {
                    toast = Toast.makeText(
                        mContext, mString, if (isShort) {
                            Toast.LENGTH_SHORT
                        } else {
                            Toast.LENGTH_LONG
                        }
                    )
                    toast?.setText(mString)
                }
                toast?.show()
            }
        }

    }
}
