/*
 * Extends the Apache Commons FTPClient with a session workflow in which most public methods return
 * integer codes or booleans instead of throwing. connectAndLogin opens and authenticates the
 * session, uploadFile and downloadFile move single files, and closeSession logs out and
 * disconnects. Uploads first walk or create the remote directory chain, then store the file either
 * by its full absolute path or by its name relative to the new working directory. App updates list
 * the /app directory, pick the file with the highest V...Build version for a prefix, and fetch it
 * into the static baseDir, which every instance shares. Caught I/O failures are printed and their
 * message is kept in lastError.
 */
package com.landicorp.fileload;

import android.os.Environment;
import android.util.Log;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

import com.landicorp.file.FileUtil;
import com.landicorp.logcat.Logger;
import com.landicorp.storage.SdCardHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.TimeZone;

public class FtpClientWrapper extends FTPClient {
    /**
     * Message of the last caught exception, written and read under the object's lock; it is not
     * cleared on later success, so it may describe an earlier failure.
     */
    String lastError;
    /**
     * Wall-clock milliseconds taken just before and after the store step in uploadFile; an upload
     * that fails before storing leaves the previous upload's values in place.
     */
    long transferStart;
    long transferEnd;
    private final static String TAG = "landi_tag_andcomlib_FtpUtils";
    /**
     * Local directory that uploadToAppDir writes into; it is static, so setBaseDir changes it for
     * every instance, and it must end with a separator because file names are appended directly.
     */
    private static String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator+"TestApp"+"/";
    private static final String APP_DIR = "/app";
    /**
     * File name chosen by the last updateApp call, null when no matching file was found;
     * FtpFileLoader appends it to baseDir to locate the APK to install.
     */
    public String latestFile;
    String deviceId = new SdCardHelper().getSdCardPath();

    /**
     * Listener installed by connectAndLogin; it keeps its own count of whole kilobytes transferred
     * so far.
     */
    private static CopyStreamListener createProgressListener() {
        CopyStreamListener downProgressListener = new CopyStreamListener() {
            private long transferred = 0;

            public void bytesTransferred(CopyStreamEvent event) {
                bytesTransferred(event.getTotalBytesTransferred(), event.getBytesTransferred(), event.getStreamSize());
            }

            public void bytesTransferred(long bytes, int chunk, long transferSize) {
                // Integer division, e.g. 5000 bytes gives dlSize 4.
                long dlSize = bytes / 1024;
                for (long i = transferred; i < dlSize; i++) {
                }
                transferred = dlSize;
            }
        };
        return downProgressListener;
    }

    public static String getBaseDir() {
        return baseDir;
    }

    /**
     * Changes both the download target of uploadToAppDir and the bounds checked by
     * isInsideBaseDir, for all instances.
     */
    public static void setBaseDir(String dir) {
        baseDir = dir;
    }

    public String getLatestFile() {
        return this.latestFile;
    }

    public synchronized String getLastError() {
        Logger.log(TAG, "getLastErr:" + this.lastError);
        return this.lastError;
    }

    private synchronized void setLastError(String error) {
        Logger.log(TAG, "setLastErr:" + error);
        this.lastError = error;
    }

    public FtpClientWrapper(boolean debug) {
        super();
        setDebug(debug);
    }

    public FtpClientWrapper() {
        super();
        setDebug(true);
    }

