/*
 * Static helpers for one-shot HTTP requests: get() and post() each open a connection, treat only
 * status 200 as success, and return the whole response body read by readStream() as a String.
 */
package com.landicorp.mpos.socket;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
	private static final String METHOD_POST="POST";
	private static final String METHOD_GET="GET";
	private static final int HTTP_OK=200;
	/**
	 * Milliseconds, so 180000 is three minutes; only the connect timeout uses it and no read
	 * timeout is set.
	 */
	private static final int TIMEOUT=180000;
	//get方法的自定义函数
	public static String get(String urlString)throws IOException{
		String result=null;
		URL url=new URL(urlString);
		HttpURLConnection httpConn=(HttpURLConnection)url.openConnection();
		httpConn.setDoInput(true);
		httpConn.setConnectTimeout(TIMEOUT);
		httpConn.setRequestMethod(METHOD_GET);
		httpConn.setRequestProperty("accept", "*/*");
		httpConn.connect();
		int code=httpConn.getResponseCode();
		// Any status other than 200, even another 2xx, disconnects and throws NullPointerException
		// with the code in its message, which a catch of IOException does not catch.
		if(code==HTTP_OK){
			InputStream is = httpConn.getInputStream();
			result=readStream(is);
			httpConn.disconnect();
		}else{
			httpConn.disconnect();
			throw new NullPointerException("请求失败:"+code);
		}
		return result;
	}
	//post方法自定义函数
	public static String post(String urlString,String postContent) throws IOException {
		String result =null;
		// Content-Length counts encoded bytes, not characters: "a=é" is 3 characters but 4 UTF-8
		// bytes.
		byte[] data = postContent.getBytes("utf-8");
		HttpURLConnection httpConn = null;
		URL url=new URL(urlString);
		httpConn = (HttpURLConnection) url.openConnection();
		httpConn.setConnectTimeout(TIMEOUT);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setUseCaches(false);
        httpConn.setRequestMethod(METHOD_POST);
        httpConn.setRequestProperty("Connection", "Keep-Alive");
        httpConn.setRequestProperty("Charset", "UTF-8");
        httpConn.setRequestProperty("Content-Length",String.valueOf(data.length));
        // 类型为URL编码表单
        httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        httpConn.connect();
        //写入传参
        try {
        DataOutputStream outStream = new DataOutputStream(httpConn.getOutputStream());
        outStream.write(data);
        outStream.flush();
        outStream.close();
        //获取返回值
        int code=httpConn.getResponseCode();
        if (code == HTTP_OK) {  
        	InputStream is = httpConn.getInputStream();
			result=readStream(is);
        }else{
        	throw new NullPointerException("请求失败,responseCode:"+code);
        }
        } finally {
        	httpConn.disconnect();
        }
		return result;
	}
	//读取流获得文本
	private static String readStream(InputStream is) throws IOException {  
        // Collects the body into memory 1024 bytes at a time until read returns -1.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();  
        int i = -1;  
        byte[] buff = new byte[1024];  
        try {
			// A read error mid-stream is printed and passed on, so no truncated body is returned.
			while ((i = is.read(buff)) != -1) {  
			    bo.write(buff, 0, i);  
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
        byte[] data = bo.toByteArray();  
        // Decodes with the platform default charset, not any charset the response declares.
        return new String(data);  
    }  
}
