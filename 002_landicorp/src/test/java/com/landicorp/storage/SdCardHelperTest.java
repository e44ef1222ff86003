/*
 * Robolectric tests of SdCardHelper; before each test, mountSdCard fakes mounted storage at
 * /mnt/sdcard with StatFs figures.
 */
package com.landicorp.storage;

import com.landicorp.file.FileUtil;

import android.os.Environment;

import junit.framework.TestCase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class SdCardHelperTest extends TestCase {
	SdCardHelper helper = new SdCardHelper();

	/**
	 * The StatFs key has a trailing slash because getSdCardPath's result, used to build StatFs,
	 * has one.
	 */
	@Before
	public void mountSdCard() {
		// The device's storage, as Robolectric shows it.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/mnt/sdcard"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a 4 GB card (4 KB blocks), half of it free
		ShadowStatFs.registerStats("/mnt/sdcard/", 1048576, 524288, 524288);
	}
	
	@Test
	public void testSdCardMounted() throws Exception{
		assertEquals(true, helper.isMounted() );
	}
	
	@Test
	public void testWriteAndDeleteFile() throws Exception{
		final String fileName = "111222.txt";
		FileUtil fu = new FileUtil();
		String path= helper.getSdCardPath();
		// getSdCardPath ends with a separator, so this is /mnt/sdcard/111222.txt, the path checked
		// below.
		String name1=path+fileName;
		boolean result = fu.createFile(name1);
		if(result){
			boolean result2=fu.exists("/mnt/sdcard/"+fileName);
			// Deleting before the assertion removes the file whether or not the check passes.
			fu.deleteFile(name1);
			assertEquals(true, result2 );
		}else{
			assertTrue("mk test file error",false);
		}
	}
	
	@Test
	public void testAvailableSizeNonZero() throws Exception{
		// 524288 available 4 KB blocks give 2048 MB.
		assertEquals(true, helper.getAvailableSize()!=0);
	}
	
	@Test
	public void testTotalSizeNonZero() throws Exception{
		assertEquals(true, helper.getTotalSize()!=0);
	}
}
