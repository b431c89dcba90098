/*
 * FTP helpers built on Apache Commons Net: upload with resume, download, and a check for a remote
 * file by name and size. Every operation opens its own connection through getFTPClient, checks the
 * reply code, and then switches to UTF-8 control encoding, binary type and local passive mode
 * before changing directory. The static isBreakPoint flag is shared with callers on other threads
 * and lets them stop an upload between chunks. Progress is reported through FTPProgress after each
 * chunk.
 */
package com.talleto.skin.utils;

import com.pelbero.kernel.utils.CheckNotNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpUtil {
    /**
     * Stays set until setIsBreakPoint(false) is called; while true, any upload stops after its
     * first chunk and returns false, even when the file is already on the server.
     */
    public static volatile boolean isBreakPoint ;

    /**
     * 连接到FTP服务器
     *
     * @param url
     * @param port
     * @param username
     * @param password
     * @return FTP客户端
     */
    public static FTPClient getFTPClient(String url, String username,
                                         String password, int port) {
        // The client is returned on every path, including a failed connect or login, so callers
        // must check getReplyCode themselves.
        FTPClient ftpClient = new FTPClient();
        try {
            ftpClient.connect(url, port);
            ftpClient.login(username, password);
            // After login this is the reply to the login command, so a rejected user or password
            // shows up here.
            int reply = ftpClient.getReplyCode();

            if (!FTPReply.isPositiveCompletion(reply)) {
                System.out.println("未连接到FTP，用户名或密码错误。");
                // The connection is closed, but the same client is still returned to the caller.
                ftpClient.disconnect();
            } else {
                System.out.println("FTP连接成功。");
            }
        } catch (SocketException e) {
            // Exceptions are only printed; the client comes back unconnected instead of the error
            // being raised.
            e.printStackTrace();
            System.out.println("FTP的IP地址可能错误，请正确配置。");
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("FTP的端口错误,请正确配置。");
        }

        return ftpClient;
    }


    /**
     * Uploads input as filename into directory filePath and returns true when the file is sent or
     * already complete; the method closes input itself in every case. totalSize is compared with
     * the remote size to decide whether to skip, resume or start over.
     */
    public static boolean uploadFile(String url, String username,
                                     String password, int port, String filePath,
                                     String filename, InputStream input,long totalSize,FTPProgress ftpProgress) {
        boolean success = false;
        FTPClient ftpClient = null;
        OutputStream outputStream =null;
        try {
            long completeLength=0;
            ftpClient = getFTPClient(url, username, password, port);
            // Checked again because getFTPClient hands back a client even after a failed login.
            int reply = ftpClient.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply)) {
                ftpClient.disconnect();
                return success;
            }
            ftpClient.setControlEncoding("UTF-8");
            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
            ftpClient.enterLocalPassiveMode();
            ftpClient.changeWorkingDirectory(filePath);
            ftpClient.enterLocalPassiveMode();
            // Lists the working directory, so resume detection sees only files in filePath.
            FTPFile[] files = ftpClient.listFiles();
            boolean isExist =false;
            if(!CheckNotNull.isNull(files)){
                for(FTPFile file:files){
                    if(filename.equals(file.getName())){
                        // An equal size counts as already uploaded: nothing is sent and the method
                        // returns true unless a break was requested.
                        if(totalSize==file.getSize()){
                            isExist=true;
                            break;
                        }else if(totalSize>file.getSize()){
                            // 断点续传：从已上传的长度继续
                            completeLength=file.getSize();
                            break;
                        }
                    }
                }
            }
            if(!isExist){
                if(completeLength>0){
                    // skip may stop short, so it is repeated until the part on the server is
                    // passed. A stream that cannot get there fails the upload instead of sending
                    // the wrong bytes.
                    long skip=0;
                    long skipped;
                    while(skip<completeLength && (skipped=input.skip(completeLength-skip))>0){
                        skip+=skipped;
                    }
                    if(skip==completeLength){
                        // The restart offset makes the next STOR begin at byte 4096 on the server,
                        // matching the 4096 bytes skipped in the input.
                        ftpClient.setRestartOffset(completeLength);
                    }else{
                        return success;
                    }
                }
                // Opens the data connection; the bytes written go to the server until the stream
                // is closed.
                outputStream = ftpClient.storeFileStream(filename);
                byte [] buff = new byte[2048];
                // Progress starts from the resumed length, so after one 2048-byte chunk in the
                // example the callback gets 6144 of 10000.
                double ratePro=completeLength;
                int len =0;
                while ((len=input.read(buff))!=-1){
                    outputStream.write(buff,0,len);
                    ratePro+=len;
                    // The callback is optional; a null FTPProgress only skips reporting.
                    if(!CheckNotNull.isNull(ftpProgress))
                    ftpProgress.updateProgreass((long)ratePro,totalSize);
                    // Checked after each chunk is written, so at most one more 2048-byte chunk is
                    // sent once the flag is set.
                    if(isBreakPoint){
                        break;
                    }
                }
                outputStream.flush();
                // The data stream must be closed before completePendingCommand, or the server's
                // final reply cannot be read.
                outputStream.close();
                // The server's reply to the transfer tells whether it stored the file.
                if(!ftpClient.completePendingCommand()){
                    return success;
                }
            }
            // A stopped upload returns false even though the server already holds part of the
            // file; a later call can resume from that length.
            return !isBreakPoint;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Disconnects before logout; the later logout runs on a closed connection and any
            // IOException is only printed.
            if(!CheckNotNull.isNull(ftpClient) && ftpClient.isConnected()){
                try {
                    ftpClient.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // On the normal path the stream is already closed, so this is a second close.
            if(!CheckNotNull.isNull(outputStream)){
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(!CheckNotNull.isNull(input)){
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(!CheckNotNull.isNull(ftpClient)){
                try {
                    ftpClient.logout();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an exception, because every path through the try returns earlier.
        return success;
    }


    /**
     * 从FTP服务器上下载文件
     *
     * @param url
     * @param port
     * @param username
     * @param password
     * @param remotePath
     * @param fileName
     * @param localPath
     */
    public static boolean downloadFtpFile(String url, String username,
                                       String password,int port, String remotePath, String fileName,
                                       String localPath) {
        boolean success = false;
        OutputStream os=null;
        FTPClient ftpClient=null;
        // The local name is localPath plus the platform separator plus fileName, e.g. "/sdcard/dl"
        // and "a.mp4" give "/sdcard/dl/a.mp4".
        File localFile = new File(localPath+ File.separatorChar+fileName);
        try {
            // Failures are printed and give false, and no partly written local file is kept.
            ftpClient=getFTPClient(url, username, password, port);
            if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                return success;
            }
            ftpClient.setControlEncoding("UTF-8");
            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
            ftpClient.enterLocalPassiveMode();
            ftpClient.changeWorkingDirectory(remotePath);
            // Creates or truncates the local file before any data arrives; if the folder is
            // missing this throws FileNotFoundException and os stays null.
            os = new FileOutputStream(localFile);
            // retrieveFile returns true only when the server reports the transfer completed.
            success = ftpClient.retrieveFile(fileName, os);

        } catch (FileNotFoundException e) {
            System.out.println("没有找到" + remotePath + "文件");
            e.printStackTrace();
        } catch (SocketException e) {
            System.out.println("连接FTP失败.");
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("文件读取错误。");
            e.printStackTrace();
        }finally {
            // Closed before the delete below so the partial file is no longer held open.
            if(!CheckNotNull.isNull(os)){
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(!CheckNotNull.isNull(ftpClient) && ftpClient.isConnected()){
                try {
                    ftpClient.logout();
                    ftpClient.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A null os means the file was never opened, so there is nothing to remove.
            if(!success && !CheckNotNull.isNull(os)){
                localFile.delete();
            }
        }
        return success;
    }





    /**
     * 查询文件是否存在
     *
     * @param url
     * @param username
     * @param password
     * @param port
     * @param filePath
     * @param fileName
     * @param size
     * @return 是否存在同名且大小相同的文件
     */
    public static boolean isExistsFile(String url, String username,
                                       String password, int port, String filePath,
                                       String fileName,long size){
        // Returns true only when filePath holds an entry named fileName whose size is exactly size
        // bytes; a same-named file of another size gives false.
        boolean success = false;
        FTPClient ftpClient = null;
        try {
            ftpClient = getFTPClient(url, username, password, port);
            // Checked again here because getFTPClient returns a client even when login fails.
            int reply = ftpClient.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply)) {
                ftpClient.disconnect();
                return success;
            }
            ftpClient.setControlEncoding("UTF-8");
            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
            ftpClient.enterLocalPassiveMode();
            ftpClient.changeWorkingDirectory(filePath);
            ftpClient.enterLocalPassiveMode();
            // Only the working directory is listed; subfolders are not searched.
            FTPFile[] files = ftpClient.listFiles();
            if(!CheckNotNull.isNull(files)){
                for(FTPFile file:files){
                    if(fileName.equals(file.getName())){
                        long oldSize = file.getSize();
                        if(size==oldSize){
                            success=true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // 查询失败时返回当前结果
        } finally {
            // Any exception while connecting or listing falls through to here with success still
            // false.
            if(!CheckNotNull.isNull(ftpClient) && ftpClient.isConnected()){
                try {
                    ftpClient.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(!CheckNotNull.isNull(ftpClient)){
                try {
                    ftpClient.logout();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }

    /**
     * Reads the shared volatile flag, so a value set on another thread is seen.
     */
    public static boolean isIsBreakPoint() {
        return isBreakPoint;
    }

    /**
     * Setting true asks any running upload to stop after its current chunk; set it back to false
     * before the next upload.
     */
    public static void setIsBreakPoint(boolean isBreakPoint) {
        FtpUtil.isBreakPoint = isBreakPoint;
    }

    /**
     * Called after each chunk with bytes sent so far, counting any resumed part, and the full
     * size.
     */
    public interface  FTPProgress{
        void updateProgreass(long completeLength,long totalLength);
    }
}
