package com.sysatro.box

import android.graphics.Bitmap

/** One cached image: a bitmap or the raw bytes of an animated one, with its tag. */
class CacheCell private constructor(val bitmap: Bitmap?, val bytes: ByteArray?, val tag: Any?) {
    companion object {
        fun createCell(bitmap: Bitmap?, tag: Any? = null) = CacheCell(bitmap, null, tag)

        fun createCell(bytes: ByteArray, tag: Any? = null) = CacheCell(null, bytes, tag)
    }
}
