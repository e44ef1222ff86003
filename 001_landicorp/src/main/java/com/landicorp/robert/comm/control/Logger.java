/*
 * A single shared debug logger whose level bit mask chooses where output goes: bit 1 writes text
 * to files in the output directory, bit 2 sends text to logcat, and bit 4 dumps PCM sample data.
 * Text entries get a locale timestamp and are passed to LogUtil. The logcat priority comes from
 * the first character of the tag. The default directory sits under external storage and is named
 * from the device manufacturer and model.
 */
package com.landicorp.robert.comm.control;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.landicorp.robert.comm.util.LogUtil;

import java.io.File;
import java.util.Date;

/**
 * @description
 * 输出DEBUG信息（信息分类，时间戳等），输出PCM数据（含MONO 帧数据，所有原始MONO数据）。
 * 以下说明，WH为TRUE的含义为如果存在WH指定的文件，则在其后追加数据，否则，创建新文件并写入数据。  
 */
public class Logger implements ICommDebug{
	/**
	 * A value of 0 turns all output off. For example, 3 writes text to both file and logcat, and 4
	 * enables only PCM dumps.
	 */
	private int mCDL = 0;					// command debug level.
	private File mOutputDir = null;			// default debug output.(<external storage>/CommDebug_<manufacturer>_<model>)
	private static Logger mInstanceLogger = null;
	 
	//================================================================
	private Logger(){
		// Default directory used to store the debug files is <external storage>/CommDebug_<manufacturer>_<model>.
		String dir = "CommDebug_" + Build.MANUFACTURER + "_" + Build.MODEL;
		File sdDir = Environment.getExternalStorageDirectory();		
		mOutputDir =  new File(sdDir.getPath() + File.separator + dir);
		LogUtil.mkdirs(mOutputDir);
	}
	
	@Override
	public synchronized boolean setDebugLevel(int level) {
		mCDL = level;
		return true;
	}
	
	@Override
	public synchronized int getCurrentDebugLevel() {
		return mCDL;
	}

	@Override
	public synchronized boolean setDebugOutputDir(String filepath) {
		File dir = new File(filepath);
		// The directory changes only when mkdirs reports success; otherwise the previous directory
		// stays in use.
		if(LogUtil.mkdirs(dir)){
			mOutputDir = dir;
			return true;
		}
		return false;
	}
	
	@Override
	public String getCurrentDebugOutputDir() {
		return mOutputDir.getAbsolutePath();
	}
	
	/**
	 * 获取日志系统的接口。一个应用程序具有一个唯一的log句并。
	 * @return 唯一的Logger对象。
	 */
	public static Logger shareInstance(){
		// The instance is created lazily on the first call and reused after that.
		if(mInstanceLogger == null)
			mInstanceLogger = new Logger();
		return mInstanceLogger;
	}
	
	/**
	 * 使用默认的TAG输出DEBUG信息。
	 * @param message
	 */
    public void writeLog(String message){
    	writeLog("StrDebugLog.txt", message);
    }
    
    /**
     * 使用自定义的TAG输出DEBUG信息。
     * @param TAG
     * @param message
     */
	public synchronized void writeLog(String TAG, String message){
    	// When TAG is null, this timestamp becomes the logcat tag.
    	String time = new Date().toLocaleString();
    	if((mCDL&1) != 0){ // output to file
    		LogUtil.writeLog(mOutputDir.getAbsolutePath(), TAG, time, message);
    	}
    	if((mCDL&2) != 0){ // output to logcat
    		if(null == TAG){
    			Log.d(time, message);
    		}else{
	    		// For example, "I-CCommControllerEx.txt" starts with 'I', so it is logged with
	    		// Log.i. Any unrecognised first character falls through to debug.
	    		switch(TAG.getBytes()[0]){
	    		case 'E':
	    		case 'e':
	    			Log.e(TAG, message);
	    			break;
	    		case 'W':
	    		case 'w':
	    			Log.w(TAG, message);
	    			break;
	    		case 'I':
	    		case 'i':
	    			Log.i(TAG, message);
	    			break;
	    		case 'D':
	    		case 'd':
	    		default:
	    			Log.d(TAG, message);
	    			break;
	    		}
    		}
    	}
    }
    
    /**
     * 写入PCM数据。使用默认的log文件名（AudioLog.pcm）并且在其后追加数据。
	 * @param data 要写入的数据
     */
    public void writeLog(byte[] data){
    	writeLog("AudioLog.pcm", data);
    }
    
    public void writeLog(String FileName, short[] data){
    	// The two-argument forms always append to an existing file.
    	writeLog(FileName, data, true);
    }

    public void writeLog(String FileName, byte[] data){
    	writeLog(FileName, data, true);
    }

    /**
     * 写入PCM数据。
     * @param FileName 指定的文件名
     * @param data 要写入的数据
     */
    public synchronized void writeLog(String FileName, short[] data, boolean WH){
    	// PCM data is written only when bit 4 of the level is set; the text bits do not affect it.
    	if((mCDL&4) != 0){ // output PCM data
    		LogUtil.writeLog(mOutputDir.getAbsolutePath(), FileName, data, WH);
    	}
    }

    /**
     * 写入PCM数据。
     * @param FileName 指定的文件名
     * @param data 要写入的数据
     */
    public synchronized void writeLog(String FileName, byte[] data, boolean WH){
    	if((mCDL&4) != 0){ // output PCM data
    		LogUtil.writeLog(mOutputDir.getAbsolutePath(), FileName, data, WH);
    	}
    }
}
