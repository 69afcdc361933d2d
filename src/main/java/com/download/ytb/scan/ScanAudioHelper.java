/*
 * Queries the MediaStore external audio table for tracks of at least 9 seconds and turns each row
 * whose file exists into an AudioBean. It then sorts the list by the requested key and hands it to
 * MusicCtrlHelper before returning it. An early failure returns an empty list without that
 * hand-off: a null context, a missing read permission, a query exception or a null cursor. The
 * nested comparators back the sort keys add_time, name_a_z and name_z_a. A single instance is
 * created lazily with double-checked locking.
 */
package com.download.ytb.scan;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.common.unit.Tools;
import com.download.ytb.musicplayer.MusicCtrlHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 获取系统媒体数据库中的音频资源
 */
public class ScanAudioHelper {

    /**
     * volatile, so a thread that sees the field non-null also sees the fully constructed instance.
     */
    private static volatile ScanAudioHelper mInstance;

    public static ScanAudioHelper getInstance() {
        if (mInstance == null) {
            synchronized (ScanAudioHelper.class) {
                if (mInstance == null) {
                    mInstance = new ScanAudioHelper();
                }
            }
        }
        return mInstance;
    }

    public List<AudioBean> getAudioList(Context mContext,  String sortBy) {

        final List<AudioBean> list = new ArrayList<>();
        if (null == mContext) {
            return list;
        }
        if (!Tools.checkPermissionGranted(mContext, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return list;
        }
        //外部存储卡
        Uri externalContent = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.DATE_MODIFIED,
        };
        //时长不足9秒的歌曲，不显示
        String limitDuration = String.valueOf(TimeUnit.MILLISECONDS.convert(9, TimeUnit.SECONDS));
        // limitDuration is "9000", which is 9 seconds in milliseconds. It is bound to the ?
        // placeholder, so the provider returns only rows with DURATION >= 9000.
        String[] selectionArgs = new String[]{limitDuration};
        String selection = MediaStore.Audio.Media.DURATION + " >= ?";

        Cursor cursor = null;
        try {
            // No sort order is passed to the query; sort applies the order afterwards.
            cursor = mContext.getContentResolver().query(
                    externalContent,
                    projection,
                    selection,
                    selectionArgs,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
            return list;
        }
        if (null == cursor) {
            return list;
        }
        while (cursor.moveToNext()) {
            AudioBean audioBean = new AudioBean();
            // getColumnIndexOrThrow throws IllegalArgumentException for an absent column, and this
            // method does not catch it.
            int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
            audioBean.setDuration(duration);

            // A row with a non-positive duration is dropped before any other column is read.
            if( audioBean.getDuration() <= 0){
             continue;
            }



            int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
            String location = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));


            audioBean.setId(id);
            String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
            audioBean.setTitle(title);

            Long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
            audioBean.setSize(size);

            String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
            audioBean.setMimeType(mimeType);

            // Built from the row id, e.g. id 42 gives the external audio content Uri ending in
            // /42.
            Uri contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            audioBean.setContentUri(contentUri);

            // DATE_MODIFIED is in seconds; multiplying by 1000 gives milliseconds, e.g. 1700
            // becomes 1700000.
            long modifyTime = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED)) * 1000;
            audioBean.setLastModified(modifyTime);

            // A row whose file is gone is skipped. If building the File throws (a null DATA path,
            // for example), the trace is printed and the bean is still added with parentFolder
            // left null.
            try {
                File file = new File(location);
                if (!file.exists()) {
                    continue;
                }
                audioBean.setParentFolder(file.getParent());
                // When DISPLAY_NAME is null, the file name stands in as the title.
                if (audioBean.getTitle() == null) {
                    audioBean.setTitle(file.getName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            list.add(audioBean);

        }
        cursor.close();

        sort(list, sortBy);

        // Only a scan that got a cursor reaches this call, and it passes the already sorted list.
        MusicCtrlHelper.INSTANCE.updateMyFileMusicAudios(list);
        return list;
    }

    /**
     * Sorts in place: add_time puts the newest first, while name_a_z and name_z_a order by
     * lower-cased title. Any other key leaves the order unchanged. A null key throws inside the
     * try and is only printed, as is any failure in a comparator.
     */
    public static void sort(List<AudioBean> videos, String sort) {
        try {
            if (videos == null || videos.size() == 0) {
                return;
            }
            if (sort.equals("add_time")) {
                Collections.sort(videos, new MediaAddTimeComparator());
            }
            if (sort.equals("name_a_z")) {
                Collections.sort(videos, new MediaNameA2zComparator());
            }
            if (sort.equals("name_z_a")) {
                Collections.sort(videos, new MediaNameZ2aComparator());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 按时间新→旧 排序
     */
    public static class MediaAddTimeComparator implements Comparator<AudioBean> {
        @Override
        public int compare(AudioBean audioBean, AudioBean audioBean2) {
            // A null element compares as equal to anything.
            if (null == audioBean || null == audioBean2) {
                return 0;
            }
            try {
                // Compares the values directly instead of subtracting them, so large gaps cannot
                // overflow; e.g. 5000 against 3000 returns -1, putting the newer item first.
                return audioBean.getLastModified() > audioBean2.getLastModified() ? -1 : (audioBean.getLastModified() < audioBean2.getLastModified()) ? 1 : 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }
    }

    /**
     * 按名称a-z 排序
     */
    public static class MediaNameA2zComparator implements Comparator<AudioBean> {
        @Override
        public int compare(AudioBean audioBean, AudioBean audioBean2) {
            if (null == audioBean || null == audioBean2) {
                return 0;
            }
            try {
                // A null title throws here, and the catch makes the pair compare as equal.
                // toLowerCase uses the default locale.
                String lastVideoName = audioBean.getTitle().toLowerCase();
                String nextVideoName = audioBean2.getTitle().toLowerCase();
                return lastVideoName.compareTo(nextVideoName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }
    }

    /**
     * 按名称z-a 排序
     */
    public static class MediaNameZ2aComparator implements Comparator<AudioBean> {
        @Override
        public int compare(AudioBean audioBean, AudioBean audioBean2) {
            if (null == audioBean || null == audioBean2) {
                return 0;
            }
            try {
                String lastVideoName = audioBean.getTitle().toLowerCase();
                String nextVideoName = audioBean2.getTitle().toLowerCase();
                // The operands are swapped relative to MediaNameA2zComparator, which gives reverse
                // order.
                return nextVideoName.compareTo(lastVideoName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }
    }


}
