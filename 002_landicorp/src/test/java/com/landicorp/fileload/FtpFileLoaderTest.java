/*
 * Tests the FTP classes against LoopbackFtpServer on a free local port with a temporary home
 * folder. Each test starts its own server and stops it through try-with-resources. Expected
 * contents are regenerated from randomBytes, so nothing has to be kept between writing and
 * checking.
 */
package com.landicorp.fileload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FtpFileLoaderTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * The same length and seed always give the same bytes, so a file can be checked against a
	 * fresh call.
	 */
	static byte[] randomBytes(int length, int seed) {
		byte[] bytes = new byte[length];
		new Random(seed).nextBytes(bytes);
		return bytes;
	}

	@Test
	public void uploadsAFolderAndDownloadsAFile() throws Exception {
		File local = temp.newFolder("local");
		new File(local, "deep").mkdir();
		Files.write(new File(local, "one.bin").toPath(), randomBytes(5000, 1));
		Files.write(new File(local, "deep/two.bin").toPath(), randomBytes(120000, 2));
		File home = temp.newFolder("home");
		try (LoopbackFtpServer server = new LoopbackFtpServer(0, "u", "p", home)) {
			FtpFileLoader loader = new FtpFileLoader(new FtpConfig("127.0.0.1", server.port, "u", "p"));
			// The nested deep/two.bin is expected directly in up/load, next to one.bin, so nested
			// files end up in the same remote folder.
			assertEquals(0, loader.uploadDirectory(local.getPath(), "/up/load", 5000));
			assertArrayEquals(randomBytes(5000, 1), Files.readAllBytes(new File(home, "up/load/one.bin").toPath()));
			assertArrayEquals(randomBytes(120000, 2), Files.readAllBytes(new File(home, "up/load/two.bin").toPath()));

			File copy = new File(temp.getRoot(), "copy/two.bin");
			// The local copy folder does not exist yet, so downloadFile must create it.
			assertEquals(0, loader.downloadFile(copy.getPath(), "/up/load/two.bin", 5000));
			assertArrayEquals(randomBytes(120000, 2), Files.readAllBytes(copy.toPath()));

			// A missing local folder gives 1 and a wrong password gives 4, both distinct from the
			// 0 of success.
			assertEquals(1, loader.uploadDirectory(new File(local, "none").getPath(), "/up", 5000));
			assertEquals(4, new FtpFileLoader("127.0.0.1", server.port, "u", "wrong").uploadDirectory(local.getPath(), "/up", 5000));
		}
	}

	@Test
	public void updateAppFetchesOnlyANewerVersion() throws Exception {
		File home = temp.newFolder("home");
		new File(home, "app").mkdir();
		Files.write(new File(home, "app/andcomlib_V1.1Build2.apk").toPath(), randomBytes(3000, 3));
		Context context = RuntimeEnvironment.getApplication();
		try (LoopbackFtpServer server = new LoopbackFtpServer(0, "u", "p", home)) {
			FtpFileLoader loader = new FtpFileLoader("127.0.0.1", server.port, "u", "p");
			// The server holds version 1.1; updateApp downloads it into getBaseDir and starts the
			// installer.
			assertEquals(0, loader.updateApp(context, true));
			assertArrayEquals(randomBytes(3000, 3),
					Files.readAllBytes(new File(FtpFileLoader.getBaseDir() + "andcomlib_V1.1Build2.apk").toPath()));
			// the installer gets the APK as content, as Android 7 and later require
			Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals("content", install.getData().getScheme());
			assertArrayEquals(randomBytes(3000, 3), context.getContentResolver().openInputStream(install.getData()).readAllBytes());

			// Once the file is renamed to the older 0.9, the same call returns 10 instead of 0.
			new File(home, "app/andcomlib_V1.1Build2.apk").renameTo(new File(home, "app/andcomlib_V0.9Build1.apk"));
			assertEquals(10, loader.updateApp(context, false));
		}
	}

	@Test
	public void uploaderStoresOneFile() throws Exception {
		File local = temp.newFolder("local");
		Files.write(new File(local, "f.txt").toPath(), "uploaded".getBytes());
		File home = temp.newFolder("home");
		try (LoopbackFtpServer server = new LoopbackFtpServer(0, "u", "p", home)) {
			// FtpUploader takes the port as a string and the local folder, with its trailing
			// slash, apart from the file name; it answers "1" here.
			assertEquals("1", new FtpUploader().transferFile("127.0.0.1", String.valueOf(server.port), "u", "p", "/in", local.getPath() + "/", "f.txt"));
			assertEquals("uploaded", new String(Files.readAllBytes(new File(home, "in/f.txt").toPath())));
		}
	}

	@Test
	public void printedCommandsHideThePassword() throws Exception {
		File home = temp.newFolder("home");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try (LoopbackFtpServer server = new LoopbackFtpServer(0, "u", "hidden", home)) {
			System.setOut(new PrintStream(printed, true));
			// System.out is swapped only around this call and restored in finally, even if it
			// fails. An empty home lists no files.
			assertEquals(0, new FtpFileLoader("127.0.0.1", server.port, "u", "hidden").listFiles("/", 5000).length);
		} finally {
			System.setOut(out);
		}
		// The PASS command itself must appear in the output, but its argument must not.
		assertTrue(printed.toString().contains("PASS"));
		assertFalse(printed.toString().contains("hidden"));
	}

	@Test
	public void aCommandAfterADownloadReadsItsOwnReply() throws Exception {
		File home = temp.newFolder("home");
		Files.write(new File(home, "one.bin").toPath(), randomBytes(3000, 6));
		try (LoopbackFtpServer server = new LoopbackFtpServer(0, "u", "p", home)) {
			FtpClientWrapper client = new FtpClientWrapper(false);
			assertEquals(0, client.connectAndLogin("127.0.0.1", server.port, "u", "p", 5000));
			assertEquals(0, client.downloadFile(new File(temp.getRoot(), "one.bin").getPath(), "/one.bin"));
			// The download's closing reply must be consumed, so that PWD gets its own answer "/".
			assertEquals("/", client.printWorkingDirectory());
			client.closeSession();
		}
	}

	@Test
	public void theNewestVersionIsFoundWithItsPartsComparedAsNumbers() throws Exception {
		File home = temp.newFolder("home");
		new File(home, "app").mkdir();
		// listed by name: 1.0 first, then 1.10, 1.9 and a name without a version
		for (String name : new String[] { "V1.0Build1", "V1.10Build1", "V1.9Build5", "x86" }) {
			Files.write(new File(home, "app/andcomlib_" + name + ".apk").toPath(), randomBytes(10, 9));
		}
		try (LoopbackFtpServer server = new LoopbackFtpServer(0, "u", "p", home)) {
			FtpClientWrapper client = new FtpClientWrapper(false);
			assertEquals(0, client.connectAndLogin("127.0.0.1", server.port, "u", "p", 5000));
			// With 1.9 as the current version, only V1.10Build1 is newer, so hasNewVersion is true
			// and updateApp returns 0.
			assertTrue(client.hasNewVersion("andcomlib", "1.9"));
			assertEquals(0, client.updateApp("andcomlib", "1.9"));
			client.closeSession();
		}
	}

	@Test
	public void uploadsToARelativePath() throws Exception {
		File local = temp.newFile("f.bin");
		Files.write(local.toPath(), randomBytes(2000, 10));
		File home = temp.newFolder("home");
		try (LoopbackFtpServer server = new LoopbackFtpServer(0, "u", "p", home)) {
			// A path without a leading slash is resolved from the login folder, home, and its
			// missing folders rel/dir are created.
			assertEquals(0, new FtpFileLoader("127.0.0.1", server.port, "u", "p").uploadFile(local.getPath(), "rel/dir/f.bin", 5000));
			assertArrayEquals(randomBytes(2000, 10), Files.readAllBytes(new File(home, "rel/dir/f.bin").toPath()));
		}
	}
}
