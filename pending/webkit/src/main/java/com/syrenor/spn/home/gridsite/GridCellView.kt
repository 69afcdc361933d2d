package com.syrenor.spn.home.gridsite

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.syrenor.base.util.DensityUtil
import com.syrenor.dao.gen.GridSiteModel
import com.syrenor.spn.R
import com.sysatro.vinci.Vinci

/**
 * One site of the home grid: its icon above its title, with a delete badge in edit mode. A logo
 * given as "#rrggbb" is drawn as a round badge of that colour with the title's first letter;
 * any other logo is loaded as an image. The "add" cell shows the add icon.
 */
class GridCellView(context: Context) : FrameLayout(context) {

    private val iconIv = ImageView(context)
    private val letterTv = TextView(context)
    private val titleTv = TextView(context)
    private val deleteIv = ImageView(context)
    private var isAddButton = false
    private var boundTitle: String? = null
    private var boundUrl: String? = null
    private var boundLogo: String? = null

    init {
        val iconSize = DensityUtil.dip2px(context, 44f)
        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL
        column.gravity = Gravity.CENTER_HORIZONTAL
        val iconFrame = FrameLayout(context)
        iconFrame.addView(iconIv, LayoutParams(iconSize, iconSize))
        letterTv.gravity = Gravity.CENTER
        letterTv.setTextColor(Color.WHITE)
        letterTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        iconFrame.addView(letterTv, LayoutParams(iconSize, iconSize))
        column.addView(iconFrame, LinearLayout.LayoutParams(iconSize, iconSize))
        titleTv.gravity = Gravity.CENTER
        titleTv.setSingleLine()
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        titleTv.setTextColor(resources.getColor(R.color.g1_d))
        column.addView(titleTv, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = DensityUtil.dip2px(context, 6f) })
        addView(column, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER))
        deleteIv.setImageResource(R.drawable.abc_lable_close_d)
        deleteIv.visibility = View.GONE
        val badge = DensityUtil.dip2px(context, 18f)
        addView(deleteIv, LayoutParams(badge, badge, Gravity.TOP or Gravity.END))
    }

    fun bindModel(model: GridSiteModel) {
        boundTitle = model.title
        boundUrl = model.url
        boundLogo = model.logoUrl
        titleTv.text = model.title
        if (isAddButton) {
            letterTv.text = ""
            iconIv.background = null
            iconIv.setImageResource(R.drawable.abc_add_d)
            return
        }
        val logo = model.logoUrl
        if (logo.startsWith("#")) {
            iconIv.setImageDrawable(null)
            iconIv.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(try { Color.parseColor(logo) } catch (e: IllegalArgumentException) { Color.GRAY })
            }
            letterTv.text = model.title.take(1).uppercase()
        } else {
            letterTv.text = ""
            iconIv.background = null
            iconIv.setImageResource(R.drawable.abc_default_web_d)
            if (logo.isNotEmpty()) Vinci.load(logo).into(iconIv)
        }
    }

    /** Whether the model shows differently from what is bound. */
    fun isDataChanged(model: GridSiteModel): Boolean {
        return model.title != boundTitle || model.url != boundUrl || model.logoUrl != boundLogo
    }

    fun setAddButton(addButton: Boolean) {
        isAddButton = addButton
    }

    fun setOnDeleteClick(click: () -> Unit) {
        deleteIv.setOnClickListener { click() }
    }

    fun setShowDeleteIcon(show: Boolean) {
        deleteIv.visibility = if (show && !isAddButton) View.VISIBLE else View.GONE
    }

    companion object {
        /** The logo the grid gives the "add" cell (the cell shows the add icon for it). */
        fun getAddButtonIconUrl(): String = "add_more_grid_item_icon"
    }
}
