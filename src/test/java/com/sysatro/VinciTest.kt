/*
 * Writes a PNG into the cache directory and loads it into an ImageView through Vinci. The second
 * argument of finishCall reports success, and the view's bitmap is checked as well.
 */
package com.sysatro

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.sysatro.vinci.Vinci
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VinciTest {

    @Test
    fun localImageFileIsLoadedIntoImageView() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val file = File(activity.cacheDir, "red.png")
        // A solid 40x30 bitmap; its width of 40 is what the view's decoded bitmap is compared
        // against.
        val source = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        file.outputStream().use { source.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val view = ImageView(activity)

        var finished: Boolean? = null
        // finished stays null until the callback runs on the main looper, which idleUntil keeps
        // idling.
        Vinci.load(file).finishCall { _, ok, _ -> finished = ok }.into(view)
        idleUntil { finished != null }

        assertEquals(true, finished)
        val drawable = view.drawable
        assertTrue(drawable is BitmapDrawable)
        assertEquals(40, (drawable as BitmapDrawable).bitmap.width)
    }
}
