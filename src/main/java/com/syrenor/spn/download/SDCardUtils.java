package com.syrenor.spn.download;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.ArrayList;

import us.zaltemex.common.app.BaseApp;

/**
 * The storage volumes the app can write to (the primary external storage first, then removable
 * cards found through the app's external files folders), with their sizes.
 */
public class SDCardUtils {

    public static class SDCardStat {
        /** Root folder of the volume, ending with a separator. */
        public String rootPath;
        public long totalSize;
        public long usedSize;

        public SDCardStat(String rootPath, long totalSize, long usedSize) {
            this.rootPath = rootPath;
            this.totalSize = totalSize;
            this.usedSize = usedSize;
        }
    }

    public static ArrayList<SDCardStat> getSDCardStats() {
        ArrayList<SDCardStat> list = new ArrayList<>();
        for (String root : getRoots()) {
            try {
                StatFs stat = new StatFs(root);
                long total = stat.getTotalBytes();
                list.add(new SDCardStat(root + File.separator, total, total - stat.getAvailableBytes()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /** The folder holding the second card's root (e.g. "/storage"), or "" with one volume. */
    public static String getSdCardParentPath() {
        ArrayList<String> roots = getRoots();
        if (roots.size() < 2) {
            return "";
        }
        String parent = new File(roots.get(1)).getParent();
        return parent == null ? "" : parent;
    }

    /** True when the path lies on a volume other than the primary one. */
    public static boolean isInSecondSdCard(String path) {
        if (path == null) {
            return false;
        }
        ArrayList<String> roots = getRoots();
        for (int i = 1; i < roots.size(); i++) {
            if (path.startsWith(roots.get(i))) {
                return true;
            }
        }
        return false;
    }

    /** The root of the volume holding the path, or the primary root. */
    public static String getRootPath(String path) {
        ArrayList<String> roots = getRoots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (path != null && path.startsWith(roots.get(i))) {
                return roots.get(i);
            }
        }
        return roots.isEmpty() ? Environment.getExternalStorageDirectory().getAbsolutePath() : roots.get(0);
    }

    private static ArrayList<String> getRoots() {
        ArrayList<String> roots = new ArrayList<>();
        roots.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        Context context = BaseApp.getContext();
        if (context != null) {
            File[] dirs = context.getExternalFilesDirs(null);
            for (int i = 1; dirs != null && i < dirs.length; i++) {
                if (dirs[i] == null) continue;
                String path = dirs[i].getAbsolutePath();
                int cut = path.indexOf("/Android/data/");
                if (cut > 0 && !roots.contains(path.substring(0, cut))) {
                    roots.add(path.substring(0, cut));
                }
            }
        }
        return roots;
    }
}