    /**
     * Passing false adds nothing and leaves any earlier listener in place; each true call adds
     * another listener that echoes commands and replies to standard output, with login passwords
     * hidden.
     */
    public void setDebug(boolean debug) {
        if (debug) {
            addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out), true));
        }
    }

    /**
     * Called before connecting so the encoding, passive mode, buffer size and data timeout (in
     * milliseconds) hold for the whole session.
     */
    private void configure(int bufferSize, int timeOut) {
        setControlEncoding("utf-8"); //配置文件编码 utf-8
        //PASSIVE模式
        enterLocalPassiveMode();
        setBufferSize(bufferSize);
        //设置最大传输时长
        setDataTimeout(timeOut);
    }

    public int connect(String ip, int port, int timeout) {
        FTPClientConfig conf = new FTPClientConfig();
        // Tells the listing parser that the server reports times in the device's own time zone.
        conf.setServerTimeZoneId(TimeZone.getDefault().getID());
        configure(conf);
        setConnectTimeout(timeout);

        // 4096-byte buffer and a 900000 ms, i.e. 15 minute, data timeout.
        configure(4096, 900000);

        // Result is 0 for a positive greeting, 2 for a negative greeting or most I/O errors, and 3
        // only when the exception message is exactly "Connection timed out".
        int result = 0;
        try {
            connect(ip, port);
            if (!FTPReply.isPositiveCompletion(getReplyCode())) {
                // A refused greeting still leaves the socket open, so it is closed here before
                // returning 2.
                disconnect();
                result = 2;
                Logger.log(TAG, "登录FTP服务失败！");
                return result;
            }

        } catch (IOException e) {
            setLastError(e.getMessage());
            if ("Connection timed out".equals(e.getMessage()))
                result = 3;
            else
                result = 2;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the server's login verdict; when the server rejects the credentials the connection
     * is dropped before returning false.
     */
    public boolean login(String userName, String pwd) {
        boolean result = false;
        try {
            result = super.login(userName, pwd);
            if (!result) {
                disconnect();
            }
            //设置文件类型为二进制
            setFileType(2);
            //设置为中文支持，系统类型为WINDOWS
            new FTPClientConfig("WINDOWS").setServerLanguageCode("zh");
        } catch (IOException e) {
            e.printStackTrace();
            setLastError(e.getMessage());
        }

        return result;
    }

    /**
     * Returns connect's code (2 or 3) unchanged when connecting fails, 4 when the login is
     * rejected, and 0 only when both steps succeed; the progress listener is set first so later
     * transfers use it.
     */
    public int connectAndLogin(String host, int port, String userName, String pwd, int timeout) {
        int result;
        setCopyStreamListener(createProgressListener());
        //1.连接并登陆
        result = connect(host, port, timeout);
        if (result == 0) {
            if (login(userName, pwd))
                result = 0;
            else
                result = 4; //用户名或密码错误
        }
        return result;
    }

    /**
     * Drops the socket whatever the login state; false only when disconnect throws.
     */
    public boolean closeConnection() {
        boolean rv = false;
        try {
            disconnect();
            rv = true;
        } catch (IOException e) {
            e.printStackTrace();
            setLastError(e.getMessage());
            Logger.log(TAG, "关闭FTP服务器的连接异常！");
        }
        return rv;
    }

    /**
     * Sends QUIT only while connected, so it returns false without any network traffic when the
     * socket is closed; true only for a positive reply.
     */
    public boolean logout() {
        boolean rv = false;
        if (isConnected()) {
            try {
                boolean succeed = super.logout();
                if (succeed) {
                    Logger.log(TAG, "成功退出服务器");
                    rv = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
                setLastError(e.getMessage());
                Logger.log(TAG, "退出FTP服务器异常！");
            }
        }
        return rv;
    }

    /**
     * Both steps always run, logout first because QUIT needs the open control connection; the
     * result is false if either fails, including when no connection was open.
     */
    public boolean closeSession() {
        boolean rv = true;
        if(!logout())
            rv = false;
        if (!closeConnection())
            rv = false;
        return rv;
    }

    /**
     * Makes the directory part of remoteFile the working directory, creating missing levels one at
     * a time, and returns false if a level cannot be created or an I/O error occurs. A name with
     * no "/" leaves the working directory unchanged and returns true.
     */
    public boolean ensureRemoteDir(String remoteFile) {
        boolean rv = true;
        if (remoteFile.contains("/")) {
            String remoteFileName = remoteFile.substring(remoteFile.lastIndexOf("/") + 1);
            Logger.log(TAG, "remoteFileName:" + remoteFileName);
            String directory = remoteFile.substring(0, remoteFile.lastIndexOf("/") + 1);
            Logger.log(TAG, "directory:" + directory);
            try {
                // The root needs no work, and an existing directory is entered in one step; only
                // otherwise does the level-by-level walk run.
                if (!directory.equalsIgnoreCase("/") && !changeWorkingDirectory(directory)) {
                    int start = 0;
                    int end = 0;
                    // Absolute paths restart from the server root and skip the leading slash;
                    // relative paths are built from the current working directory.
                    if (directory.startsWith("/")) {
                        start = 1;
                        changeWorkingDirectory("/");
                    }
                    end = directory.indexOf("/", start);
                    // Trace for "/a/b/c.txt" with directory "/a/b/": end 2 gives "a", then start 3
                    // and end 4 give "b", then start 5 finds no slash and the loop ends.
                    // Substrings come from remoteFile, which starts with directory.
                    while (true) {
                        String subDirectory = remoteFile.substring(start, end);
                        Logger.log(TAG, "changeWorkingDirectory:" + subDirectory);
                        // Each level is entered if it exists, otherwise created and then entered,
                        // so the walk ends inside the deepest directory.
                        if (!changeWorkingDirectory(subDirectory)) {
                            if (makeDirectory(subDirectory)) {
                                changeWorkingDirectory(subDirectory);
                            } else {
                                Logger.log(TAG, "创建目录失败");
                                rv = false;
                                break;
                            }
                        }

                        start = end + 1;
                        end = directory.indexOf("/", start);
                        // indexOf returns -1 when no separator is left; an empty segment from a
                        // doubled slash also gives end equal to start and stops the walk.
                        if (end <= start) {
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                rv = false;
                setLastError(e.getMessage());
            }
        }
        return rv;
    }

    /**
     * The passed stream is closed afterward whatever the outcome; any exception from storeFile,
     * checked or not, yields false.
     */
    private boolean storeStream(String remoteFile, InputStream iStream) {
        boolean rv = false;
        try {
            //将输入流中的数据写入ftp服务器
            rv = storeFile(remoteFile, iStream);
        } catch (Exception e) {
            rv = false;
            e.printStackTrace();
        }
        try {
            iStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rv;
    }

    /**
     * Returns 0 on success, 5 when the remote directory cannot be prepared, 6 when the store
     * fails, and 7 when the local file cannot be opened.
     */
    public int uploadFile(String localFile, String remoteFile) {
        int result = 0;
        boolean rv = false;
        FileInputStream iStream = null;
        Logger.log(TAG, "localFile:" + localFile + " ; remoteFile:" + remoteFile);
        if (ensureRemoteDir(remoteFile)) {
            try {
                iStream = new FileInputStream(localFile);
                transferStart = System.currentTimeMillis();
                //将输入流中的数据写入ftp服务器
                //相对路径的目录已由ensureRemoteDir进入，只用文件名
                rv = storeStream(remoteFile.startsWith("/") ? remoteFile : remoteFile.substring(remoteFile.lastIndexOf("/") + 1), iStream);
                transferEnd =  System.currentTimeMillis();
                if (rv)
                    result = 0;
                else
                    result = 6;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                setLastError(e.getMessage());
                result = 7;
            } finally {
                try {
                    if (null != iStream) {
                        iStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else
            result = 5;
        return result;
    }

    /**
     * Copies the remote file to localFile in 1 KB chunks; returns 0 on success, 7 when the server
     * will not open the file or the local file cannot be created, and 9 on other I/O errors. The
     * 1024-byte buffer replaces connect's 4096 for the rest of the session.
     */
    public int retrieveFile(String remoteFile, String localFile) {
        int result = 0;
        FileOutputStream oStream = null;
        InputStream iStream = null;
        try {
            setBufferSize(1024);
            //设置文件类型为二进制
            setFileType(2);
            //下载一个服务器上的文件
            iStream = retrieveFileStream(remoteFile);
            // Null means the server refused the transfer; the early return still runs finally,
            // where both streams are null so nothing is closed.
            if (iStream == null) {
                result = 7;
                return result;
            } else {
                oStream = new FileOutputStream(localFile);
                byte[] bytes = new byte[1024];
                int byteRead = -1;
                while ((byteRead = iStream.read(bytes)) != -1) {
                    oStream.write(bytes, 0, byteRead);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result = 7;
        } catch (IOException e) {
            e.printStackTrace();
            result = 9;
        } finally {
            try {
                if (iStream != null) {
                    iStream.close();
                    // Once the data stream is closed, completePendingCommand reads the server's
                    // closing reply for the transfer so the next command on this connection gets
                    // its own reply; its boolean is not checked, so it never changes result.
                    completePendingCommand();
                }
                if (oStream != null) {
                    oStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Argument order is local then remote, the reverse of retrieveFile; the server is contacted
     * only after FileUtil.createFile succeeds for the local path, otherwise 5 is returned.
     */
    public int downloadFile(String localFile, String remoteFile) {
        int result = 0;
        FileUtil fileUtil = new FileUtil();
        Logger.log(TAG, "localFile:" + localFile + " ; remoteFile:" + remoteFile);
        if (fileUtil.createFile(localFile)) {
            result = retrieveFile(remoteFile, localFile);
        } else
            result = 5;
        return result;
    }

    /**
     * Fetches /app/<destFileName> from the server into baseDir + destFileName; returns 5 with no
     * transfer when that path resolves outside baseDir, otherwise downloadFile's code.
     */
    public int uploadToAppDir(String destFileName) {
        int rv = 0;
        String localFile = baseDir + destFileName;
        if (!isInsideBaseDir(localFile)) {
            Logger.log(TAG, "localFile:" + localFile + " is outside of " + baseDir);
            return 5;
        }
        rv = downloadFile(localFile, (APP_DIR + File.separator+destFileName));
        return rv;
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved first; the trailing
     * separator on prefix stops a sibling such as "/sdcard/TestAppX" from matching
     * "/sdcard/TestApp". An I/O error during resolution counts as outside.
     */
    private static boolean isInsideBaseDir(String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns 1 when /app cannot be entered or listed, 7 when no file matches prefix, 10 when
     * currentVersion is equal or newer, otherwise uploadToAppDir's code; latestFile is updated
     * even when it becomes null.
     */
    public int updateApp(String prefix, String currentVersion) {
        Logger.log(TAG, "downLastVersionApp appName:" + prefix + ";currentVersion:" + currentVersion);
        int result = 0;
        FTPFile[] files = listFiles(APP_DIR);
        if (files == null) {
            Logger.log(TAG, "ftp login error.check the wifi connect");
            result = 1;
        } else {
            String latestApp = findLatestVersion(files,prefix);
            latestFile = latestApp;
            if (latestApp != null) {
                String lastVersion = extractVersion(latestApp);
                Logger.log(TAG, "currentVersion:" + currentVersion + " ;lastVersion:" + lastVersion);
                // A result of 0 or more means the installed version is at least as new, e.g.
                // "1.10" against "1.9" is positive.
                if (compareVersions(currentVersion, lastVersion) >= 0) {
                    Log.i(TAG, "current version is the last");
                    result = 10;
                } else {
                    //downLastVersionApp
                    result = uploadToAppDir(latestApp);
                }
            } else
                result = 7;
        }
        return result;
    }

    /**
     * Runs the same lookup as updateApp without downloading; any failure, including an unreachable
     * directory, gives false.
     */
    public boolean hasNewVersion(String prefix, String currentVersion) {
        boolean rv = false;
        FTPFile[] files = listFiles(APP_DIR);
        if (files == null) {
            Logger.log(TAG, "ftp login error.check the wifi connect");
        } else {
            String latestApp = findLatestVersion(files,prefix);
            if (latestApp != null) {
                String lastVersion = extractVersion(latestApp);
                Logger.log(TAG, "currentVersion:" + currentVersion + " ;lastVersion:" + lastVersion);
                if (compareVersions(currentVersion, lastVersion) >= 0) {
                    Log.i(TAG, "current version is the last");
                } else {
                    rv = true;
                }
            }
        }
        return rv;
    }

    /**
     * Lists the working directory by passing a null path after changing into dirName, which stays
     * the working directory afterward; null when the change fails or on an I/O error.
     */
    public FTPFile[] listFiles(String dirName) {
        try {
            Logger.log(TAG, "changeWorkingDirectory:" + dirName);
            boolean change = changeWorkingDirectory(dirName);
            Logger.log(TAG, "changeWorkingDirectory " + dirName + " :" + change);
            if (!change) {
                return null;
            }
            Logger.log(TAG, "getFtpFiles pathName:" + dirName);
            FTPFile[] files = super.listFiles((String) null);
            Logger.log(TAG, "getFtpFiles end");
            if (files != null) {
                for (FTPFile hf : files) {
                    Logger.log(TAG, hf.getName());
                }
            }
            return files;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the same prefix-to-target rule as findLatestVersion, but returns the first file whose
     * extracted version equals version exactly, or null.
     */
    private String findVersionFile(FTPFile[] files, String prefix, String version) {
        String rv = null;
        String target = prefix;
        if (prefix.contains("-")) {
            target = prefix.split("-")[0]+"_";
        } else if (prefix.contains("_")) {
            target = prefix.split("_")[0]+"_";
        } else if (prefix.contains(".")) {
            Logger.log(TAG, "appName contains '.'");
        } else
            target = prefix + "_";
        for (FTPFile f : files) {
            String name = f.getName();
            if (name.contains(target) && version.equals(extractVersion(name))) {
                rv = name;
                break;
            }
        }
        if (rv == null)
            Logger.log(TAG, target + " " + version + " is not found");

        return rv;
    }

    /**
     * The prefix is cut at its first "-" or "_" and given a trailing "_", kept as is when it has
     * only ".", and otherwise given "_"; e.g. "Pos-App" becomes "Pos_". rv starts as that target
     * string, which marks "no match yet".
     */
    private String findLatestVersion(FTPFile[] files, String prefix) {
        String rv = prefix;
        boolean exist = false;
        if (prefix.contains("-")) {
            rv = prefix.split("-")[0]+"_";
        } else if (prefix.contains("_")) {
            rv = prefix.split("_")[0]+"_";
        } else if (prefix.contains(".")) {
            Logger.log(TAG, "appName contains '.'");
        } else
            rv = prefix + "_";
        String target = rv;
        for (FTPFile f : files) {
            String name = f.getName();
            if (name.contains(target) && extractVersion(name) != null) {
                exist = true;
                // The first match gets -1 and is taken outright; later matches replace rv on a
                // higher version, or on an equal version when their name sorts later ignoring
                // case. E.g. "Pos_V1.2Build3.apk" then "Pos_V1.10Build1.apk": 1.2 against 1.10 is
                // negative, so the second wins.
                int newer = rv.equals(target) ? -1 : compareVersions(extractVersion(rv), extractVersion(name));
                if (newer < 0 || newer == 0 && rv.compareToIgnoreCase(name) < 0) {
                    rv = name;
                }
            }
        }
        if (!exist) {
            Logger.log(TAG, rv + " is not exists in ftp server");
            rv = null;
        }
        else
        Logger.log(TAG, "lastVersion:" + rv);
        return rv;
    }

    /**
     * Takes the first "_"-separated part containing "V", "." and "Build" and returns the text
     * between its first "V" and "Build"; "Pos_V1.2.3Build45.apk" gives "1.2.3", and a name with no
     * such part gives null.
     */
    private String extractVersion(String fileName) {
        String parts[] = fileName.split("_");
        String rv = null;
        for (String s : parts) {
            if(s.contains("V")&&s.contains(".")&&s.contains("Build")){
                rv = s.substring(s.indexOf("V")+1,s.indexOf("Build"));
                break;
            }
        }
        return rv;
    }

    /**
     * Compares dot-separated fields left to right, as numbers when both are all digits and as
     * strings otherwise; if the shared fields tie, more fields wins, so "1.2" against "1.2.1"
     * returns -1. Neither argument may be null.
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < x.length && i < y.length; i++) {
            int c = x[i].matches("\\d+") && y[i].matches("\\d+")
                    ? Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i])) : x[i].compareTo(y[i]);
            if (c != 0)
                return c;
        }
        return x.length - y.length;
    }

    /**
     * Returns the text after "Build" when it appears exactly once with text after it, e.g.
     * "Pos_V1.2Build45.apk" gives "45.apk"; otherwise null.
     */
    private String extractBuild(String fileName) {
        String parts[] = fileName.split("Build");
        String rv=null;
        if(parts!=null&&parts.length==2)
            rv = parts[1];
        return rv;
    }


    /**
     * Milliseconds spent in the last uploadFile store step; 0 before any upload.
     */
    public long getTransferDuration(){
        return this.transferEnd - this.transferStart;
    }
}
