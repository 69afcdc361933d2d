/*
 * Image helpers for the loader: mime guesses from names or leading bytes, EXIF orientation, and
 * bitmap decoding that is scaled and turned upright. A decode usually reads bounds with
 * parseBitmapOptions and orientation with tryToGetExif and findRotateInfo, takes a power-of-two
 * sample from parseBitmapDesiredSize, then decodes, turns and scales in parseScaleAndRotateBitmap.
 * Bounds and header reads consume the stream, so the decode needs a fresh or rewound one.
 */
package com.sysatro.box

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.media.ExifInterface
import android.webkit.MimeTypeMap
import java.io.Closeable
import java.io.File
import java.io.InputStream

/** How an image must be turned to stand upright (from its EXIF orientation). */
class ExifInfo(val degrees: Int, val flipHorizontal: Boolean)

/** Helpers Box uses to guess types and to decode, scale and turn bitmaps. */
internal object BoxUtils {

    private const val DEFAULT_MIME = "application/octet-stream"

    fun getMimeType(file: File): String = getMimeType(file.name)

    fun getMimeType(name: String): String {
        // Spaces become underscores so the name still parses as a url path. A missing or unknown
        // extension, as in "notes", falls back to DEFAULT_MIME.
        val ext = MimeTypeMap.getFileExtensionFromUrl(name.replace(' ', '_'))
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext?.lowercase()) ?: DEFAULT_MIME
    }

    /**
     * Any exception from close is swallowed, so it can sit in a finally block without hiding an
     * earlier error. Null is ignored.
     */
    fun closeSafety(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: Exception) {
        }
    }

    fun isGif(mime: String?) = mime?.contains("gif", true) == true

    fun isWebp(mime: String?) = mime?.contains("webp", true) == true

    /** Reads the bounds and mime type of an image without decoding it. */
    fun parseBitmapOptions(stream: InputStream, outPadding: Rect?, options: BitmapFactory.Options) {
        // With inJustDecodeBounds set, only the out fields (size and mime) are filled and no
        // pixels are allocated. The flag is reset so the same options can drive a real decode.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeStream(stream, outPadding, options)
        options.inJustDecodeBounds = false
    }

    /** The image type from the first bytes of [stream]. */
    fun getMimeTypeFromStream(stream: InputStream?): String? {
        stream ?: return null
        // Reads at most 12 bytes and advances the stream. Fewer than 4 bytes read gives null, and
        // the WEBP check needs all 12. One read may return fewer bytes than the stream holds, so a
        // short first chunk also gives null.
        val head = ByteArray(12)
        val n = stream.read(head)
        if (n < 4) return null
        return when {
            head[0] == 'G'.code.toByte() && head[1] == 'I'.code.toByte() && head[2] == 'F'.code.toByte() -> "image/gif"
            n >= 12 && String(head, 0, 4) == "RIFF" && String(head, 8, 4) == "WEBP" -> "image/webp"
            head[0] == 0x89.toByte() && head[1] == 'P'.code.toByte() -> "image/png"
            head[0] == 0xFF.toByte() && head[1] == 0xD8.toByte() -> "image/jpeg"
            else -> null
        }
    }

    fun tryToGetExif(stream: InputStream): ExifInterface? = try {
        ExifInterface(stream)
    } catch (e: Throwable) {
        null
    }

    fun tryToGetExif(path: String): ExifInterface? = try {
        ExifInterface(path)
    } catch (e: Throwable) {
        null
    }

    fun findRotateInfo(exif: ExifInterface): ExifInfo? =
        when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> ExifInfo(90, false)
            ExifInterface.ORIENTATION_ROTATE_180 -> ExifInfo(180, false)
            ExifInterface.ORIENTATION_ROTATE_270 -> ExifInfo(270, false)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> ExifInfo(0, true)
            // A vertical flip is a horizontal flip plus a half turn, and transpose and transverse
            // pair a flip with a quarter turn. Normal or unknown orientations give null, meaning
            // no change.
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> ExifInfo(180, true)
            ExifInterface.ORIENTATION_TRANSPOSE -> ExifInfo(270, true)
            ExifInterface.ORIENTATION_TRANSVERSE -> ExifInfo(90, true)
            else -> null
        }

    /**
     * The sample size that decodes an image of the bounds in [options] no smaller than needed
     * for maxWidth x maxHeight (bounds of 0 mean no limit); a turn by 90 or 270 swaps the sides.
     */
    fun parseBitmapDesiredSize(options: BitmapFactory.Options, info: ExifInfo?, maxWidth: Int, maxHeight: Int,
                               request: BoxRequest): Int {
        // The sides swap only when autoRotate will really turn the image, since the limits apply
        // to the upright sides. Example: 4000x3000 with limit 1000x700 and no turn. Sample 2
        // leaves 2000x1500 and 4 leaves 1000x750, while 8 would give 500 wide, so 4 is returned.
        if (maxWidth <= 0 || maxHeight <= 0) return 1
        val turned = request.autoRotate && info != null && (info.degrees == 90 || info.degrees == 270)
        val w = if (turned) options.outHeight else options.outWidth
        val h = if (turned) options.outWidth else options.outHeight
        var sample = 1
        while (w / (sample * 2) >= maxWidth && h / (sample * 2) >= maxHeight) sample *= 2
        return sample
    }

    fun parseScaleAndRotateBitmap(stream: InputStream?, outPadding: Rect?, sampleSize: Int, request: BoxRequest,
                                  options: BitmapFactory.Options, mime: String?, info: ExifInfo?): Bitmap? {
        stream ?: return null
        val decode = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val bitmap = BitmapFactory.decodeStream(stream, outPadding, decode) ?: return null
        // Turning comes before scaling so the bounds are compared with the upright sides.
        // Non-positive bounds arrive as 0 and leave the size unchanged.
        val turned = if (request.autoRotate && info != null) rotate(bitmap, info) else bitmap
        return parseScaleBitmap(turned, request.maxWidth.takeIf { it > 0 } ?: 0, request.maxHeight.takeIf { it > 0 } ?: 0, request)
    }

    private fun rotate(bitmap: Bitmap, info: ExifInfo): Bitmap {
        val matrix = Matrix()
        // The flip is applied before the rotation, matching how findRotateInfo pairs a flip with
        // an angle.
        if (info.flipHorizontal) matrix.postScale(-1f, 1f)
        if (info.degrees != 0) matrix.postRotate(info.degrees.toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /** Scales [bitmap] down to fit maxWidth x maxHeight, keeping its ratio; 0 bounds keep it. */
    fun parseScaleBitmap(bitmap: Bitmap, maxWidth: Int, maxHeight: Int, request: BoxRequest): Bitmap {
        if (maxWidth <= 0 || maxHeight <= 0) return bitmap
        if (bitmap.width <= maxWidth && bitmap.height <= maxHeight) return bitmap
        // Example: 2000x1000 into 500x500 gives scale min(0.25, 0.5) = 0.25 and so 500x250. Each
        // side stays at least 1 pixel, and an image already inside the bounds is never enlarged.
        val scale = minOf(maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
        return Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()),
            maxOf(1, (bitmap.height * scale).toInt()), true)
    }

    /**
     * Decodes only the first frame, so an animated image comes back as a still bitmap. Gives null
     * when the bytes do not decode.
     */
    fun createFirstFrameBitmapFromBytes(bytes: ByteArray, maxWidth: Int, maxHeight: Int, request: BoxRequest): Bitmap? =
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { parseScaleBitmap(it, maxWidth, maxHeight, request) }

    fun createFirstFrameBitmapFromStream(stream: InputStream, maxWidth: Int, maxHeight: Int, request: BoxRequest): Bitmap? =
        BitmapFactory.decodeStream(stream)?.let { parseScaleBitmap(it, maxWidth, maxHeight, request) }
}
