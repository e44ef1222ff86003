package com.landicorp.logcat;

/**
 * Where the library's log and result files go: the TestLogger folder on the SD card
 * (sd + "TestLog_<brand>_<model>"), which FtpTestActivity uploads.
 */
public class PathResolver {

	public static String getLogPath(){
		return TestLogger.logDirectory;
	}

	public static String getResultDirectory(){
		return TestLogger.logDirectory;
	}
}
