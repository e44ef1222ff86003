/*
 * Uploads one local file with a new FTPClient per call, separate from FtpClientWrapper: connect,
 * log in, create and enter RemotePath, then store LocalPath + FileName under FileName. Returns "1"
 * when the store succeeds and "0" otherwise, including a rejected login; I/O errors are rethrown
 * as RuntimeException, and the client is disconnected in finally.
 */
package com.landicorp.fileload;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class FtpUploader {

    public String transferFile(String ipAdd, String Port, String UserName, String PassWord, String RemotePath, String LocalPath, String FileName) {
        String Result = "0";
        FTPClient myFtp = new FTPClient();
        myFtp.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out)));
        try {
            // Port must be a decimal string; otherwise Integer.parseInt throws
            // NumberFormatException, which the IOException handler does not catch.
            myFtp.connect(ipAdd, Integer.parseInt(Port));
            boolean isLogin = myFtp.login(UserName, PassWord);
            int reply = myFtp.getReplyCode();
            if(isLogin&& FTPReply.isPositiveCompletion(reply)){
                // makeDirectory's result is ignored, so an existing directory does not stop the
                // upload.
                myFtp.makeDirectory(RemotePath);
                myFtp.changeWorkingDirectory(RemotePath);
                myFtp.setBufferSize(1024);
                myFtp.setControlEncoding("UTF-8");
                myFtp.enterLocalPassiveMode();
                // LocalPath is joined to FileName directly, so it needs its own trailing
                // separator; try-with-resources closes the stream.
                try (FileInputStream in = new FileInputStream(LocalPath + FileName)) {
                    if (myFtp.storeFile(FileName, in)) {
                        Result = "1";
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("FTP客户端出错！", e);
        } finally {
            try {
                myFtp.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException("关闭FTP连接发生异常！", e);
            }
        }
        return Result;
    }
}
