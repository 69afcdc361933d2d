/*
 * Caches images in two tiers: an in-memory LRU of CacheCell and a DiskLruCache whose entries hold
 * image bytes (0), tag bytes (1) and save time in milliseconds (2). Memory keys can alias another
 * key's cell, and keys put with an activity hash are dropped together by releaseCache. Writes open
 * getEditor, which stamps tag and time, then the caller fills value 0 and commits. Reads go
 * through snapshot, which hides entries older than freshSeconds.
 */
package com.sysatro.box

import android.graphics.Bitmap
import android.util.LruCache
import okhttp3.internal.cache.DiskLruCache
import okhttp3.internal.io.FileSystem
import okio.ByteString
import okio.Okio
import java.io.File
import java.io.FilterInputStream
import java.io.InputStream

/**
 * The image cache: bitmaps in memory (by key, remembered per activity so they can be let go when
 * it is destroyed) and image bytes on disk. A disk entry holds the bytes, the tag bytes and the
 * time it was saved; with freshSeconds > 0 older entries count as missing.
 */
internal class LocalCache(directory: File, maxSize: Long) {

    private val disk: DiskLruCache = DiskLruCache.create(FileSystem.SYSTEM, directory, 1, 3, maxSize)

    /**
     * Sized in bytes at one eighth of the heap limit, for example 32 MB for a 256 MB heap. A cell
     * weighs its bitmap's byteCount, else its byte array length, else 1.
     */
    private val memory = object : LruCache<String, CacheCell>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: String, value: CacheCell): Int =
            value.bitmap?.byteCount ?: value.bytes?.size ?: 1
    }

    private val aliases = HashMap<String, String>()
    private val owners = HashMap<Int, MutableSet<String>>()

    /**
     * DiskLruCache accepts only short lowercase keys, so keys are hashed to 32 hex characters.
     */
    private fun diskKey(key: String) = ByteString.encodeUtf8(key).md5().hex()

    @Synchronized
    fun getCacheCell(key: String): CacheCell? = memory.get(aliases[key] ?: key)

    @Synchronized
    fun putCacheCell(key: String, activityHashCode: Int, cell: CacheCell) {
        // Dropping the alias lets a fresh put win over an earlier mapToExistedId for the same key.
        aliases.remove(key)
        memory.put(key, cell)
        if (activityHashCode != 0) owners.getOrPut(activityHashCode) { mutableSetOf() }.add(key)
    }

    @Synchronized
    fun mapToExistedId(key: String, existedKey: String) {
        if (key != existedKey) aliases[key] = existedKey
    }

    @Synchronized
    fun releaseCache(activityHashCode: Int) {
        owners.remove(activityHashCode)?.forEach { memory.remove(it) }
    }

    private fun snapshot(key: String, freshSeconds: Long): DiskLruCache.Snapshot? {
        val snapshot = disk.get(diskKey(key)) ?: return null
        if (freshSeconds > 0) {
            // A missing or unreadable time counts as 0, so with freshSeconds > 0 such an entry
            // reads as stale. Example: freshSeconds 60 and a save 90 s ago gives 90000 > 60000, so
            // null.
            val saved = Okio.buffer(snapshot.getSource(2)).readUtf8().toLongOrNull() ?: 0L
            if (System.currentTimeMillis() - saved > freshSeconds * 1000) {
                snapshot.close()
                return null
            }
        }
        return snapshot
    }

    /** An editor whose value 0 takes the bytes; tag and time are written already. */
    fun getEditor(key: String, freshSeconds: Long, tag: ByteArray? = null): DiskLruCache.Editor? {
        val editor = disk.edit(diskKey(key)) ?: return null
        // The time is stamped when the editor opens, not at commit. disk.edit gives null while
        // another edit of the same key is open.
        Okio.buffer(editor.newSink(1)).use { it.write(tag ?: ByteArray(0)) }
        Okio.buffer(editor.newSink(2)).use { it.writeUtf8(System.currentTimeMillis().toString()) }
        return editor
    }

    /** The cached bytes; closing the stream closes the whole entry. */
    fun getLocalCache(key: String, freshSeconds: Long): InputStream? =
        snapshot(key, freshSeconds)?.let { s ->
            object : FilterInputStream(Okio.buffer(s.getSource(0)).inputStream()) {
                override fun close() {
                    super.close()
                    s.close()
                }
            }
        }

    fun getLocalCacheTag(key: String, freshSeconds: Long): Any? =
        snapshot(key, freshSeconds)?.use { s ->
            Okio.buffer(s.getSource(1)).readByteArray().takeIf { it.isNotEmpty() }
        }

    fun getLocalCachePath(key: String): String? {
        // Points at the clean file of value 0. It skips the freshness check and exists only after
        // a commit.
        val file = File(disk.directory, diskKey(key) + ".0")
        return if (file.exists()) file.absolutePath else null
    }

    /**
     * Passing -1 ignores age, and use closes the snapshot at once.
     */
    fun isLocalExist(key: String): Boolean =
        getCacheCell(key) != null || snapshot(key, -1)?.use { true } == true

    fun saveLocalPng(key: String, bitmap: Bitmap) {
        saveLocal(key, bitmap, Bitmap.CompressFormat.PNG, 100, null)
    }

    fun saveLocal(key: String, bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int, tag: ByteArray?) {
        val editor = getEditor(key, -1, tag) ?: return
        // A failure while compressing aborts the edit, so no partial entry becomes readable.
        try {
            Okio.buffer(editor.newSink(0)).outputStream().use { bitmap.compress(format, quality, it) }
            editor.commit()
        } catch (e: Exception) {
            editor.abort()
        }
    }
}
