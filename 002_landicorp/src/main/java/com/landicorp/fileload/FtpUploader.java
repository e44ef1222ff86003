package com.landicorp.fileload;

import b.a.a.a.f_2;
import b.a.a.a.g.o;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class FtpUploader {

    public String transferFile(String ipAdd, String Port, String UserName, String PassWord, String RemotePath, String LocalPath, String FileName) {
        String Result = "0";
        b.a.a.a.g.c myFtp = new b.a.a.a.g.c();
        myFtp.a(new f_2(new PrintWriter(System.out)));
        try {
            myFtp.a(ipAdd, Integer.parseInt(Port));
            boolean isLogin = myFtp.l(UserName, PassWord);
            int reply = myFtp.H();
            if(isLogin&& o.b(reply)){
                myFtp.ab(RemotePath);
                myFtp.H(RemotePath);
                myFtp.q(1024);
                myFtp.f("UTF-8");
                myFtp.ai();
                myFtp.a(FileName,new FileInputStream(LocalPath + FileName));
                Result = "1";
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("FTP客户端出错！", e);
        } finally {
            try {
                myFtp.i();
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException("关闭FTP连接发生异常！", e);
            }
        }
        return Result;
    }
}
