package com.landicorp.storage;

import com.landicorp.file.FileUtil;

import junit.framework.TestCase;

/**
 * These tests need a device whose external storage is mounted. Otherwise the path is null and both
 * sizes are 0.
 */
public class SdCardHelperTest extends TestCase {
	SdCardHelper helper = new SdCardHelper();
	
	public void testSdCardMounted() throws Exception{
		assertEquals(true, helper.isMounted() );
	}
	
	public void testWriteAndDeleteFile() throws Exception{
		final String fileName = "111222.txt";
		FileUtil fu = new FileUtil();
		String path= helper.getSdCardPath();
		String name1=path+fileName;
		boolean result = fu.createFile(name1);
		if(result){
			// Checks through a fixed path, so it passes only where the storage directory resolves
			// to /mnt/sdcard/.
			boolean result2=fu.exists("/mnt/sdcard/"+fileName);
			fu.deleteFile(name1);
			assertEquals(true, result2 );
		}else{
			assertTrue("mk test file error",false);
		}
	}
	
	public void testAvailableSizeNonZero() throws Exception{
		assertEquals(true, helper.getAvailableSize()!=0);
	}
	
	public void testTotalSizeNonZero() throws Exception{
		assertEquals(true, helper.getTotalSize()!=0);
	}
}
