package com.landicorp.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.landicorp.bluetooth.comm.api.DownloadCallback;
import com.landicorp.stubs.DownloadHandler;
import com.landicorp.stubs.ReaderStandIn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDownloaderTest {

	private static final String ADDRESS = "00:11:22:33:44:55";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private final DownloadHandler reader = new DownloadHandler();
	private BluetoothSocket socket;
	private FileSender.HandOn handOn;

	@Before
	public void connect() throws Exception {
		ReaderStandIn.put(ADDRESS, "M35").handler(reader);
		socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		socket.connect();
		handOn = new FileSender.HandOn(socket);
	}

	@After
	public void close() throws Exception {
		handOn.interrupt();
		socket.close();
		ReaderStandIn.clear();
	}

	/** Records what a download reports. */
	private static class Reports implements DownloadCallback {
		/**
		 * Guarded by the Reports monitor: onDownloadProgress adds under it, and progress(count)
		 * reads and sorts under it.
		 */
		final List<String> progress = new ArrayList<String>();
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * volatile because onDownloadError runs on another thread while the test reads the field
		 * after done opens; 0 means no error was reported.
		 */
		volatile int error;

		@Override
		public synchronized void onDownloadProgress(int pos, int total) {
			progress.add(pos + "/" + total);
			notifyAll();
		}

		/** Each report comes on a thread of its own: waits for count of them, sorted. */
		synchronized String progress(int count) throws InterruptedException {
			// Gives up after five seconds and returns what arrived, so a missing report shows as a
			// shorter list in the assertion. Sorting is by string, which orders 1/3, 2/3, 3/3
			// correctly but would put 10/12 before 2/12.
			long end = System.currentTimeMillis() + 5000;
			while (progress.size() < count && System.currentTimeMillis() < end) {
				// wait releases the monitor, so onDownloadProgress can add and its notifyAll wakes
				// this loop.
				wait(100);
			}
			Collections.sort(progress);
			return progress.toString();
		}

		@Override
		public void onDownloadComplete() {
			done.countDown();
		}

		@Override
		public void onDownloadError(int errCode) {
			error = errCode;
			done.countDown();
		}
	}

	private File file(String name, String head, int size) throws Exception {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			// Adding size makes files of different sizes differ past their tags: 9000 and 300
			// leave 40 and 44 modulo 256, so each byte differs by 4.
			data[i] = (byte) (i * 7 + size);
		}
		// head.length() counts chars, which equals the byte count only for ASCII heads such as
		// these.
		System.arraycopy(head.getBytes("UTF-8"), 0, data, 0, head.length());
		File f = new File(dir.getRoot(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	private static byte[] bytes(File f) throws Exception {
		return java.nio.file.Files.readAllBytes(f.toPath());
	}

	private Reports download(String path) throws Exception {
		// A new downloader for each call, set on HandOn before downloadFile starts.
		BluetoothDownloader downloader = new BluetoothDownloader(socket, path);
		handOn.downloader = downloader;
		Reports reports = new Reports();
		int ret = downloader.downloadFile(path, reports);
		// endDownload runs before the return code is checked, so the downloader is ended even when
		// that assertion fails.
		assertTrue(reports.done.await(5, TimeUnit.SECONDS));
		downloader.endDownload();
		assertEquals(0, ret);
		return reports;
	}

	@Test
	public void twoFilesReachTheReaderWithProgress() throws Exception {
		File user = file("user.bin", "LANDI-USER", 9000);
		File font = file("font.bin", "FONT", 300);
		// HandOn keeps running through all three downloads; only its downloader field changes
		// between them.
		handOn.start();

		Reports first = download(user.getPath());
		Reports second = download(font.getPath());
		// the reader holds it already: no frame is sent again
		Reports again = download(user.getPath());

		assertEquals(0, first.error);
		// 9000 bytes give three progress reports and 300 bytes give one; in each, the total equals
		// the number of reports for that file.
		assertEquals("[1/3, 2/3, 3/3]", first.progress(3));
		assertEquals(0, second.error);
		assertEquals("[1/1]", second.progress(1));
		assertEquals(0, again.error);
		// progress(0) returns at once, so this checks that no report had arrived by then, while
		// the reader still lists the file a third time.
		assertEquals("[]", again.progress(0));
		assertEquals(3, reader.files().size());
		assertArrayEquals(bytes(user), reader.files().get(0));
		assertArrayEquals(bytes(font), reader.files().get(1));
		assertArrayEquals(bytes(user), reader.files().get(2));
	}

	@Test
	public void oneDownloaderDownloadsAgainAfterASuccess() throws Exception {
		File font = file("font.bin", "FONT", 300);
		handOn.start();
		BluetoothDownloader downloader = new BluetoothDownloader(socket, font.getPath());
		handOn.downloader = downloader;
		// One downloader instance runs two rounds, each with a fresh Reports, because a latch can
		// open only once.
		for (int round = 0; round < 2; round++) {
			Reports reports = new Reports();
			assertEquals(0, downloader.downloadFile(font.getPath(), reports));
			assertTrue(reports.done.await(5, TimeUnit.SECONDS));
			assertEquals(0, reports.error);
		}
		downloader.endDownload();
	}

	@Test
	public void missingFileIsReportedAsNotFound() throws Exception {
		// Neither this name nor the temporary path exists; downloadFile returns the error code and
		// also reports it through onDownloadError.
		BluetoothDownloader downloader = new BluetoothDownloader(socket, "none.bin");
		Reports reports = new Reports();
		assertEquals(BluetoothDownloader.ERR_FILE_NOT_FOUND, downloader.downloadFile(new File(dir.getRoot(), "none.bin").getPath(), reports));
		assertTrue(reports.done.await(5, TimeUnit.SECONDS));
		assertEquals(BluetoothDownloader.ERR_FILE_NOT_FOUND, reports.error);
		downloader.endDownload();
	}

	/**
	 * Parses a hand-built acknowledgement frame from a byte stream. The LRC byte is 'A' ^ 0x80 ^
	 * 0x01 = 0x41 ^ 0x80 ^ 0x01 = 0xC0, and the zero length bytes leave it unchanged.
	 */
	@Test
	public void aFrameNumberedFrom0x8000IsRead() throws Exception {
		// STX, type A, number 0x8001, length 0, LRC over type, number and length, ETX
		byte[] ack = {0x02, 'A', (byte) 0x80, 0x01, 0, 0, (byte) ('A' ^ 0x80 ^ 0x01), 0x03};
		assertEquals(0x8001, FrameUtil.receiveFrame(new ByteArrayInputStream(ack), 2000).getLength());
	}

	@Test
	public void fileSenderSendsEveryFileOfAFolder() throws Exception {
		File folder = dir.newFolder("tms");
		byte[] a = bytes(file("tms/a.par", "PARAM", 500));
		byte[] b = bytes(file("tms/b.usr", "USER", 5000));

		// HandOn is not started in this test, and the assertions follow at once, so the
		// constructor is expected to have sent the folder by the time it returns.
		FileSender sender = new FileSender(socket, folder.getPath());

		assertEquals(0, sender.failed);
		// One "tmsSend successful" for each of the two files, joined with no separator.
		assertEquals("tmsSend successfultmsSend successful", sender.resultMessage);
		List<byte[]> kept = reader.files();
		assertEquals(2, kept.size());
		// The folder listing has no fixed order, so the first kept file is matched by its length,
		// 500 or 5000.
		boolean aFirst = kept.get(0).length == a.length;
		assertArrayEquals(aFirst ? a : b, kept.get(0));
		assertArrayEquals(aFirst ? b : a, kept.get(1));
	}
}
