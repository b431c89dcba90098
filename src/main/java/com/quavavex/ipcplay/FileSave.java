/*
 * Writes a byte array to a file named name inside dir, replacing any existing file, and returns
 * the path as "dir/name" on success or an empty string after logging on any exception.
 */
package com.quavavex.ipcplay;

import com.pelbero.kernel.goballog.GobalLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileSave {
    public static String createFileWithByte(File dir, String name, byte[] byteContent) {
        File file = new File(dir, name);
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            // Deleting first and recreating means the write always starts from an empty file.
            if (file.exists())
                file.delete();
            file.createNewFile();
            fileOutputStream = new FileOutputStream(file);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            bufferedOutputStream.write(byteContent);
            bufferedOutputStream.flush();
            // The path is built from dir's toString and name, so it is relative if dir was.
            return String.format("%s/%s", dir, name);
        } catch (Exception e) {
            e.printStackTrace();
            GobalLogger.M_GOBAL_LOGGER.logMessage("error createFileWithByte =" + dir.getAbsolutePath() + "===" + name + "--size" + byteContent.length);
            return "";
        } finally {
            // Each stream is closed on its own, so a failure closing one still lets the other
            // close, and close failures are only printed.
            if (null != fileOutputStream) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != bufferedOutputStream) {
                try {
                    bufferedOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
