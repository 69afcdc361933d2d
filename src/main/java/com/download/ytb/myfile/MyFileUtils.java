/*
 * Static helpers for the file screens: name checks, splitting a name into title and extension,
 * deleting through the content resolver, turning a File into a shareable Uri, looking up a MIME
 * type, and sorting download items. getFileUri asks the FileProvider Uri for its MIME type. For
 * video, image or audio types it then hands off to one of three private MediaStore helpers that
 * look up the file's row or insert one.
 */
package com.download.ytb.myfile;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.syrenor.dao.gen.DownloadItemData;
import com.common.unit.Tools;
import com.download.ytb.start.YtbApplication;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 更方便的管理
 */
public class MyFileUtils {

    /**
     * 判断文件名是否已经存在
     * @param fileName 文件名
     * @return true 文件存在 否则不存在
     */
    public static boolean isExistsFileName(String fileName){
        // A relative name resolves against the process working directory. The check is also true
        // for an existing directory.
        return new File(fileName).exists();
    }

    /**
     * 判断文件名是否为空
     * @param fileName 文件名
     * @return true 文件名为空
     */
    public static boolean isEmptyFileName(String fileName){
        // Null and "" return first, so trim is never called on null. A name made only of spaces,
        // such as "   ", trims to "" and also counts as empty.
        if (fileName == null || fileName.isEmpty()){
            return true;
        }
        return fileName.trim().isEmpty();
    }

    /**
     * 判断长度是否超出最大长度
     * @param fileName 文件名
     * @return true 文件名有效
     */
    public static boolean isValidLength(String fileName){
        //文件名最大长度255
        return fileName.length() <= 255;
    }

    /**
     * 判断文件名是否有效
     * @param fileName 文件名
     * @return true 文件名有效
     */
    public static boolean isValidFileName(String fileName){
        //判断是否能为文件名正则表达式
        return fileName.matches("[^\\s\\\\/:\\*\\?\\\"<>\\|](\\x20|[^\\s\\\\/:\\*\\?\\\"<>\\|])*[^\\s\\\\/:\\*\\?\\\"<>\\|\\.]$");
    }

    /**
     * 是否是预加载的音乐
     * @param filepath 文件路径
     * @return true 是预加载音乐
     */
    public static boolean isHWPreloadMusic(String filepath) {
        // This is a plain substring test, so the fixed segment may appear anywhere in the path.
        // AudioCardAdapter uses the result to hide rename and delete.
        boolean isInPath = filepath.contains("hw_product/media/Pre-loaded/Music");
        return isInPath;
    }

    public static String getFileTitleNoSuffix(String fileName){
        String newFileName = fileName;
        // The cut is at the last dot, so "a.b.mp3" gives "a.b" and ".mp3" gives "". A name with no
        // dot is returned unchanged.
        if (fileName.contains(".")){
            newFileName = fileName.substring(0, fileName.lastIndexOf("."));
        }
        return newFileName;
    }

    public static String getFileSuffix(String fileName){
        String newFileName = "";
        if (fileName == null) {return newFileName;}
        // The suffix keeps its dot: "song.mp3" gives ".mp3". Null or a name with no dot gives "".
        if (fileName.contains(".")){
            newFileName = fileName.substring(fileName.lastIndexOf("."));
        }
        return newFileName;
    }

    public static String getFileFormat(String fileName) {
        if (fileName == null) {return "";}
        // lastIndexOf returns -1 when there is no dot, so adding 1 gives 0 and the whole name
        // comes back ("track" gives "track"). With a dot, "song.mp3" gives "mp3" without the dot.
        String newFileName = fileName.substring(fileName.lastIndexOf(".") + 1);
        return newFileName;
    }

    /**
     * 根据uri删除文件
     * @param uri
     * @return 删除行数大于0时返回true
     */
    public static boolean deleteFileByUri(Uri uri){
        ContentResolver contentResolver = YtbApplication.getApp().getContentResolver();
        // With a null selection, every row the Uri matches is deleted. For a single-item Uri the
        // count is 0 or 1.
        int flag = contentResolver.delete(uri, null, null);
        return flag > 0;
    }

