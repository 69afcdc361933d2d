/*
 * Deletes single files or whole directory trees, and copies a video into the public DCIM/Camera
 * folder and registers it with MediaStore. delete dispatches on whether the path is a file or a
 * directory. deleteDirectory recurses depth-first and stops at the first failure.
 * saveVideoToSystemVideoDir picks by API level: below 29 it copies the bytes straight to the
 * camera path and inserts a MediaStore row that points at it; from 29 it inserts a pending row,
 * streams the bytes through the returned content URI, then clears IS_PENDING. Both return the
 * absolute camera path, or null when a step fails.
 */
package com.common.unit;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * 删除文件可以删除单个文件，也可以删除目录
     *
     * @param file 要删除的文件名
     * @return 删除成功返回true，失败false
     */
    public static boolean delete(String file) {
        // A missing path returns false before anything is touched. Any existing path that is not a
        // file is handed to deleteDirectory.
        File delete = new File(file);
        if (!delete.exists()) {
            return false;
        }
        if (delete.isFile()) {
            return deleteFile(file);
        }
        return deleteDirectory(file);

    }

    /**
     * 删除单个文件
     *
     * @param fileName 要删除文件的文件名
     * @return 单个文件删除成功返回true，否则返回false
     */
    private static boolean deleteFile(String fileName) {
        File file = new File(fileName);
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * 删除目录以及目录下的文件
     *
     * @param directory 要删除的目录的文件名
     * @return 目录删除成功返回true，失败返回false
     */
    private static boolean deleteDirectory(String directory) {
        //目录名后添加分隔符"/"
        if (!directory.endsWith(File.separator)) {
            directory = directory + File.separator;
        }
        File delFile = new File(directory);
        //目录存在并且是目录
        if (delFile.exists() && delFile.isDirectory()) {
            boolean flag = true;
            //列举所有文件和目录
            File[] files = delFile.listFiles();
            // Children are deleted before their directory because File.delete fails on a non-empty
            // directory. The first child that fails stops the loop and keeps the directory, but
            // children removed before it stay deleted.
            for (int i = 0; i < files.length; i++) {
                //文件则进行删除
                if (files[i].isFile()) {
                    flag = deleteFile(files[i].getAbsolutePath());
                    if (!flag) {
                        break;
                    }
                }//是目录则递归删除
                else {
                    flag = deleteDirectory(files[i].getAbsolutePath());
                    if (!flag) {
                        break;
                    }
                }
            }
            if (!flag) {
                return false;
            }
            //删除当前目录
            if (delFile.delete()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * API 29 and above copy through a MediaStore content URI. Older releases write the file
     * directly.
     */
    public static String saveVideoToSystemVideoDir(Context context, String filePath) {
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            return saveVideoToSystemVideoDir2(context, filePath);
        } else {
            return saveVideoToSystemVideoDir1(context, filePath);
        }
    }

    public static String saveVideoToSystemVideoDir1(Context context, String sourceFilePath) {
        File sourceFile = new File(sourceFilePath);
        if (TextUtils.isEmpty(sourceFilePath) || !sourceFile.exists()) {
            Log.e("mtest", "saveVideoToSystemVideoDir fail filePath is empty");
            return null;
        }
        // The target is DCIM/Camera under public external storage, keeping the source's file name.
        // An existing file of that name is deleted first so the copy replaces it.
        String rootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "Camera";
        File cameraPath = new File(rootPath, sourceFile.getName());
        if (cameraPath.exists()) cameraPath.delete();
        try {
            // If the folders or the file still cannot be created, opening the output stream throws
            // and the method returns null.
            if (!cameraPath.getParentFile().exists())
                cameraPath.getParentFile().mkdirs();
            if (!cameraPath.exists())
                cameraPath.createNewFile();
            try (FileOutputStream outputStream = new FileOutputStream(cameraPath);
                 FileInputStream inputStream = new FileInputStream(sourceFile)) {
                // Copies in 4KB chunks until read returns -1 at the end of the stream.
                byte[] bytes = new byte[4096];
                int len;
                while ((len = inputStream.read(bytes)) != -1)
                    outputStream.write(bytes, 0, len);
                outputStream.flush();
                outputStream.close();
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        try {
            ContentValues contentValues = new ContentValues();
            // DATE_ADDED is in seconds, hence the millisecond clock divided by 1000. DATA records
            // the absolute path so the new row points at the copied file.
            contentValues.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            contentValues.put(MediaStore.Video.Media.DATA, cameraPath.getAbsolutePath());
            // A failed insert returns null even though the file has already been copied.
            context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Asks the media scanner to index the new file so it appears in media listings.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(cameraPath.getPath()))));
        return cameraPath.getAbsolutePath();
    }

    public static String saveVideoToSystemVideoDir2(Context context, String sourceFilePath) {
        if (TextUtils.isEmpty(sourceFilePath)) {
            Log.e("mtest", "saveVideoToSystemVideoDir fail filePath is empty");
            return null;
        }
        File sourceFile = new File(sourceFilePath);
        if (!sourceFile.exists()) {
            Log.e("mtest", "saveVideoToSystemVideoDir fail file is empty");
            return null;
        }
        String fileName = sourceFile.getName();
        String rootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "Camera";
        File cameraPath = new File(rootPath, fileName);
        // Deleting any old file at the target keeps the copied file's name clear.
        if (cameraPath.exists()) cameraPath.delete();
        ContentValues contentValues;
        Uri uri;
        ContentResolver contentResolver;
        try {
            contentValues = new ContentValues();
            contentValues.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            contentValues.put(MediaStore.Video.Media.DATA, cameraPath.getAbsolutePath());

            if (Build.VERSION.SDK_INT >= 29) {
                // RELATIVE_PATH places the file under DCIM/Camera. IS_PENDING hides the row from
                // other apps until it is cleared after the copy.
                contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + "Camera");
                contentValues.put(MediaStore.Video.Media.IS_PENDING, true);
            }

            Uri external = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            contentResolver = context.getContentResolver();
            uri = contentResolver.insert(external, contentValues);
            // A null URI means the provider created no row, so there is nowhere to write and null
            // is returned.
            if (uri == null) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        OutputStream os = null;
        FileInputStream fileInputStream = null;
        try {
            // 复制失败时关闭流并返回 null，条目不发布
            try {
                os = contentResolver.openOutputStream(uri);
                fileInputStream = new FileInputStream(sourceFile);
                byte[] bytes = new byte[4096];
                int count = 0;
                while ((count = fileInputStream.read(bytes)) != -1) {
                    os.write(bytes, 0, count);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Rethrown so the outer catch returns null. The finally block still flushes and
                // closes whichever streams were opened.
                throw e;
            } finally {
                if (os != null) {
                    os.flush();
                    os.close();
                }
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            }

            if (Build.VERSION.SDK_INT >= 29) {
                // Clearing IS_PENDING publishes the row. The same ContentValues is reused, so its
                // other fields are written again by the update.
                contentValues.put(MediaStore.Video.Media.IS_PENDING, false);
                contentResolver.update(uri, contentValues, null, null);
            }

            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(cameraPath.getPath()))));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // The returned path is built locally from DCIM/Camera and the file name, not read back
        // from the inserted row.
        return cameraPath.getAbsolutePath();
    }
}
