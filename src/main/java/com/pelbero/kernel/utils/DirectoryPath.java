/*
 * Builds storage paths as strings, either under the external storage root's Skin folder or at the
 * camera album suffix, and computes file MD5 checksums through AbMd5. The path getters only
 * concatenate strings and never create directories. getDiskCacheDir chooses the external app cache
 * when it is usable, otherwise the internal cache, and appends the given name.
 */
package com.pelbero.kernel.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * 文件路径
 */
public class DirectoryPath {
    public static final String TAG = DirectoryPath.class.getSimpleName();
    public static final String DEFAULT_OUT_FOLDER = "Skin";
    public static final String DEFAULT_ALBUM_SUFFIX = "/DCIM/remo_camera";

    public static String getDefaultOutFolder() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + DEFAULT_OUT_FOLDER;
    }

    public static String getDefaultFirmwarePath() {
        // Example: with storage root /storage/emulated/0 this yields
        // /storage/emulated/0/Skin/firmware.
        return getDefaultOutFolder()+"/firmware";
    }

    public static String getMaster() {
        return getDefaultOutFolder()+"/master";
    }

    public static String getDownLoadApp() {
        return getDefaultOutFolder()+"/app";
    }

    public static String getDefaultAlbumPath() {
        return  Environment.getExternalStorageDirectory().getAbsolutePath() + DEFAULT_ALBUM_SUFFIX;
    }

    public static String getFileOfMd5(File f) {
        // Stays null if AbMd5 throws IOException; the stack trace is printed and null is returned,
        // so callers must handle null.
        String md5 = null;
        try {
            md5 = AbMd5.getFileMD5String(f);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return md5;
    }

    public static String getFileOfMd5(String path) {
        return getFileOfMd5(new File(path));
    }

    /**
     * 获取磁盘缓存地址
     *
     * android SDK通过Context.getCacheDir()(SDK内置存储中建立）
     * 或Context.getExternalCacheDir()(SD卡存储)获得程序运行时缓存目录
     * 可应用于图片加载、离线信息读取等需将文件缓存到磁盘的地方
     * 当程序卸载后目录将被清除，有利于节省用户空间，该目录应及时处理防止缓存文件过多
     * 但不可存放大型文件如电影
     *
     * @param context
     * @param uniqueName
     * @return
     */
    public static File getDiskCacheDir(Context context, String uniqueName){
        String cachePath;
        // Uses external cache when storage is mounted or built in and the directory is available
        // now; getExternalCacheDir returns null otherwise.
        if((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable())
                && context.getExternalCacheDir() != null){
            cachePath = context.getExternalCacheDir().getPath();//SD卡Android/data/com...
        }else {
            cachePath= context.getCacheDir().getPath();//手机内置存储data/data/com...
        }
        // The name is joined with the platform separator, e.g. "bitmap" gives <cacheDir>/bitmap;
        // the returned File is not created on disk here.
        return new File(cachePath + File.separator + uniqueName);
    }
}
