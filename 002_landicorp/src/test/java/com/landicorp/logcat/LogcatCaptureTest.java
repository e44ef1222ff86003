/*
 * Tests log capture, log streaming and result logging on a temporary folder and on the paths
 * PathResolver gives. setUp routes Robolectric's log output to a file the logcat command prints.
 * LogcatCapture and LogcatStreamer then copy those lines into files named after
 * DateTimes.currentDate. The tests poll those files with waitFor and read, because lines arrive
 * after a delay.
 */
package com.landicorp.logcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Log;

import com.landicorp.system.DateTimes;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;

/**
 * The app log goes to $ANDROID_LOG, which the stand-in logcat command (stubs/device/bin) prints.
 */
@RunWith(RobolectricTestRunner.class)
public class LogcatCaptureTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Opened in append mode with autoflush, so each Log call reaches the file as soon as it is
		// made.
		ShadowLog.stream = new PrintStream(new FileOutputStream(System.getenv("ANDROID_LOG"), true), true);
	}

	@After
	public void tearDown() {
		// Closed and cleared so that the next test does not log into a closed stream.
		ShadowLog.stream.close();
		ShadowLog.stream = null;
	}

	@Test
	public void capturesFollowTheAppLogIntoDatedFiles() throws Exception {
		LogcatCapture capture = new LogcatCapture();
		capture.setDirectory(tmp.getRoot() + "/capture");
		capture.start2();
		File captured = new File(tmp.getRoot() + "/capture/" + DateTimes.currentDate() + "_logcat.txt");
		Log.i("CaptureTest", "first line");
		assertTrue(waitFor(captured, "I/CaptureTest("));
		// a removed file is noticed and logcat is started again
		assertTrue(captured.delete());
		Log.w("CaptureTest", "second line");
		assertTrue(waitFor(captured, "W/CaptureTest("));
		// The captured line starts with an MM-dd HH:mm:ss.SSS time stamp.
		assertTrue(read(captured).matches("(?s)\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} .*second line.*"));
		capture.stop();

		LogcatStreamer streamer = new LogcatStreamer();
		streamer.setDirectory(tmp.getRoot() + "/stream");
		// With the radio buffer chosen, a main-log line must not appear; read gives "" whether the
		// file is empty or was never created.
		streamer.setBuffer(LogcatStreamer.BUFFER_RADIO);
		streamer.start4();
		File streamed = new File(tmp.getRoot() + "/stream/" + DateTimes.currentDate() + "_radio_logcat.txt");
		Log.i("StreamTest", "only in main");
		Thread.sleep(500);
		assertEquals("", read(streamed));
		streamer.stop();

		streamer = new LogcatStreamer();
		streamer.setDirectory(tmp.getRoot() + "/stream");
		streamer.start4();
		// The default buffer writes to _logcat.txt and marks each line with a bracketed
		// HH:mm:ss.SSS time.
		streamed = new File(tmp.getRoot() + "/stream/" + DateTimes.currentDate() + "_logcat.txt");
		Log.e("StreamTest", "streamed line");
		assertTrue(waitFor(streamed, "E/StreamTest("));
		assertTrue(read(streamed).matches("(?s).*\\[\\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\] E/StreamTest\\(.*streamed line.*"));
		streamer.stop();
		// the streamer sees its stop on the next line
		Log.i("StreamTest", "last");
	}

	@Test
	public void testAndCaseResultsGoToTheResultDirectory() throws Exception {
		assertTrue(TestLogger.log("ResultTest", "step one"));
		File log = new File(PathResolver.getLogPath(), DateTimes.currentDate() + "_log.txt");
		// TestLogger writes a line ending in "]tag:message" and CRLF into a dated _log.txt under
		// getLogPath.
		assertTrue(read(log).contains("]ResultTest:step one\r\n"));

		LinkedHashMap<String, LinkedHashMap<String, String>> results = new LinkedHashMap<>();
		LinkedHashMap<String, String> group = new LinkedHashMap<>();
		group.put("sent", "5/5");
		results.put("Result", group);
		assertTrue(CaseResultLogger.writeResults("demo", results, false));
		// Writing with false and then true leaves two lines, so true appends; a later false leaves
		// one line, so false rewrites the file. Each entry reads $group$key:value ^!^ followed by
		// CRLF.
		assertTrue(CaseResultLogger.writeResults("demo", results, true));
		File file = new File(PathResolver.getResultDirectory(), "case_demo_result_log.txt");
		assertEquals("$Result$sent:5/5 ^!^ \r\n$Result$sent:5/5 ^!^ \r\n", read(file));
		assertTrue(CaseResultLogger.writeResults("demo", results, false));
		assertEquals("$Result$sent:5/5 ^!^ \r\n", read(file));
		assertFalse(CaseResultLogger.writeResults("demo", null, false));
	}

	private static boolean waitFor(File file, String text) throws Exception {
		// Polls up to 100 times at 100 ms intervals, about ten seconds, before giving up.
		for (int i = 0; i < 100; i++) {
			if (read(file).contains(text)) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	private static String read(File file) throws Exception {
		// A missing file reads as "", so polling can start before the file exists.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
	}
}
