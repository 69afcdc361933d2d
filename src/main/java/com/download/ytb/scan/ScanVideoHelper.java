/*
 * Queries the MediaStore external video table with no filter and turns each row into a VideoBean.
 * It keeps a row only if the file exists, its path has no ".private" and its duration is positive;
 * when the table reports no duration, the duration is read from the file itself. The list is
 * sorted by the requested key and returned. An early failure returns an empty list: a null
 * context, a missing permission, a query exception or a null cursor.
 */
package com.download.ytb.scan;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.common.unit.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 获取系统媒体数据库中的视频资源
 */
public class ScanVideoHelper {

    /**
     * Created lazily. The double-checked lock uses ScanAudioHelper.class as its monitor, so
     * ScanAudioHelper.getInstance contends for the same lock.
     */
    private static ScanVideoHelper instance;

    public static ScanVideoHelper getInstance() {
        if (instance == null) {
            synchronized (ScanAudioHelper.class) {
                if (instance == null) {
                    instance = new ScanVideoHelper();
                }
            }
        }
        return instance;
    }

    public List<VideoBean> getVideoList(Context mContext,  String sortBy) {
        List<VideoBean> list = new ArrayList<>();
        if (null == mContext) {
            return list;
        }
        if (!Tools.checkPermissionGranted(mContext, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return list;
        }
        //外部存储卡
        Uri externalContent = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{
                MediaStore.Video.VideoColumns._ID,
                MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns.DISPLAY_NAME,
                MediaStore.Video.VideoColumns.DURATION,
                MediaStore.Video.VideoColumns.SIZE,
                MediaStore.Video.VideoColumns.DATE_MODIFIED,
        };

        Cursor cursor = null;
        try {
            // No selection is passed, so short videos are not filtered by the query; zero-length
            // ones are dropped later.
            cursor = mContext.getContentResolver().query(
                    externalContent,
                    projection,
                    null,
                    null,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
            return list;  //捕获异常
        }

        if (null == cursor) {
            return list;
        }
        while (cursor.moveToNext()) {
            VideoBean videoBean = new VideoBean();
            int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION));

            videoBean.setDuration(duration);

            // getColumnIndex returns -1 for an absent column, whereas getColumnIndexOrThrow, used
            // for DURATION and DATA, throws.
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
            String location = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA));

            videoBean.setId(id);
            String title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME));
            videoBean.setDisplayName(title);

            long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE));
            videoBean.setSize(size);

            Uri contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
            videoBean.setContentUri(contentUri);

            // Converts seconds to milliseconds, e.g. 1700 becomes 1700000.
            long madyifyTime = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_MODIFIED)) * 1000;

            videoBean.setLastModified(madyifyTime);

            // The per-row steps below share one try. Any exception, including a null path or an
            // unparsable duration, prints the trace and drops the row.
            try {
                File file = new File(location);
                //私有文件
                if (file.getPath().contains(".private")) {
                    // The check is a substring match on the whole path, so any folder or file name
                    // containing ".private" excludes the row.
                    continue;
                }
                if (!file.exists()) {
                    continue;
                }
                //如果数据库获取的视频时长为0 则通过MediaMetadataRetriever再获取一次
                if (videoBean.getDuration() <= 0) {
                    // The retriever is released in finally even if setDataSource or parsing
                    // throws. A null or non-numeric metadata value makes parseInt throw, and the
                    // row is dropped.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(file.getPath());
                        String duration1 = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        videoBean.setDuration(Integer.parseInt(duration1));
                    } finally {
                        retriever.release();
                    }
                }
                // A row still at zero or below after the fallback is skipped.
                if (videoBean.getDuration() <= 0) {
                    continue;
                }
                videoBean.setParentFolder(file.getParent());

                // When DISPLAY_NAME is null, the file name serves as the display name.
                if (videoBean.getDisplayName() == null) {
                    videoBean.setDisplayName(file.getName());
                }
                list.add(videoBean);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Unlike the audio scan, this one passes the result to no other helper before returning
        // it.
        cursor.close();

        sort(list, sortBy);

        return list;
    }

    /**
     * Uses the same keys as ScanAudioHelper.sort: add_time, name_a_z and name_z_a. Any other key
     * leaves the list as it is. A null key or a comparator failure is caught and printed.
     */
    public static void sort(List<VideoBean> videos, String sort) {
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
     * 按文件修改时间新→旧排序
     */
    public static class MediaAddTimeComparator implements Comparator<VideoBean> {
        @Override
        public int compare(VideoBean VideoBean, VideoBean VideoBean2) {
            if (null == VideoBean || null == VideoBean2) {
                return 0;
            }
            try {
                // A newer lastModified sorts first. Equal times return 0 and keep their order,
                // since Collections.sort is stable.
                return VideoBean.getLastModified() > VideoBean2.getLastModified() ? -1 : (VideoBean.getLastModified() < VideoBean2.getLastModified()) ? 1 : 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }
    }

    /**
     * 按名称a-z 排序
     */
    public static class MediaNameA2zComparator implements Comparator<VideoBean> {
        @Override
        public int compare(VideoBean VideoBean, VideoBean VideoBean2) {
            if (null == VideoBean || null == VideoBean2) {
                return 0;
            }
            try {
                // A null display name throws, and the catch makes the pair compare as equal.
                String lastVideoName = VideoBean.getDisplayName().toLowerCase();
                String nextVideoName = VideoBean2.getDisplayName().toLowerCase();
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
    public static class MediaNameZ2aComparator implements Comparator<VideoBean> {
        @Override
        public int compare(VideoBean VideoBean, VideoBean VideoBean2) {
            if (null == VideoBean || null == VideoBean2) {
                return 0;
            }
            try {
                String lastVideoName = VideoBean.getDisplayName().toLowerCase();
                String nextVideoName = VideoBean2.getDisplayName().toLowerCase();
                // The operands are reversed relative to the a-z comparator, which gives descending
                // order.
                return nextVideoName.compareTo(lastVideoName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }
    }
}
