/*
 * A RecyclerView row for one history entry that shows its title and stripped URL, toggles a
 * checked look and loads a site icon with a fallback. bindData stores the model, asks the optional
 * isChecked callback for the row's state, then starts icon loading. The icon load tries one source
 * first, chosen by iconResFrom, and switches to the other source if that fails. When the fallback
 * succeeds, its source is written back to iconResFrom, so later binds start with it. Async
 * callbacks compare this.model with m, so a recycled holder does not start a fallback for an entry
 * it no longer shows.
 */
package com.syrenor.spn.history

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syrenor.base.util.BitmapUtil
import com.syrenor.base.util.DensityUtil
import com.syrenor.dao.gen.HistoryModel
import com.syrenor.spn.R
import com.syrenor.spn.UrlUtils
import com.sysatro.vinci.Vinci

class HistoryItemHolder(private val context: Context, val rootView: View) :
    RecyclerView.ViewHolder(rootView) {
    var model: HistoryModel? = null
        private set
    /**
     * Set through setChecked; while it is null, every bound row shows as unchecked.
     */
    private var isChecked: ((HistoryModel) -> Boolean)? = null
    private val logoBg: FrameLayout
    val logoIv: ImageView
    private val urlTv: TextView
    private val titleTv: TextView
    private val deleteIv: ImageView

    fun setChecked(isChecked: ((HistoryModel) -> Boolean)?) {
        this.isChecked = isChecked
    }

    fun updateCheckedState(boolean: Boolean) {
        // Checked swaps in the checked drawable and hides both the logo and the delete button;
        // unchecked restores the circle background and shows both again.
        logoBg.setBackgroundResource(if (boolean) R.drawable.abc_edit_list_checked_d else R.drawable.history_circle_background)
        logoIv.visibility = if (boolean) View.GONE else View.VISIBLE
        deleteIv.visibility = if (boolean) View.GONE else View.VISIBLE
    }

    fun bindData(m: HistoryModel) {
        model = m
        // An empty title falls back to the stripped URL, so both text lines then show the same
        // text.
        titleTv.text =
            if (m.title.isEmpty()) UrlUtils.stripUrl(m.url) else m.title
        urlTv.text = UrlUtils.stripUrl(m.url)
        updateCheckedState(isChecked?.invoke(m) ?: false)
        loadIcon(m)
    }

    // iconResFrom: 0 = icon decoded from the stored logo bytes, 1 = host default icon
    private fun loadIcon(m: HistoryModel) {
        // The url argument is ignored; this decodes the model's stored logoByte and gives null
        // when no bytes are stored.
        val byteCall: ((String) -> Bitmap?) = { url ->
            m.logoByte?.let {
                BitmapUtil.decodeByteArray(
                    it, 0, it.size, 20, 20
                )
            }
        }

        fun loadResIcon() {
            val iconResIcon = if (m.url.startsWith("http")) m.url else ("https://" + m.url)
            Vinci.load(UrlUtils.getHostDefaultIconUrl(iconResIcon))
                .preResourceId(R.drawable.abc_default_web_d).store()
                .finishCall { _, success, _ ->
                    if (!success && this.model == m) {
                        // Runs only when the host icon failed and the holder still shows m;
                        // success marks the stored bytes (0) as the source to try first next time.
                        Vinci.load(m.url, byteCall)
                            .preResourceId(R.drawable.abc_default_web_d).store()
                            .finishCall { _, success, _ ->
                                if (success) {
                                    m.iconResFrom = 0
                                }
                            }.into(logoIv)
                    }
                }.into(logoIv)
        }

        // Any value other than 0 starts with the host default icon; 0 starts with the stored
        // bytes.
        if (m.iconResFrom != 0) {
            loadResIcon()
        } else {
            Vinci.load(m.url, byteCall).preResourceId(R.drawable.abc_default_web_d).store()
                .finishCall { _, success, _ ->
                    if (!success && this.model == m) {
                        val iconResIcon = if (m.url.startsWith("http")) m.url else ("https://" + m.url)
                        Vinci.load(UrlUtils.getHostDefaultIconUrl(iconResIcon))
                            .preResourceId(R.drawable.abc_default_web_d).store()
                            .finishCall { _, success, _ ->
                                if (success) {
                                    // Mirrors the branch above: a successful host icon fallback
                                    // makes later binds start with it.
                                    m.iconResFrom = 1
                                }
                            }.into(logoIv)
                    }
                }.into(logoIv)
        }
    }

    init {
        // Fixes every row at 64dp, converted to pixels.
        rootView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            DensityUtil.dip2px(context, 64f)
        )
        logoBg = itemView.findViewById(R.id.imageContent)
        logoIv = itemView.findViewById(R.id.record_item_image)
        urlTv = itemView.findViewById(R.id.record_item_url)
        titleTv = itemView.findViewById(R.id.record_item_title)
        deleteIv = itemView.findViewById(R.id.ivDelete)
        deleteIv.setOnClickListener {
            // Acts on whichever model is bound at click time; before the first bindData, model is
            // null and the click does nothing.
            model?.cnDelete()
        }
    }


    companion object {
        fun create(context: Context): HistoryItemHolder {
            // Inflating with a null parent drops the layout params from the XML root, which is why
            // init sets them itself.
            val root = LayoutInflater.from(context).inflate(R.layout.history_record_item, null)
            return HistoryItemHolder(context, root)
        }
    }
}
