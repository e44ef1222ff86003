/*
 * Writes grouped case results as text lines to a result file chosen by a key, under the directory
 * given by PathResolver. writeResults builds the path, empties the file through resetFile unless
 * asked to preserve it, and then appends one line per group, logging each pair and each line as it
 * goes.
 */
package com.landicorp.logcat;

import com.landicorp.file.FileUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class CaseResultLogger {
	public final static String FIELD_SEPARATOR=" ^!^ ";
	private static final String LOG_TAG="landi_tag_andcomlib_OutputRet";
	static FileUtil fileStore=new FileUtil();
	/**
	 * write results to the result file of resultKey
	 */
	public static boolean writeResults(String resultKey,LinkedHashMap<String,LinkedHashMap<String,String>> results,boolean isPreserved){
		boolean ret=false;
		if(results==null) return false;
		String filePath=buildResultPath(resultKey);
		// With isPreserved true an existing file is kept and new lines are appended. With false
		// the file is deleted first, so createFile starts it empty.
		resetFile(filePath, !isPreserved);
		for(Map.Entry<String,LinkedHashMap<String,String>> entry:results.entrySet()){
			String groupName=""+entry.getKey();
			Logger.log(LOG_TAG,"name:"+groupName);
			// A group "g1" holding {a=1, b=2} becomes "$g1$a:1 ^!^ b:2 ^!^ \r\n", and every pair
			// is followed by the separator, including the last one.
			String caseInfo="$"+groupName+"$";
			for(Map.Entry<String,String> resultItem:entry.getValue().entrySet()){
				caseInfo+=resultItem.getKey();
				caseInfo+=":";
				caseInfo+=resultItem.getValue();
				caseInfo+=FIELD_SEPARATOR;
				Logger.log(LOG_TAG,"key:"+resultItem.getKey()+";value:"+resultItem.getValue());
			}
			caseInfo+="\r\n";
			Logger.log(LOG_TAG,"caseInfo:"+caseInfo);
			// ret holds only the result of the last group's write. A null or empty map returns
			// false.
			ret=fileStore.writeText(filePath, caseInfo,true);
		}
		return ret;
	}
	private static boolean resetFile(String filePath, boolean isTruncate) {
		boolean ret=false;
		if(fileStore.exists(filePath)){
			if(isTruncate) fileStore.deleteFile(filePath);
		}
		ret=fileStore.createFile(filePath);
		return ret;
	}
	private static String buildResultPath(String caseName){
		// A key "login" gives "<resultDir>/case_login_result_log.txt".
		return PathResolver.getResultDirectory()+File.separator+"case_"+caseName+"_result_log.txt";
	}
}
