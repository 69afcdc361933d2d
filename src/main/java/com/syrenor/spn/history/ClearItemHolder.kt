/*
 * Supplies the RecyclerView row that opens SpnClearTraceActivity when tapped. create builds the
 * row's TextView in code and wraps it, and the init block attaches the click listener to every
 * holder.
 */
package com.syrenor.spn.history

import android.content.Context
import android.content.Intent
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syrenor.base.util.DensityUtil
import com.syrenor.spn.R
import com.syrenor.spn.activity.SpnClearTraceActivity

class ClearItemHolder constructor(val context: Context, private val rootView: View) : RecyclerView.ViewHolder(rootView) {

    init {
        // Starts the activity from the holder's context; a non-Activity context would need
        // FLAG_ACTIVITY_NEW_TASK, which is not set here.
        this.rootView.setOnClickListener (object:View.OnClickListener{
            override fun onClick(view: View?) {
                context.startActivity(Intent(context, SpnClearTraceActivity::class.java))
            }
        })
    }

    companion object {
        fun create(context: Context): ClearItemHolder {

            // The row is a single TextView, 48dp tall, with 16dp start padding and 14dp text
            // centered vertically, showing the clear-history string.
            val root = TextView(context)
            root.setBackgroundResource(R.drawable.menu_context_item)
            root.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context,48f)))
            root.setPadding(DensityUtil.dip2px(context,16f), 0, 0, 0)
            root.setTextColor(context.getResources().getColor(R.color.tips_text_color))
            root.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            root.setGravity(Gravity.CENTER_VERTICAL)
            root.setText(context.getResources().getText(R.string.clear_historys))

            return ClearItemHolder(context, root)
        }
    }
}
