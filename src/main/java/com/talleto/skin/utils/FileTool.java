/*
 * Static helpers for local files and Android's external media store: they check whether a path
 * exists, delete a file, remove or add image and video rows, and ask the media scanner to look at
 * files again. updateDownLoadItem2SystemAlbum asks SuffixUtils whether the file is a video and
 * uses the file's last-modified time as the capture time before handing off to
 * insertIntoMediaStore. Both album methods scan the default album folder from DirectoryPath and
 * then the file itself on KitKat and later. On older versions they broadcast a scan intent for the
 * file instead.
 */
package com.talleto.skin.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.pelbero.kernel.utils.DirectoryPath;

import java.io.File;

/**
 * 包含文件删除，查询，存在及相册同步的相关操作
 */
public class FileTool {

    /**
     * 删除文件
     *
     * @param filePth 路径名字
     */
    public static void deleteFile(String filePth) {
        // A null or empty path does nothing, and so does a path with no file; the result of the
        // delete is only logged, never returned.
        if (!TextUtils.isEmpty(filePth)) {
            File file = new File(filePth);
            if (file.exists()) {
                boolean isSucessDelete = file.delete();
                Log.e("haha", "isSucessDelete=" + isSucessDelete + "--" + file.getAbsolutePath());
            }
        }

    }

    /**
     * 删除文件并同步到系统相册
     *
     * @param context
     * @param path
     */
    public static void deleteFileNotifilyAlbum(Context context, String path) {
        // 从相册删除记录并通知图库更新
        String where = MediaStore.Images.ImageColumns.DATA + "=?";
        // Only rows whose DATA column equals the given path exactly are matched; if none match,
        // nothing is deleted and no error is raised.
        context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where,
                new String[]{String.valueOf(path)});

        // MediaScannerConnection.scanFile is used from KitKat up; older devices take the broadcast
        // branch below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //更新相册文件夹
            MediaScannerConnection.scanFile(context,
                    new String[]{DirectoryPath.getDefaultAlbumPath()}, null, null);
            //文件添加到相册
            MediaScannerConnection.scanFile(context,
                    new String[]{path}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        // The scan result is ignored, so callers are never told when the file
                        // becomes visible or what URI it gets.
                        @Override
                        public void onScanCompleted(String path, Uri uri) {

                        }
                    });
        } else {
            final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            final File file = new File(path);
            final Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            context.sendBroadcast(intent);
        }
    }

    /**
     * @param filePath
     * @return 视频的MIME类型
     */
    public static String getVideoMimeType(String filePath) {
        // The check runs on the lower-cased name, so "clip.MP4" becomes "clip.mp4" and gives
        // video/mp4, and "a.3GP" gives video/3gpp. Any other ending, such as ".avi", falls through
        // to video/mp4.
        String lowerFileName = filePath.toLowerCase();
        if (lowerFileName.endsWith("mp4")
                || lowerFileName.endsWith("mpeg4")
                || lowerFileName.endsWith(".MP4")) {
            return "video/mp4";
        } else if (lowerFileName.endsWith("3gp")) {
            return "video/3gpp";
        }
        return "video/mp4";
    }

    /**
     * 插入到系统相册
     *
     * @param context
     * @param isVideo
     * @param dataTaken 拍摄时间（毫秒）
     * @param location
     */
    public static void insertIntoMediaStore(Context context, boolean isVideo, final File file,
                                               long dataTaken, int location) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        // DATE_TAKEN keeps milliseconds while DATE_ADDED and DATE_MODIFIED take seconds; integer
        // division drops the rest, so 12345 ms becomes 12.
        long dateSeconds = dataTaken / 1000;
        if (isVideo) {
            values.put(MediaStore.Video.Media.DATE_TAKEN, dataTaken);
            values.put(MediaStore.Video.Media.DATE_MODIFIED, dateSeconds);
            values.put(MediaStore.Video.Media.DATE_ADDED, dateSeconds);
            // The int location is stored as its decimal text, so 3 is saved as "3".
            values.put(MediaStore.Video.Media.DESCRIPTION, location + "");
        } else {
            values.put(MediaStore.Images.Media.DATE_TAKEN, dataTaken);
            values.put(MediaStore.Images.Media.DATE_ADDED, dateSeconds);
            values.put(MediaStore.Images.Media.DATE_MODIFIED, dateSeconds);
            values.put(MediaStore.Images.Media.DESCRIPTION, location + "");
        }

        if (!isVideo) {
            // ORIENTATION is set only for images and is always 0.
            values.put(MediaStore.Images.Media.ORIENTATION, 0);
        }

        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // The size is read when the row is built; File.length gives 0 for a file that does not
        // exist.
        values.put(MediaStore.MediaColumns.SIZE, file.length());

        // Every image is labelled image/jpeg whatever its suffix; only videos get a type worked
        // out from the name.
        String mimeType = isVideo ? getVideoMimeType(file.getAbsolutePath()) : "image/jpeg";
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);

        // isVideo picks both the column set above and the table the row goes into.
        contentResolver.insert((isVideo) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //更新相册文件夹
            MediaScannerConnection.scanFile(context,
                    new String[]{DirectoryPath.getDefaultAlbumPath()}, null, null);
            //文件添加到相册
            MediaScannerConnection.scanFile(context,
                    new String[]{file.getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        } else {
            final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(file));
            context.sendBroadcast(intent);
        }
    }

    /**
     * 将图片加入系统媒体库并扫描
     *
     * @param context
     * @param file
     * @param path
     */

    public static void addMediaStore(Context context, final File file, String path) {
        ContentResolver contentResolver = context.getContentResolver();

        // The capacity of 5 matches the five values put below.
        ContentValues values = new ContentValues(5);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
        // getPath is stored as given, so a relative File gives a relative DATA value here, unlike
        // insertIntoMediaStore.
        values.put(MediaStore.Images.ImageColumns.DATA, file.getPath());
        // The current time in seconds is used, not the file's own modification time.
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        // The scan uses the separate path argument rather than the file, so callers must pass the
        // same location for both.
        MediaScannerConnection.scanFile(context, new String[]{path}, null,
                null);
    }

    /**
     * 判断文件是否存在
     *
     * @param filePath
     * @return boolean
     */
    public static boolean isExists(String filePath) {
        // Null or empty paths give false without touching the file system.
        boolean isExists = false;
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            isExists = file.exists();
        }
        return isExists;
    }

    /**
     * 更新最新的item到系统相册
     *
     * @param context
     * @param file
     * @param location
     */
    public static void updateDownLoadItem2SystemAlbum(Context context, File file, int location) {
        // Any exception from type detection or the insert is caught and logged, so the caller
        // never sees a failure.
        try {
            String filePath = file.getAbsolutePath();
            SuffixUtils suffixUtils = SuffixUtils.obtain();
            // true means the suffix is one of SuffixUtils' video suffixes; everything else is
            // treated as an image.
            boolean isVideo = suffixUtils.judgeFileType(filePath);
            // Milliseconds since the epoch, or 0 when the file is missing, and this becomes
            // DATE_TAKEN.
            long lastModified = file.lastModified();
            insertIntoMediaStore(context, isVideo, file, lastModified, location);
        } catch (Exception e) {
            Log.e("haha", "insert system album error " + e.toString());
        }
    }

}
