/*
 * Shows an about screen: onCreate builds the title from two joined string resources, makes the
 * back action call finish, shows the version name from SystemInfo after a fixed label, and sends
 * clicks on the logo, license and privacy views to onClick.
 */
package com.syrenor.spn.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.syrenor.spn.R
import com.syrenor.spn.SystemInfo
import com.syrenor.spn.TxActivity
import com.syrenor.spn.ui.TitleLayout

class SpnAboutActivity : TxActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_about)
        findViewById<TitleLayout>(R.id.title_bar).setTitle(resources.getString(R.string.setting_about) + resources.getString(R.string.app_name))
        findViewById<TitleLayout>(R.id.title_bar).setBackClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.setting_about_logo_iv).setOnClickListener(this)
        val about_version_tv = findViewById<TextView>(R.id.setting_about_version_tv)
        // The label is joined straight onto the version name, so no separator is put between them.
        about_version_tv.text = "版本" + SystemInfo.getVersionName()
        findViewById<TextView>(R.id.setting_about_license_view).setOnClickListener(this)
        findViewById<TextView>(R.id.setting_about_privacy_view).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // Dispatch is by view id, and an id with no branch passes through the when and does
        // nothing.
        when (v.id) {
            R.id.setting_about_license_view -> {
                //TODO 用户协议
            }
            R.id.setting_about_privacy_view -> {
                //TODO 隐私政策
            }

        }
    }
}
