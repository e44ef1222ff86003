/*
 * Runs whole FTP jobs on top of one FtpClientWrapper: each public operation connects and logs in
 * with the stored credentials, does its work, and closes the session, passing on the wrapper's
 * status code. uploadDirectory keeps one session for a whole directory tree, reconnecting once for
 * a failing file, and adds up transfer time and retries in fields read through getters. updateApp
 * compares the installed app's version name with the newest matching file on the server and can
 * hand the downloaded APK to an installer. The base-directory accessors forward to the wrapper's
 * static setting.
 */
package com.landicorp.fileload;

import android.content.Context;

import com.landicorp.file.FileUtil;
import com.landicorp.logcat.Logger;
import com.landicorp.system.AppInfo;
import com.landicorp.system.DateTimes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPFile;

public class FtpFileLoader {
    private final static String TAG = "landi_tag_andcomlib_FileLoad";
    /**
     * One client serves every call, so calls share its connection state, lastError and latestFile.
     */
    FtpClientWrapper ftpClient = new FtpClientWrapper(true);
    /**
     * totalTime is reset at the start of each uploadDirectory; retryCount is never reset here, so
     * it counts across calls.
     */
    long totalTime = 0;
    int retryCount = 0;
    String host;
    int port;
    String user;
    String password;
    String remoteRoot;

    public FtpFileLoader(String host, int port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    public FtpFileLoader(FtpConfig config) {
        this.host = config.getHost();
        this.port = config.getPort();
        this.user = config.getUser();
        this.password = config.getPassword();
    }

    /**
     * When connecting or login fails, that code is returned and no session is closed; otherwise
     * the upload code is returned after closeSession.
     */
    public int uploadFile(String localFile, String remoteFile, int timeout) {
        Logger.log(TAG, "ip:" + this.host + " ; port:" + this.port + " ; user:" + this.user
                + " ; password:***" + " ; localFile:" + localFile + " ; remoteFile:" + remoteFile
                + " ; timeout:" + timeout);
        int result = ftpClient.connectAndLogin(this.host, this.port, this.user, this.password, timeout);
        if (result == 0) {
            result = ftpClient.uploadFile(localFile, remoteFile);
            ftpClient.closeSession();
        }
        return result;
    }

    public int downloadFile(String localFile, String remoteFile, int timeout) {
        Logger.log(TAG, "ip:" + this.host + " ; port:" + this.port + " ; user:" + this.user
                + " ; password:***" + " ; localFile:" + localFile + " ; remoteFile:" + remoteFile
                + " ; timeout:" + timeout);
        int result = ftpClient.connectAndLogin(this.host, this.port, this.user, this.password, timeout);
        if (result == 0) {
            result = ftpClient.downloadFile(localFile, remoteFile);
            ftpClient.closeSession();
        }
        return result;
    }

    /**
     * Null when connecting fails, the directory cannot be entered, or listing fails.
     */
    public FTPFile[] listFiles(String remotePath, int timeout) {
        FTPFile[] res = null;
        int result = 0;
        result = ftpClient.connectAndLogin(this.host, this.port, this.user, this.password, timeout);
        if (result == 0) {
            res = ftpClient.listFiles(remotePath);
            ftpClient.closeSession();
        }
        return res;
    }

    /**
     * Returns 1 when localPath is not a directory, the login code if the first connection fails,
     * and otherwise the code of the last upload tried; it stops at the first file that fails both
     * attempts.
     */
    public int uploadDirectory(String localPath,String remotePath,int timeout){
        this.totalTime = 0;
        Logger.log(TAG,"localPath:"+localPath+";remotePath:"+remotePath);
        int result = 0;
        File path = new File(localPath);
        if (!path.isDirectory()) {
            Logger.log(TAG,"path:"+localPath+" isn't a path.or path is not exits");
            return 1;
        }
        ArrayList<File> files = new ArrayList<>();
        FileUtil.collectFiles(localPath, files);
        File[] fileArray = FileUtil.sortBySize(files);
        int len = fileArray.length;
        result = ftpClient.connectAndLogin(this.host, this.port, this.user, this.password, timeout);
        if (result == 0) {
            for (int i = 0; i < len; i++) {
                // each file is tried at most twice, reconnecting before the second attempt
                for (int j=0;j<2;j++) {
                    // The remote name is remotePath plus the local path from its last "/", so
                    // "/logs" with "/sdcard/x/a.txt" gives "/logs/a.txt"; local subfolders are not
                    // kept.
                    result = ftpClient.uploadFile(fileArray[i].getAbsolutePath(),remotePath+fileArray[i].getAbsolutePath().substring(fileArray[i].getAbsolutePath().lastIndexOf("/")));
                    Logger.log(TAG, "uploadFile result:" + result);
                    if (j==1||result==0)
                        break;
                    // Reached only after a failed first attempt; a failed reconnection leaves its
                    // code in result and ends the retry loop.
                    ftpClient.closeSession();
                    result = ftpClient.connectAndLogin(this.host, this.port, this.user, this.password, timeout);
                    if (result!=0)
                        break;
                    this.retryCount++;
                }
                if (result != 0) {
                    break;
                }
                // Only files that uploaded add their duration.
                totalTime += ftpClient.getTransferDuration();
            }
        }
        // Runs even when the first login failed; closeSession's result is ignored here.
        ftpClient.closeSession();
        return result;
    }

    public long getTotalTime(){
        return this.totalTime;
    }
    public long getTransferTime(){
        return this.ftpClient.getTransferDuration();
    }
    public int getRetryCount(){
        return this.retryCount;
    }

    /**
     * Connects with a 5000 ms timeout; only when start is true and the result is 0 is baseDir +
     * latestFile passed to DateTimes.installApk, so 10 (already current) never installs.
     */
    public int updateApp(Context context, boolean start) {
        AppInfo appInfo = new AppInfo(context);
        String appName = appInfo.getAppLabel();
        String currentVersion = appInfo.getVersionName();
        Logger.log(TAG, "updateApp appName:" + appName + " ;currentVersion:" + currentVersion);
        int result = ftpClient.connectAndLogin(host, port, user, password, 5000);
        if (result == 0) {
            result = ftpClient.updateApp(appName, currentVersion);
            ftpClient.closeSession();
        }

        if (start && result == 0) {
            String fileName = ftpClient.getLatestFile();
            DateTimes dateTimes = new DateTimes(context);
            dateTimes.installApk(context, (FtpClientWrapper.getBaseDir() + fileName));
        }
        return result;
    }

    public static void setBaseDir(String dir) {
        FtpClientWrapper.setBaseDir(dir);
    }

    public static String getBaseDir() {
        return FtpClientWrapper.getBaseDir();
    }

    /**
     * True only for a positive reply to NOOP; an IOException gives false.
     */
    public boolean isConnected(){
        boolean rv = false;
        try{
            rv = ftpClient.sendNoOp();
        }catch(IOException ex){
            ex.printStackTrace();
        }
        return rv;
    }
}
