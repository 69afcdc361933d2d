package com.syrenor.spn.activity

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.syrenor.base.util.DensityUtil
import com.syrenor.dao.DaoUtils
import com.syrenor.dao.gen.GridSiteModel
import com.syrenor.dao.gen.GridSiteModelDao
import com.syrenor.dao.gen.OperationType
import com.syrenor.spn.R
import com.syrenor.spn.TxActivity
import com.syrenor.spn.UrlUtils
import com.syrenor.spn.home.gridsite.GridSiteUtils
import com.syrenor.spn.ui.TitleLayout
import com.syrenor.spn.ui.ToastUtil
import com.sysatro.call.mainThread

/**
 * A small editor. key_edit_type 128: a home grid site, new or (update_model_id) the stored one —
 * a title and an address, saved to the grid table. key_edit_type 32: the name of a new folder
 * in the folder key_download_folder_parent_name, handed back as "folderName".
 */
class SpnEditActivity : TxActivity() {

    private lateinit var titleEt: EditText
    private lateinit var urlEt: EditText
    private var editType = 0
    private var model: GridSiteModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        editType = intent.getIntExtra("key_edit_type", 0)
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        val titleLayout = TitleLayout(this, null)
        root.addView(titleLayout)
        val pad = DensityUtil.dip2px(this, 16f)
        titleEt = EditText(this).apply { setSingleLine() }
        urlEt = EditText(this).apply {
            setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        root.addView(titleEt)
        root.addView(urlEt)
        root.setPadding(0, 0, 0, pad)
        setContentView(root)
        titleLayout.setBackClickListener { finish() }
        titleLayout.setTitleConfirm(R.drawable.abc_common_finish_d)
        titleLayout.setConfirmClickListener { save() }
        if (editType == 32) {
            titleLayout.setTitle(R.string.new_favorites_folder)
            titleEt.hint = intent.getStringExtra("key_download_folder_parent_name") ?: ""
            urlEt.visibility = View.GONE
        } else {
            titleLayout.setTitle(getString(R.string.add_applet))
            titleEt.setHint(R.string.bookmark_empty_hint)
            urlEt.setHint(R.string.url_bar_default_hint_text)
            val id = intent.getSerializableExtra("update_model_id") as? Long
            if (id != null) {
                DaoUtils.curUserSpnSession.gridSiteModelDao.queryBuilder()
                    .where(GridSiteModelDao.Properties.id.eq(id)).cnList()
                    .map { list ->
                        model = list.firstOrNull()
                        model?.let {
                            titleEt.setText(it.title)
                            urlEt.setText(it.url)
                        }
                    }.mainThread().param(null)
            }
        }
    }

    private fun save() {
        val title = titleEt.text.toString().trim()
        if (editType == 32) {
            if (title.isEmpty()) {
                ToastUtil.show(this, R.string.bookmark_title_can_not_null)
                return
            }
            setResult(RESULT_OK, Intent().putExtra("folderName", title))
            finish()
            return
        }
        val url = urlEt.text.toString().trim()
        if (title.isEmpty()) {
            ToastUtil.show(this, R.string.bookmark_title_can_not_null)
            return
        }
        if (!UrlUtils.isNetUrl(url)) {
            ToastUtil.show(this, R.string.bookmark_url_not_true)
            return
        }
        val fixed = UrlUtils.fixUrlIfNeeded(url)
        val current = model
        if (current != null) {
            current.title = title
            current.url = fixed
            current.updateDate = System.currentTimeMillis()
            current.operation = OperationType.Modify
            current.cnUpdate()
            finish()
        } else {
            val newModel = GridSiteModel(title = title, logoUrl = GridSiteUtils.defaultIcon, url = fixed)
            GridSiteUtils.cnInsert(DaoUtils.curUserSpnSession)
                .map { result ->
                    when (result) {
                        GridSiteUtils.AddResult.Existed -> ToastUtil.show(this, R.string.main_screen_exists)
                        GridSiteUtils.AddResult.Success -> {
                            ToastUtil.show(this, R.string.main_screen_success)
                            finish()
                        }
                        else -> ToastUtil.show(this, R.string.main_screen_add_error)
                    }
                }.mainThread().param(newModel)
        }
    }
}
