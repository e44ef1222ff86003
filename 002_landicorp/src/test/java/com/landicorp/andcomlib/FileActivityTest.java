/*
 * Drives the file-writing stress screen. A missing or non-numeric count must only raise a toast. A
 * valid count writes numbered blocks to debug.txt. Writing must stop after the third failed write.
 * Failures are forced by replacing the file with a folder, and they are counted from log lines
 * under the screen's log tag.
 */
package com.landicorp.andcomlib;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.landicorp.file.FileUtil;
import com.landicorp.test.MenuScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileActivityTest {

	@Test
	public void writesUntilTheStorageFailsThreeTimes() throws Exception {
		File debug = new File("/mnt/sdcard/fileTest/debug.txt");
		// Starts from an empty folder so the first block in debug.txt comes from run 1.
		new FileUtil().deleteDir("/mnt/sdcard/fileTest");
		FileActivity screen = MenuScreens.open(7, FileActivity.class);
		EditText count = screen.findViewById(R.id.file_max_count);
		// no count given: nothing is written
		screen.findViewById(R.id.file_start_btn).performClick();
		assertEquals("请输入正确的执行次数", ShadowToast.getTextOfLatestToast());
		// a count that is no number: the same prompt
		ShadowToast.reset();
		count.setText("abc");
		screen.findViewById(R.id.file_start_btn).performClick();
		assertEquals("请输入正确的执行次数", ShadowToast.getTextOfLatestToast());

		count.setText("5");
		screen.findViewById(R.id.file_start_btn).performClick();
		MenuScreens.waitUntil(() -> debug.length() > 1000);
		// The first 34 characters are exactly the header of run 1.
		assertEquals("#########excuseTime:1#############", new String(Files.readAllBytes(debug.toPath()), "UTF-8").substring(0, 34));
		// the file turns into a folder: writes fail, and the third failure ends the test
		while (!debug.isDirectory()) {
			debug.delete();
			debug.mkdir();
		}
		MenuScreens.waitUntil(() -> failedWrites() == 3);
		// The pause gives any extra write time to show up, so the assertion proves writing stopped
		// at three failures rather than just reaching three.
		Thread.sleep(200);
		assertEquals(3, failedWrites());
		new FileUtil().deleteDir("/mnt/sdcard/fileTest");
	}

	/**
	 * Counts log entries that start with writeTest and end with :false, one per failed write.
	 */
	private static long failedWrites() {
		return ShadowLog.getLogsForTag("landi_tag_andcomlib_FileCfg").stream()
				.filter(item -> item.msg.startsWith("writeTest ") && item.msg.endsWith(":false")).count();
	}
}
