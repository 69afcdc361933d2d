/*
 * Looks up or registers local video and image files in the shared MediaStore so they can be handed
 * out as content URIs. For each media kind, a query on the DATA column that matches the file path
 * reuses an existing row's ID. A new row is inserted, with title, dates, size and optional
 * metadata, only when no row matches or the query throws. The video entry point first checks the
 * write-external-storage permission and, when it is missing, asks for it through
 * requestExternalStorage, then calls itself again once the result arrives. A null URI means the
 * file is absent or the row could not be found or inserted.
 */
package com.syrenor.spn.share

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.syrenor.spn.activity.ActivityObservable
import com.syrenor.spn.activity.ActivityObservable.RequestPermissionsResult
import com.sysatro.call.lifecycle
import com.sysatro.call.mainThread
import com.sysatro.chain.Flow
import com.sysatro.lifecycle.Lifecycle
import com.sysatro.observer.Observer
import java.io.File

object MediaStoreHandler {
    /**
     * Asynchronous entry for videos: the callback receives the MediaStore URI, or null when the
     * permission is denied or the lookup and insert fail. After a grant the method recurses, so
     * the permission check runs again before the URI is resolved.
     */
    fun loadVideoMediaUri(activity: Activity, filePath: String, fileName: String, mimeType: String, duration: Int, callback: (Uri?) -> Unit) {
        if (!File(filePath).exists()) {
            return
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestExternalStorage(activity) { success ->
                if (success) {
                    loadVideoMediaUri(activity, filePath, fileName, mimeType, duration, callback)
                } else {
                    callback.invoke(null)
                }
            }
            return
        }
        val uri: Uri? = getVideoToMediaStoreUri(activity, filePath, fileName, mimeType, duration.toLong())
        callback.invoke(uri)
    }

    /**
     * Returns the URI of an existing video row that already points at filePath, or else inserts a
     * new row. Returns null when the file is absent or the insert throws.
     */
    fun getVideoToMediaStoreUri(context: Context, filePath: String, fileName: String, mimeType: String, duration: Long): Uri? {
        val file: File = File(filePath)
        if (!file.exists()) {
            return null
        }
        var cursor: Cursor? = null
        var uri: Uri? = null
        try {
            val contentResolver: ContentResolver = context.getContentResolver()
            val columns: Array<String> = arrayOf(MediaStore.Video.Media._ID)
            val selection: String = MediaStore.Video.Media.DATA + "=? "
            val selectionArgs: Array<String> = arrayOf(filePath)
            // Matches the path exactly and passes it as a bound argument, so characters in the
            // path are not read as SQL. Only _ID is projected, because the row ID is all that is
            // needed to build the URI.
            cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, selection, selectionArgs, null)
            if (cursor != null && cursor.moveToFirst()) {
                val columnIndex: Int = cursor.getColumnIndex(MediaStore.Video.Media._ID)
                val id: Int = cursor.getInt(columnIndex)
                // Example: id 42 yields EXTERNAL_CONTENT_URI with "/42" appended.
                val pathUri: Uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id.toString() + "")
                uri = pathUri
            }
            // Returning inside the try still runs the finally block, so the cursor is closed on
            // this early return too.
            if (uri != null) {
                return uri
            }
        } catch (ignored: Exception) {
        } finally {
            cursor?.close()
        }
        val values: ContentValues = ContentValues()
        // Both the added and the modified dates get the same single timestamp.
        val now: Long = System.currentTimeMillis()
        values.put(MediaStore.Video.Media.TITLE, fileName)
        values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
        values.put(MediaStore.Video.Media.DATE_MODIFIED, now)
        values.put(MediaStore.Video.Media.DATE_ADDED, now)
        values.put(MediaStore.Video.Media.DATA, filePath)
        values.put(MediaStore.Video.Media.SIZE, file.length())
        // Duration is written only on API 29 and above; on earlier versions the row gets no
        // duration from this method.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.Video.Media.DURATION, duration)
        }
        // An empty mimeType leaves MIME_TYPE unset instead of storing an empty string.
        if (!mimeType.isEmpty()) {
            values.put(MediaStore.Video.Media.MIME_TYPE, mimeType)
        }
        try {
            // insert can itself return null; any exception is printed and also turned into null.
            return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Image counterpart of getVideoToMediaStoreUri, with the same reuse-then-insert flow against
     * the Images table. Width and height take the place of duration.
     */
    fun getImageToMediaStoreUri(context: Context, filePath: String, fileName: String, mimeType: String, width: Int, height: Int): Uri? {
        val file: File = File(filePath)
        if (!file.exists()) {
            return null
        }
        var cursor: Cursor? = null
        var uri: Uri? = null
        try {
            val contentResolver: ContentResolver = context.getContentResolver()
            val columns: Array<String> = arrayOf(MediaStore.Images.Media._ID)
            val selection: String = MediaStore.Images.Media.DATA + "=? "
            val selectionArgs: Array<String> = arrayOf(filePath)
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection, selectionArgs, null)
            if (cursor != null && cursor.moveToFirst()) {
                val columnIndex: Int = cursor.getColumnIndex(MediaStore.Images.Media._ID)
                val id: Int = cursor.getInt(columnIndex)
                val pathUri: Uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toString() + "")
                uri = pathUri
            }
            if (uri != null) {
                return uri
            }
        } catch (ignored: Exception) {
        } finally {
            cursor?.close()
        }
        val values: ContentValues = ContentValues()
        val now: Long = System.currentTimeMillis()
        values.put(MediaStore.Images.Media.TITLE, fileName)
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
        values.put(MediaStore.Images.Media.DATE_MODIFIED, now)
        values.put(MediaStore.Images.Media.DATE_ADDED, now)
        values.put(MediaStore.Images.Media.DATA, filePath)
        values.put(MediaStore.Images.Media.SIZE, file.length())
        // Non-positive dimensions count as unknown: a width of 0 or -1 leaves WIDTH unset, while
        // 1080 is stored.
        if (width > 0) {
            values.put(MediaStore.Images.Media.WIDTH, width)
        }
        if (height > 0) {
            values.put(MediaStore.Images.Media.HEIGHT, height)
        }
        if (!mimeType.isEmpty()) {
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType)
        }
        try {
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Adds a one-shot observer to ActivityObservable before asking for the permission, so the
     * result for request code 3000 cannot arrive before anything is listening. function receives
     * true only when the first grant result is PERMISSION_GRANTED.
     */
    fun requestExternalStorage(activity: Activity, function: ((granted: Boolean) -> Unit)?) {
        // Filled in after registration so the observer can unregister itself
        var registered: Observer<RequestPermissionsResult, Unit>? = null
        val observer: Observer<RequestPermissionsResult, Unit> = Observer<RequestPermissionsResult>(lambda@{ _: Flow<Unit>, result: RequestPermissionsResult ->
            val requestCode: Int = result.requestCode
            // Results with another request code or an empty grant array are ignored, and the
            // observer stays registered.
            if (requestCode != 3000 || result.grantResults.isEmpty()) {
                return@lambda
            }
            if (result.grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                function?.invoke(false)
            } else {
                function?.invoke(true)
            }
            // registered is read only when a result arrives, by which time the assignment after
            // addObserver has set it. Removing the observer here keeps a later request from
            // invoking this callback again.
            registered?.let { ActivityObservable.removeObserver(it) }
        }).mainThread().lifecycle(Lifecycle().with(activity))
        ActivityObservable.addObserver(observer)
        registered = observer
        // The observer checks only index 0 because exactly one permission is requested here.
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 3000)
    }
}
