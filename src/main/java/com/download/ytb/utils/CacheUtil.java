/*
 * Measures and clears the app's internal and external cache folders. Both public methods walk each
 * folder recursively through folderSize or deleteContents. A null or missing folder counts as
 * empty, for example when there is no external cache dir. getTotalCacheSize turns the byte total
 * into a short K/M/G string through formatSize.
 */
package com.download.ytb.utils;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * The app's cache: the internal and external cache folders, their size as text and clearing them.
 */
public class CacheUtil {

    public static String getTotalCacheSize(Context context) throws Exception {
        long size = folderSize(context.getCacheDir()) + folderSize(context.getExternalCacheDir());
        return formatSize(size);
    }

    /** Deletes what both cache folders hold; true when nothing is left in them. */
    public static boolean clearAllCache(Context context) {
        boolean ok = deleteContents(context.getCacheDir());
        // The internal result is kept first, so the external folder is still cleared even when the
        // internal one failed.
        return deleteContents(context.getExternalCacheDir()) && ok;
    }

    private static long folderSize(File file) {
        if (file == null || !file.exists()) return 0;
        if (file.isFile()) return file.length();
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) size += folderSize(child);
        }
        return size;
    }

    private static boolean deleteContents(File dir) {
        // A plain file or missing folder has no contents, so it counts as done; that lets the
        // recursion call this on files as well.
        if (dir == null || !dir.isDirectory()) return true;
        boolean ok = true;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children are emptied before delete, since File.delete fails on a non-empty
                // folder; &= keeps going after a failure but remembers it.
                ok &= deleteContents(child) && child.delete();
            }
        }
        return ok;
    }

    /** 0K, 512.00K, 3.25M, 1.10G. */
    static String formatSize(long bytes) {
        double kb = bytes / 1024.0;
        // Under 1024 bytes shows 0K. 3,407,872 bytes is 3328 KB, which becomes 3.25M. Locale.US
        // keeps the decimal mark a dot.
        if (kb < 1) return "0K";
        if (kb < 1024) return String.format(Locale.US, "%.2fK", kb);
        double mb = kb / 1024;
        if (mb < 1024) return String.format(Locale.US, "%.2fM", mb);
        return String.format(Locale.US, "%.2fG", mb / 1024);
    }
}
