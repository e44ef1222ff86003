/*
 * Appends timestamped "tag:message" lines to a per-day log file and echoes each message through
 * Logger. The file lives in a directory on the SD card named from the device brand and model.
 * logDirectory is computed once at class load and is also the default directory of the logcat
 * capture classes.
 */
package com.landicorp.logcat;

import android.os.Build;

import com.landicorp.file.FileUtil;
import com.landicorp.storage.SdCardHelper;
import com.landicorp.system.DateTimes;

import java.io.File;

public class TestLogger {

	private static final String LOG_TAG="landi_tag_andcomlib_TestLogger";
	
	static String logDirectory=buildLogDirectory();
	static String logFile;
	static FileUtil fileStore=new FileUtil();
	
	static String buildLogDirectory(){
		String brand=Build.BRAND;
		String model=Build.MODEL;
		// A "/" is replaced with "_" so that brand and model cannot add path levels.
		if(brand.contains("/")){
			Logger.log(LOG_TAG, "--->brand contain '/'");
			brand=brand.replace("/", "_");
		}
		if(model.contains("/")){
			Logger.log(LOG_TAG, "--->model contain '/'");
			model=model.replace("/", "_");
		}
		String sdDir=new SdCardHelper().getSdCardPath();
		// For example brand "Acme" and model "X 1" give sdDir+"TestLog_Acme_X_1" once
		// replaceSpaces has run.
		String logDir=sdDir+"TestLog_"+brand+"_"+model;
		String dir=replaceSpaces(logDir);
		return dir;
	}
	private static boolean createLogFile(){
		// The path is rebuilt on every write, so a message after midnight goes into the next day's
		// file.
		logFile=logDirectory+File.separator+DateTimes.currentDate()+"_log.txt";
		return fileStore.createFile(logFile);
	}
	public synchronized static boolean log(String tag,String message){
		Logger.log(tag,message);
		return writeLog(tag,message);
	}

	private static synchronized boolean writeLog(String tag, String message) {
		boolean ret;
		if(ret=createLogFile()){
			// The line written is "[<time>]tag:message\r\n".
			ret=fileStore.writeText(logFile, "["+DateTimes.currentTime()+"]"+tag+":"+message+"\r\n",true);
		}else{
			Logger.log(LOG_TAG,"createLogFile error."+"fileName:"+logFile);
		}
		return ret;
	}

	private static String replaceSpaces(String pathName) {
		// String.replace replaces every space at once, so the loop returns on its second pass at
		// most.
		while(true){
			Logger.log(LOG_TAG,"----->pathNameReplace:"+pathName);
			if(pathName.contains(" ")){
				pathName=pathName.replace(" ", "_");
			}else{
				return pathName;
			}
		}

	}
	
}
