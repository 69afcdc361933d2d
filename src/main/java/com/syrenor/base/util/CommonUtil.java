package com.syrenor.base.util;

import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;

import com.syrenor.base.BLog;

import java.io.File;
import java.util.List;

public class CommonUtil {

    private static final String NOT_CREATE_DIR_STR = "[\\\\/:*?\"<>|]";

    /** Logs a start-up milestone with the milliseconds since boot. */
    public static void pStamp(String msg) {
        BLog.d("pStamp", msg + " @" + SystemClock.uptimeMillis());
    }

    /** The last segment of the URL's decoded path ("" when the path ends in '/' or is missing). */
    public static String guessFileName(String url) {
        if (url == null) {
            return "";
        }
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return "";
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * A name usable for a file or folder: each of \ / : * ? " < > | becomes '_', and surrounding
     * blanks are trimmed; null stays null.
     */
    public static String fileNameFilter(String name) {
        if (name == null) {
            return null;
        }
        return name.replaceAll(NOT_CREATE_DIR_STR, "_").trim();
    }

    /** True when the text holds a character a folder name can't have (\ / : * ? " < > |). */
    public static boolean isContainsNotCreateDirChar(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (Character.toString(str.charAt(i)).matches(NOT_CREATE_DIR_STR)) {
                return true;
            }
        }
        return false;
    }

    /** Creates the folder and its parents when missing. */
    public static void createCurrentDirIfNotExist(String path) {
        if (path == null) {
            return;
        }
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /** Creates the folder name inside parent; true when it was made. */
    public static boolean createDir(String parent, String name) {
        if (parent == null || name == null || name.isEmpty()) {
            return false;
        }
        return new File(parent, name).mkdirs();
    }

    /** The folder that holds path, or null. */
    public static String getParentPath(String path) {
        return path == null ? null : new File(path).getParent();
    }

    /** The last name in path ("Download" for "/sdcard/Download/"). */
    public static String getCurrentDirectoryName(String path) {
        return path == null ? null : new File(path).getName();
    }

    /** Bytes free on the external storage. */
    public static long getExternalAvailableSpaceInBytes() {
        try {
            return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * True when path lies in the app folder (Android/data/...) of one of the storage roots; on a
     * secondary card only that folder can be written.
     */
    public static boolean isInFixSelectPath(List<String> roots, String path) {
        if (roots == null || path == null) {
            return false;
        }
        for (String root : roots) {
            if (path.startsWith(root + "/Android/data/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills out with the entries of the folder at path: folders first, then (when showFile) files,
     * each group by name; hidden entries are left out. With justShowFolderInRoot, a storage root
     * lists folders only.
     */
    public static void findFileInfo(List<?> sdCardStats, List<String> roots, boolean showFile,
                                    boolean justShowFolderInRoot, String path,
                                    List<com.syrenor.spn.utils.file.FileInfo> out, String currentPath) {
        if (out == null || path == null) {
            return;
        }
        out.clear();
        java.io.File[] files = new java.io.File(path).listFiles();
        if (files == null) {
            return;
        }
        boolean rootOnlyFolders = justShowFolderInRoot && roots != null
                && (roots.contains(path) || roots.contains(path + "/"));
        List<com.syrenor.spn.utils.file.FileInfo> plain = new java.util.ArrayList<>();
        java.util.Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        for (java.io.File f : files) {
            if (f.getName().startsWith(".")) {
                continue;
            }
            if (f.isDirectory()) {
                out.add(new com.syrenor.spn.utils.file.FileInfo(f.getName(), f.getAbsolutePath(), 1, null, true));
            } else if (showFile && !rootOnlyFolders) {
                plain.add(new com.syrenor.spn.utils.file.FileInfo(f.getName(), f.getAbsolutePath(), 0, null, false));
            }
        }
        out.addAll(plain);
    }
}
