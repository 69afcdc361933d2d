/*
 * Lets the user pick the web font size with a seek bar, previews it on a demo text view and saves
 * it to MainPreference.webFontSize. onCreate turns the stored value into a seek bar position, a
 * percent label and a demo size. The listener recomputes the label and demo size on each change,
 * and the value is written back only when a drag ends. Stored value and progress are tied by
 * webFontSize = BASE_PROGRESS + progress * 10, so progress 0..9 covers 90..180.
 */
package com.syrenor.spn.activity

import android.os.Bundle
import android.util.TypedValue
import android.widget.SeekBar
import android.widget.TextView
import com.syrenor.spn.R
import com.syrenor.spn.TxActivity
import com.syrenor.spn.settings.MainPreference
import com.syrenor.spn.ui.TitleLayout

class SpnFontSizeActivity : TxActivity() {

    /**
     * view onCreate
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_font_size)

        /**
         * set abs title bar
         */
        findViewById<TitleLayout>(R.id.title_bar).setTitle(resources.getString(R.string.setting_font))
        /**
         * set back
         */
        findViewById<TitleLayout>(R.id.title_bar).setBackClickListener { finish() }
        /**
         * set seek bar demo text size
         */
        val mFontDemoTextTv: TextView = findViewById(R.id.font_demo_text_tv)
        // The seek bar position set below is the stored value minus BASE_PROGRESS, divided by ten,
        // and integer division drops any remainder.
        val mWebFontSize = MainPreference.webFontSize
        // The demo size in sp is the stored value over ten plus four, so a stored 100 gives 14sp
        // and 180 gives 22sp.
        val mFontSize = (mWebFontSize / 10f + 4)
        mFontDemoTextTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize)
        //seekbar init
        findViewById<SeekBar>(R.id.font_adjust_seekbar).max = FONT_SIZE_MAX_PROGRESS
        //set adjust value
        findViewById<SeekBar>(R.id.font_adjust_seekbar).progress = (MainPreference.webFontSize - BASE_PROGRESS) / 10
        //change thumb
        findViewById<SeekBar>(R.id.font_adjust_seekbar).thumb = getDrawable(R.drawable.abc_slider_d)
        //set seekbar text
        val progressValue = (MainPreference.webFontSize - BASE_PROGRESS + 10).toString() + "%"
        // The label shows the stored value minus 80 as a percent, which equals the listener's
        // (progress + 1) * 10, so a stored 100 reads 20%.
        val mFontSeekBarValueTV: TextView = findViewById(R.id.font_setting_seek_bar_value)
        mFontSeekBarValueTV.text = progressValue

        // 20% (progress 1, stored 100) is the only value labelled as the default size.
        if (MainPreference.webFontSize - BASE_PROGRESS + 10 == 20) {
            findViewById<TextView>(R.id.font_default_laber_tv).setText(R.string.setting_font_size_default)
        } else {
            findViewById<TextView>(R.id.font_default_laber_tv).setText(R.string.setting_font_size)
        }

        //set progress bar change listener
        findViewById<SeekBar>(R.id.font_adjust_seekbar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress 0..9 shows 10%..100%.
                val progressValue = ((progress + 1) * 10).toString() + "%"
                findViewById<TextView>(R.id.font_setting_seek_bar_value).text = progressValue

                if (progress + 1 == 2) {
                    findViewById<TextView>(R.id.font_default_laber_tv).setText(R.string.setting_font_size_default)
                } else {
                    findViewById<TextView>(R.id.font_default_laber_tv).setText(R.string.setting_font_size)
                }

                //change demo tv text size
                val changeSize = BASE_PROGRESS / 10 + progress
                // changeSize is 9 + progress, so the demo runs from 13sp at progress 0 to 22sp at
                // progress 9, matching the stored-value formula in onCreate.
                findViewById<TextView>(R.id.font_demo_text_tv).setTextSize(
                    TypedValue.COMPLEX_UNIT_SP, (changeSize + 4).toFloat()
                )
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                //change thumb
                findViewById<SeekBar>(R.id.font_adjust_seekbar).thumb = getDrawable(R.drawable.abc_slider_press_d)
            }

            // The preference is written only here, so positions passed while dragging update the
            // preview but are not saved.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                //change thumb
                findViewById<SeekBar>(R.id.font_adjust_seekbar).thumb = getDrawable(R.drawable.abc_slider_d)
                //set progress
                MainPreference.webFontSize = BASE_PROGRESS + (findViewById<SeekBar>(R.id.font_adjust_seekbar).progress * 10)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        findViewById<SeekBar>(R.id.font_adjust_seekbar).requestLayout()
    }

    companion object {
        /**
         * This is the stored value at progress 0, and each progress step adds 10.
         */
        private var BASE_PROGRESS = 90//base progress
        private var FONT_SIZE_MAX_PROGRESS = 9// max progress
    }

}
