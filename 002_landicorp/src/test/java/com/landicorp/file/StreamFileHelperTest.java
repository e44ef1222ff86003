/*
 * Tests StreamFileHelper on a temporary folder. Paths opened with openStreams take text and bytes
 * that must land in their files. The missing-folder cases return false.
 */
package com.landicorp.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StreamFileHelperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesThroughOpenStreamsAndDeletesTheFolder() throws Exception {
		StreamFileHelper helper = new StreamFileHelper();
		String dir = tmp.getRoot() + "/streams/a";
		assertTrue(helper.makeDirs(dir));
		String text = dir + "/log.txt";
		String data = dir + "/data.bin";

		assertTrue(helper.openStreams(text, false));
		// The file is read back as UTF-8 below, so the Chinese line checks the text encoding; both
		// writes must remain, in order.
		helper.writeText(text, "第一行\r\n", true);
		helper.writeText(text, "line 2\r\n", true);
		assertTrue(helper.openStreams(data, true));
		helper.writeBytes(data, new byte[] {1, 2, 3}, true);
		assertEquals("第一行\r\nline 2\r\n", new String(Files.readAllBytes(new File(text).toPath()), "utf-8"));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(data).toPath()));

		// a file whose folder is missing is not created nor opened, and a missing folder is not deleted
		assertFalse(helper.createFile(tmp.getRoot() + "/nofolder/x.txt"));
		assertFalse(helper.openStreams(tmp.getRoot() + "/nofolder/x.txt", false));
		assertFalse(helper.deleteDir(tmp.getRoot() + "/nofolder"));
		// deleteDir removes the folder together with its nested folder and files, so the text file
		// is gone afterwards.
		assertTrue(helper.deleteDir(tmp.getRoot() + "/streams"));
		assertFalse(helper.exists(text));
	}
}
