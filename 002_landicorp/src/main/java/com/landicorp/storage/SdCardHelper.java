/*
 * Finds the primary external storage directory and reports its total and free space in megabytes
 * through StatFs. Each query checks the mount state again and builds a new StatFs, so unmounted
 * storage gives a null path and sizes of 0.
 */
package com.landicorp.storage;

import android.os.Environment;
import android.os.StatFs;

import com.landicorp.logcat.Logger;

import java.io.File;

/**
 * SdCardHelper.java
 * 此类只负责定位SD卡目录，获取当前SD卡的基本信息（总空间/可用空间），不负责读写
 */
public class SdCardHelper {
	private static final String TAG="landi_tag_andcomlib_SDCard";

	//返回SD卡是否已挂载
	public boolean isMounted(){
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; read-only or removed storage gives false.
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	//返回外置＂sdcard＂的absolute路径，未挂载时返回null。
	//至于是否存在此路径下文件或目录，此方法不判断
	public String getSdCardPath(){
		String sdDir = null;
		boolean result=isMounted();
		if(result){
			//getExternalStorageDirectory获取外置SD卡路径
			File sdDirF = Environment.getExternalStorageDirectory();
			// The trailing separator, as in "/mnt/sdcard/", lets callers append a file name
			// directly.
			sdDir = sdDirF.getAbsolutePath() + File.separator;
			Logger.debug(TAG, "SDCard path:"+sdDir);
		}
		return sdDir;
	}

	//SD卡块大小，未挂载时为0
	private long getBlockSize2() {
		long blockSize=0;
		boolean result=isMounted();
		if(result){
			String path = getSdCardPath(); //于Environment.getExternalStorageDirectory()
			StatFs stat = new StatFs(path);
			// getBlockSize() returns int, widened to long here.
			blockSize = stat.getBlockSize();
		}
		return blockSize;

	}

	//SD卡总块数，未挂载时为0
	private long getBlockCount2() {
		long blockCount = 0;
		boolean result=isMounted();
		if(result){
			String path = getSdCardPath();//于Environment.getExternalStorageDirectory()
			StatFs stat = new StatFs(path);
			blockCount = stat.getBlockCount();
		}
		return blockCount;
	}

	//SD卡可用块数，未挂载时为0
	private long getAvailableBlocks2() {
		long avaliableBlocksCount=0;
		boolean result=isMounted();
		if( result ){
			String path = getSdCardPath();//于Environment.getExternalStorageDirectory()
			StatFs stat = new StatFs(path);
			avaliableBlocksCount = stat.getAvailableBlocks();
		}
		return avaliableBlocksCount;
	}

	//Get the total size of SD card，Unit M.
	public long getTotalSize(){
		// Multiplied as long before dividing: 1048576 blocks of 4096 bytes is 4294967296 bytes,
		// giving 4096 MB; the division truncates.
		return getBlockCount2()*getBlockSize2()/1024/1024;
	}


	//Get the size of available SD card，Unit M.
	public long getAvailableSize(){
		return getBlockSize2()*getAvailableBlocks2()/1024/1024;
	}

	//返回secondarySD卡的path
	public String getSecondaryStoragePath(){
		// Null when the environment variable is not defined.
		return System.getenv("SECONDARY_STORAGE");
	}
}