    /**
     * Looks up the MediaStore image row whose DATA column equals the file's absolute path and
     * builds a content Uri from that row's id. If no row matches but the file exists, it inserts a
     * row holding only the path and returns the Uri of that row; otherwise it returns null.
     */
    private static Uri getImageContentUri(Context context, File file) {
        String filePath = file.getAbsolutePath();
        // 这里开始的第一部分，是获取 content://media 的uri 如果你想要操作的是其他文件数据库类似
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            // The id is read before the cursor is closed, because a closed cursor can no longer be
            // read.
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/images/media");
            cursor.close();
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // A file that is neither indexed nor on disk gets null rather than a new row.
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, filePath);
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }

        }

    }

    /**
     * Does the same lookup-or-insert as getImageContentUri, but against the video table and its
     * base Uri.
     */
    private static Uri getVideoContentUri(Context context, File file) {
        String filePath = file.getAbsolutePath();
        // 这里开始的第一部分，是获取 content://media 的uri 如果你想要操作的是其他文件数据库类似
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/video/media");
            cursor.close();
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, filePath);
                return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }

    }

    /**
     * Does the same lookup-or-insert as getImageContentUri, but against the audio table and its
     * base Uri.
     */
    private static Uri getAudioContentUri(Context context, File file) {
        String filePath = file.getAbsolutePath();
        // 这里开始的第一部分，是获取 content://media 的uri 如果你想要操作的是其他文件数据库类似
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/audio/media");
            cursor.close();
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Media.DATA, filePath);
                return context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }

    }

    /**
     * 获取传入文件的uri
     * @param context Context
     * @param file file
     * @return 返回uri
     */
    public static Uri getFileUri(Context context, File file) {
        Uri fileUri = null;
        // Below API 24 a plain file Uri is returned with no MediaStore lookup at all.
        if (Build.VERSION.SDK_INT < 24) {
            fileUri = Uri.fromFile(file);
        } else {
            // Here the FileProvider Uri serves only to ask the resolver for a MIME type. For
            // video, image and audio types it is replaced by the MediaStore Uri, which can be
            // null. Any other type, or an empty type, keeps the FileProvider Uri.
            fileUri = FileProvider.getUriForFile(context, Tools.getFileProviderId(), file);
            ContentResolver ctResolver = context.getContentResolver();
            if (fileUri != null && !TextUtils.isEmpty(fileUri.toString())) {

                String mimeType = ctResolver.getType(fileUri);
                if (!TextUtils.isEmpty(mimeType)) {
                    // contains is used rather than startsWith, so any type string containing
                    // "video/" matches. Video is tested before image and audio.
                    if (mimeType.contains("video/")) {
                        fileUri = getVideoContentUri(context, file);
                    } else if (mimeType.contains("image/")) {
                        fileUri = getImageContentUri(context, file);
                    } else if (mimeType.contains("audio/")) {
                        fileUri = getAudioContentUri(context, file);
                    }
                }
            }
        }

        return fileUri;
    }

    /**
     * 获取文件的MIME类型
     * @param path 文件路径
     * @return 返回MIME类型
     */
    public static String getMimeType(String path) {
        // The substring keeps the dot, so "/x/a.mp4" gives ".mp4". getFileExtensionFromUrl then
        // takes the part after the dot. getMimeTypeFromExtension returns null for an extension
        // with no registered type.
        String extension = path.substring(path.lastIndexOf("."));
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        extension = MimeTypeMap.getFileExtensionFromUrl(extension);
        return mimeTypeMap.getMimeTypeFromExtension(extension);
    }

    /**
     * 根据ChildPosition升序排序
     * @param itemData 将要排序的列表
     */
    public static void sortByLayoutPos(List<DownloadItemData> itemData) {
        try {
            // A null or empty list returns at once. Any exception from sorting is caught and
            // printed, so this method does not throw.
            if (itemData == null || itemData.size() == 0)
                return;
            Collections.sort(itemData, new LayoutPositionComparator());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Orders items by ascending getChildPosition, so positions 3, 1, 2 become 1, 2, 3.
     * Collections.sort is stable, so items with equal positions keep their relative order. A null
     * element compares equal to everything.
     */
    private static class LayoutPositionComparator implements Comparator<DownloadItemData> {

        @Override
        public int compare(DownloadItemData o1, DownloadItemData o2) {
            if (o1 == null || o2 == null)
                return 0;
            try {
                if (o1.getChildPosition() > o2.getChildPosition()) {
                    return 1;
                } else if (o1.getChildPosition() < o2.getChildPosition()) {
                    return -1;
                } else
                    return 0;
            }catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }
    }

}
