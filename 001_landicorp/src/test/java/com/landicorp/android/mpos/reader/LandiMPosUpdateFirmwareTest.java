package com.landicorp.android.mpos.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.landicorp.bluetooth.comm.api.DownloadCallback;
import com.landicorp.mpos.reader.BasicReaderListeners.DestroyDeviceListener;
import com.landicorp.mpos.reader.BasicReaderListeners.OpenDeviceListener;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.stubs.DownloadHandler;
import com.landicorp.stubs.ReaderStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LandiMPos.updateFirmware (J35 through the façade) over the BLUETOOTH channel against the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LandiMPosUpdateFirmwareTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private LandiMPos mpos;

	@After
	public void tearDown() throws Exception {
		final CountDownLatch destroyed = new CountDownLatch(1);
		mpos.destroyDevice(new DestroyDeviceListener() {
			public void destroySucc() {
				destroyed.countDown();
			}
		});
		await(destroyed);
		ReaderStandIn.clear();
	}

	@Test
	public void updateFirmwareSendsTheFile() throws Exception {
		// Turns on the shadow of the default adapter before the channel that uses it is opened.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		DownloadHandler files = new DownloadHandler();
		ReaderStandIn.put("00:11:22:33:44:55", "M35-0001").handler(files);
		byte[] firmware = new byte[9000];
		for (int i = 0; i < firmware.length; i++) {
			// Bytes follow i*7 cut to a byte, so the content varies: byte 40 holds 280 & 0xFF =
			// 24, and a shifted or dropped chunk fails the array comparison.
			firmware[i] = (byte) (i * 7);
		}
		// Overwrites the first ten bytes with the tag; ten is its byte count in UTF-8, since the
		// tag is plain ASCII.
		System.arraycopy("LANDI-USER".getBytes("UTF-8"), 0, firmware, 0, 10);
		File file = new File(dir.getRoot(), "user.bin");
		FileOutputStream out = new FileOutputStream(file);
		out.write(firmware);
		out.close();

		mpos = LandiMPos.getInstance(RuntimeEnvironment.getApplication());
		DeviceInfo device = new DeviceInfo();
		device.setName("M35-0001");
		device.setIdentifier("00:11:22:33:44:55");
		device.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
		final CountDownLatch opened = new CountDownLatch(1);
		mpos.openDevice(device, new OpenDeviceListener() {
			public void openSucc() {
				opened.countDown();
			}

			public void openFail() {
			}
		});
		// openFail does nothing, so a failed open leaves the latch closed and await fails after
		// ten seconds.
		await(opened);

		final StringBuffer reports = new StringBuffer();
		final CountDownLatch done = new CountDownLatch(1);
		// Progress is recorded as pos/total, and an error appends its code, so the reports string
		// shows what happened when an assertion fails.
		mpos.updateFirmware(file.getPath(), new DownloadCallback() {
			public synchronized void onDownloadProgress(int pos, int total) {
				reports.append(pos).append('/').append(total).append(' ');
			}

			public void onDownloadComplete() {
				done.countDown();
			}

			public void onDownloadError(int errCode) {
				reports.append("error ").append(errCode);
				done.countDown();
			}
		});
		// Waited on without idling the main looper, so the test expects the end of the download to
		// be reported on another thread.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// The reports string is the failure message, so an error code shows here when no file
		// arrived.
		assertEquals(reports.toString(), 1, files.files().size());
		assertArrayEquals(firmware, files.files().get(0));
		// each progress report comes on a thread of its own, so the last may follow the end
		for (long end = System.currentTimeMillis() + 5000; !reports.toString().contains("3/3") && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		assertTrue(reports.toString(), reports.toString().contains("3/3"));
	}

	/** Runs the main looper, where the façade reports, until the latch opens. */
	private static void await(CountDownLatch latch) throws InterruptedException {
		// Polls every 20 ms for at most ten seconds; the final assertion turns a timeout into a
		// failure instead of a silent return.
		long end = System.currentTimeMillis() + 10000;
		while (latch.getCount() > 0 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(0, latch.getCount());
	}
}
