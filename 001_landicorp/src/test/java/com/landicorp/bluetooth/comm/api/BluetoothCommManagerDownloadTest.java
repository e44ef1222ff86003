package com.landicorp.bluetooth.comm.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.landicorp.stubs.DownloadHandler;
import com.landicorp.stubs.ReaderStandIn;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Firmware download over the BLUETOOTH channel from CommunicationManagerBase against the reader stand-in (stubs/).
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothCommManagerDownloadTest {

	private static final String READER = "00:11:22:33:44:55";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private Application app;
	private final DownloadHandler files = new DownloadHandler();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Registered before each test so that openDevice finds the reader; the DownloadHandler
		// records each file the reader receives.
		ReaderStandIn.put(READER, "M35-5678").handler(files);
	}

	@After
	public void tearDown() {
		CommunicationManagerBase.getInstance(DeviceCommunicationChannel.BLUETOOTH, app).closeDevice();
		ReaderStandIn.clear();
	}

	@Test
	public void downLoadSendsTheFileAfterAMissingOne() throws Exception {
		byte[] firmware = firmware("LANDI-CTRL", 5000);
		CommunicationManagerBase manager = CommunicationManagerBase.getInstance(DeviceCommunicationChannel.BLUETOOTH, app);
		assertEquals(0, manager.openDevice(READER));
		Reports missing = new Reports();
		// The missing file ends with code -4 through onDownloadError, and the next download on the
		// same open link must still complete.
		manager.downLoad(new File(dir.getRoot(), "none.bin").getPath(), missing);
		assertEquals("error -4", missing.end());

		Reports reports = new Reports();
		manager.downLoad(write(firmware), reports);
		assertEquals("complete", reports.end());
		assertEquals(1, files.files().size());
		assertArrayEquals(firmware, files.files().get(0));
		// each progress report comes on a thread of its own, so the last may follow the end
		for (long end = System.currentTimeMillis() + 5000; !reports.progress.contains("2/2") && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		// 5000 bytes give two reports, the last being 2/2.
		assertTrue(reports.progress.toString(), reports.progress.contains("2/2"));
	}

	@Test
	public void hardwareConfigDownloadErrorsEndTheDownload() throws Exception {
		CommunicationManagerBase manager = CommunicationManagerBase.getInstance(DeviceCommunicationChannel.BLUETOOTH, app);
		assertEquals(0, manager.openDevice(READER));
		Reports missing = new Reports();
		manager.downLoad(new File(dir.getRoot(), "none.bin").getPath(), missing, "H1S1");
		assertEquals("error -4", missing.end());
		Reports tooShort = new Reports();
		// An 8-byte file ends with -1; the 64-byte case in the next test also gives -1, so a
		// header needs more than 64 bytes, while the 128 zero bytes below get past that check and
		// fail with -18.
		manager.downLoad(write(new byte[8]), tooShort, "H1S1");
		assertEquals("error -1", tooShort.end());
		Reports noPart = new Reports(); // a package header that lists no parts
		manager.downLoad(write(new byte[128]), noPart, "H1S1");
		assertEquals("error -18", noPart.end());
		Reports next = new Reports();
		// Repeating the missing file after three failures shows that each error ended its
		// download: the answer is again -4.
		manager.downLoad(new File(dir.getRoot(), "none.bin").getPath(), next, "H1S1");
		assertEquals("error -4", next.end());
	}

	@Test
	public void hardwareConfigDownloadRejectsAPackageWhoseTableLiesPastItsEnd() throws Exception {
		CommunicationManagerBase manager = CommunicationManagerBase.getInstance(DeviceCommunicationChannel.BLUETOOTH, app);
		assertEquals(0, manager.openDevice(READER));
		Reports noHeader = new Reports();
		// 64 bytes are too short for a header, like the 8 bytes above.
		manager.downLoad(write(new byte[64]), noHeader, "H1S1");
		assertEquals("error -1", noHeader.end());
		byte[] pkg = new byte[200];
		pkg[18] = 4; // four parts listed, the table's last entry lies past the end
		Reports table = new Reports();
		manager.downLoad(write(pkg), table, "H1S1");
		assertEquals("error -18", table.end());
		// One listed part; with 0x10 in byte 129, the start read from byte 128 is 0x1000 = 4096,
		// which lies past the 200-byte file.
		pkg[18] = 1;
		pkg[129] = 0x10; // the part starts at 0x1000
		Reports address = new Reports();
		manager.downLoad(write(pkg), address, "H1S1");
		assertEquals("error -18", address.end());
		pkg[128] = (byte) 160; // the part, named H1S1, starts at 160 and is 0x1000 bytes long
		pkg[129] = 0;
		pkg[133] = 0x10;
		System.arraycopy("H1S1".getBytes("UTF-8"), 0, pkg, 165, 4);
		// Starting at 160, 0x1000 = 4096 bytes would end at 4256, far past the 200 bytes, so the
		// result is -18 again even with the name in place.
		Reports length = new Reports();
		manager.downLoad(write(pkg), length, "H1S1");
		assertEquals("error -18", length.end());
	}

	/** What a download reports: progress, then its end. */
	private static class Reports implements DownloadCallback {
		/**
		 * CopyOnWriteArrayList because progress arrives on other threads while the test polls
		 * contains on the list.
		 */
		final List<String> progress = new CopyOnWriteArrayList<>();
		final BlockingQueue<String> end = new LinkedBlockingQueue<>();

		public void onDownloadProgress(int pos, int total) {
			progress.add(pos + "/" + total);
		}

		public void onDownloadComplete() {
			end.add("complete");
		}

		public void onDownloadError(int errCode) {
			end.add("error " + errCode);
		}

		String end() throws InterruptedException {
			// Waits up to 20 s for the single end report; "nothing" replaces null so that a
			// missing end shows in the assertion message.
			String e = end.poll(20, TimeUnit.SECONDS);
			return e == null ? "nothing" : e;
		}
	}

	private static byte[] firmware(String tag, int size) throws Exception {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			// (byte)(i*31) keeps the content varied: byte 10 is 310 & 0xFF = 54.
			data[i] = (byte) (i * 31);
		}
		// tag.length() equals the UTF-8 byte count for these ASCII tags.
		System.arraycopy(tag.getBytes("UTF-8"), 0, data, 0, tag.length());
		return data;
	}

	private String write(byte[] data) throws Exception {
		// newFile gives a fresh name on each call, so repeated writes in one test do not overwrite
		// each other.
		File file = dir.newFile();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file.getPath();
	}
}
