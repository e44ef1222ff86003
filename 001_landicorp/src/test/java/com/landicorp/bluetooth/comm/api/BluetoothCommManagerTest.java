package com.landicorp.bluetooth.comm.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.stubs.AckFrameCodec;
import com.landicorp.stubs.ReaderStandIn;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The BLUETOOTH channel from CommunicationManagerBase against the reader stand-in (stubs/).
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothCommManagerTest {

	private static final String READER = "00:11:22:33:44:55";

	private Application app;
	private ReaderStandIn reader;
	private final Events events = new Events();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// With no handler set, this reader answers each request with the request itself, as the
		// exchange tests expect.
		reader = ReaderStandIn.put(READER, "M35-5678");
	}

	@After
	public void tearDown() {
		CommunicationManagerBase manager = CommunicationManagerBase.getInstance(DeviceCommunicationChannel.BLUETOOTH, app);
		manager.closeDevice();
		ReaderStandIn.clear();
	}

	@Test
	public void searchReportsEachReaderOnceAndCompletionOnce() throws Exception {
		ReaderStandIn.put("00:11:22:33:44:66", "M35-0001");
		List<String> found = new ArrayList<>();
		// An array, so that the anonymous listener can change the count.
		int[] complete = new int[1];
		CommunicationManagerBase.DeviceSearchListener listener = new CommunicationManagerBase.DeviceSearchListener() {
			public void discoverOneDevice(DeviceInfo info) {
				found.add(info.getName() + "/" + info.getIdentifier());
			}

			public void discoverComplete() {
				complete[0]++;
			}
		};
		// Returns 0 and reports found readers through the listener; the search lasts 2000 ms
		// unless it is stopped.
		assertEquals(0, CommunicationManagerBase.searchDevices(listener, false, true, 2000, app));
		BluetoothAdapter.getDefaultAdapter().startDiscovery(); // the same readers found again
		idle();
		// Two entries after two discoveries of two readers: each reader is reported once.
		assertEquals(found.toString(), 2, found.size());
		assertTrue(found.contains("M35-5678/" + READER));
		assertTrue(found.contains("M35-0001/00:11:22:33:44:66"));
		// No completion is reported while the search runs.
		assertEquals(0, complete[0]);

		CommunicationManagerBase.stopSearchDevices();
		idle();
		assertEquals(1, complete[0]);
		Thread.sleep(2500); // the search period ends too: its timeout reports nothing more
		idle();
		assertEquals(1, complete[0]);

		// A null listener is refused with -4.
		assertEquals(-4, CommunicationManagerBase.searchDevices(null, false, true, 2000, app));
	}

	@Test
	public void openExchangeClose() throws Exception {
		CommunicationManagerBase manager = CommunicationManagerBase.getInstance(DeviceCommunicationChannel.BLUETOOTH, app);
		// events becomes the callback for later exchanges that pass none.
		assertEquals(0, manager.openDevice(READER, events));
		assertTrue(manager.isConnected());

		assertEquals(0, manager.exchangeData(bytes(0x1A, 0x01), 5000));
		events.exchanged("receive 1A01");

		assertEquals(0, manager.exchangeData(bytes(0x1C, 0x02, 0x03), 5000, events));
		events.exchanged("receive 1C0203");
		// Index 1 is the second request; the reader records requests in arrival order.
		assertArrayEquals(new byte[] {0x1C, 0x02, 0x03}, reader.requests().get(1));

		manager.closeDevice();
		assertFalse(manager.isConnected());
		// Returns -2 after close, as it does before any open.
		assertEquals(-2, manager.exchangeData(bytes(0x1A, 0x01), 5000));
	}

	@Test
	public void openVariantsWithAndWithoutPin() throws Exception {
		CommunicationManagerBase manager = CommunicationManagerBase.getInstance(DeviceCommunicationChannel.BLUETOOTH, app);
		// An open with no callback, so this exchange passes events itself.
		assertEquals(0, manager.openDevice(READER));
		assertEquals(0, manager.exchangeData(bytes(0x1A, 0x04), 5000, events));
		events.exchanged("receive 1A04");
		manager.closeDevice();

		// A MODE_DUPLEX open with events, so the exchange without a callback still reports to
		// events.
		assertEquals(0, manager.openDevice(READER, events, CommunicationManagerBase.CommunicationMode.MODE_DUPLEX));
		assertEquals(0, manager.exchangeData(bytes(0x1A, 0x05), 5000));
		events.exchanged("receive 1A05");
		manager.closeDevice();

		ReaderStandIn locked = ReaderStandIn.put("00:11:22:33:44:77", "M35-4321").pin("4321");
		// A wrong PIN fails with a non-zero code and leaves no link.
		assertTrue(manager.openDeviceWithSetpin(locked.address(), "0000", events) != 0);
		assertFalse(manager.isConnected());
		assertEquals(0, manager.openDeviceWithSetpin(locked.address(), "4321", events));
		// The right PIN bonds the device.
		assertEquals(BluetoothDevice.BOND_BONDED, locked.device().getBondState());
		assertEquals(0, manager.exchangeData(bytes(0x1A, 0x06), 5000));
		events.exchanged("receive 1A06");
		manager.closeDevice();

		assertEquals(0, manager.openDeviceWithSetpin(locked.address(), "4321", events,
				CommunicationManagerBase.CommunicationMode.MODE_MASTERSLAVE));
		assertEquals(0, manager.exchangeData(bytes(0x1A, 0x07), 5000));
		events.exchanged("receive 1A07");
		manager.closeDevice();

		// A plain open after those leaves the next reader's PIN to the user, not to "4321"
		ReaderStandIn other = ReaderStandIn.put("00:11:22:33:44:88", "M35-8765").pin("8765");
		// Clears earlier logs so that only this open's message is found.
		ShadowLog.clear();
		BlockingQueue<Integer> opened = new LinkedBlockingQueue<>();
		// Opened on another thread because the open waits for the PIN, which the test sets only
		// after reading the log.
		new Thread(() -> opened.add(manager.openDevice(other.address(), events))).start();
		String answer = null;
		// Reads the BluetoothCommManager log every 20 ms for up to 30 s; the last message ending
		// in "setpin" is kept.
		for (long end = System.currentTimeMillis() + 30000; answer == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BluetoothCommManager")) {
				answer = item.msg.endsWith("setpin") ? item.msg : answer;
			}
		}
		assertEquals("defaultNeedSetpin=false--not setpin", answer);
		// Setting the PIN on the device, as a user would, lets the waiting open finish with 0.
		other.device().setPin("8765".getBytes());
		assertEquals(Integer.valueOf(0), opened.poll(30, TimeUnit.SECONDS));
	}

	@Test
	public void cancelExchangeWhileTheReaderWorks() throws Exception {
		reader.handler(request -> null); // the reader takes the request and gives no answer yet
		CommunicationManagerBase manager = CommunicationManagerBase.getInstance(DeviceCommunicationChannel.BLUETOOTH, app);
		assertEquals(0, manager.openDevice(READER, events));
		assertEquals(0, manager.exchangeData(bytes(0x1A, 0x01), 5000));
		// sendOK comes alone here because no answer follows it.
		assertEquals("sendOK", events.next());
		assertEquals(0, manager.cancelExchange());
		// The cancel reports error 12 to events while the request still waits for an answer.
		assertEquals("error 12", events.next());
	}

	@Test
	public void droppedLinkIsReportedAsError() throws Exception {
		CommunicationManagerBase manager = CommunicationManagerBase.getInstance(DeviceCommunicationChannel.BLUETOOTH, app);
		assertEquals(0, manager.openDevice(READER, events));
		reader.dropLink();
		// The drop reaches events as error 20.
		assertEquals("error 20", events.next());
	}

	@Test
	public void shutdownCloseEndsWhenTheReaderNeverConfirms() throws Exception {
		// Wraps an AckFrameCodec and passes on every frame except those whose byte 1, the type
		// after STX, is 'S'.
		reader.codec(() -> {
			AckFrameCodec link = new AckFrameCodec();
			return (data, n, r, out) -> {
				if (data[1] != 'S') { // the shutdown frame gets no answer
					link.received(data, n, r, out);
				}
			};
		});
		// The cast is needed to call closeDeviceWithShutdown.
		BluetoothCommManager manager = (BluetoothCommManager) CommunicationManagerBase.getInstance(DeviceCommunicationChannel.BLUETOOTH, app);
		assertEquals(0, manager.openDevice(READER, events));
		Thread close = new Thread(() -> manager.closeDeviceWithShutdown(true));
		close.start();
		close.join(30000); // three unanswered shutdown frames, 1 s each
		// Read before dropLink, so a close that ended only because of the drop still counts as
		// hung.
		boolean hung = close.isAlive();
		reader.dropLink(); // frees a close still waiting
		// The join without a limit follows the drop, which frees a close still waiting.
		close.join();
		assertFalse(hung);
		assertFalse(manager.isConnected());
	}

	@Test
	public void unknownAddressDoesNotOpen() throws Exception {
		CommunicationManagerBase manager = CommunicationManagerBase.getInstance(DeviceCommunicationChannel.BLUETOOTH, app);
		// An unregistered address and a malformed one both return a negative code.
		assertTrue(manager.openDevice("00:11:22:33:44:99", events) < 0);
		assertTrue(manager.openDevice("not an address", events) < 0);
		assertFalse(manager.isConnected());
	}

	@Test
	public void printerWritesDataAndNewline() throws Exception {
		CommunicationManagerBase manager = CommunicationManagerBase.getInstance(DeviceCommunicationChannel.BLUETOOTH, app);
		assertEquals(0, manager.printer(READER, "TOTAL 12.50".getBytes()));
		// received() gives the raw bytes the reader got: the data with one newline after it.
		assertEquals("TOTAL 12.50\n", new String(reader.received()));
		// A malformed address returns -1.
		assertEquals(-1, manager.printer("not an address", "x".getBytes()));
	}

	@Test
	public void aFrameNumberedFrom0x8000IsRead() throws Exception {
		// STX, type A, number 0x8001, length 0, LRC over type, number and length, ETX
		byte[] ack = {0x02, 'A', (byte) 0x80, 0x01, 0, 0, (byte) ('A' ^ 0x80 ^ 0x01), 0x03};
		// 0x80 and 0x01 read as an unsigned big-endian number give 0x8001 = 32769; read as a
		// signed short they would give -32767.
		assertEquals(0x8001, FrameUtil.receiveFrame(new ByteArrayInputStream(ack), 2000).getSequence());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Values above 0x7F wrap to negative bytes; for example, 0x80 becomes -128.
	 */
	private static List<Byte> bytes(int... values) {
		List<Byte> list = new ArrayList<>();
		for (int v : values) {
			list.add((byte) v);
		}
		return list;
	}

	/** What the manager reports, in order. */
	static class Events implements CommunicationCallBack {
		final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

		String next() throws InterruptedException {
			// Waits up to 10 s; "nothing" instead of null keeps assertion messages readable.
			String e = queue.poll(10, TimeUnit.SECONDS);
			return e == null ? "nothing" : e;
		}

		/** sendOK and the answer, which the manager reports from two threads in either order. */
		void exchanged(String receive) throws InterruptedException {
			// Compared as sets, so order does not matter; the two next() calls take exactly two
			// events from the queue.
			assertEquals(new HashSet<>(Arrays.asList("sendOK", receive)), new HashSet<>(Arrays.asList(next(), next())));
		}

		public void onSendOK() {
			queue.add("sendOK");
		}

		public void onReceive(byte[] data) {
			StringBuilder hex = new StringBuilder("receive ");
			for (byte b : data) {
				// Two uppercase hex digits per byte, so {0x1A, 0x01} becomes "receive 1A01".
				hex.append(String.format("%02X", b));
			}
			queue.add(hex.toString());
		}

		public void onProgress(byte[] data) {
			// The progress data is dropped; only the event is recorded.
			queue.add("progress");
		}

		public void onError(int code, String msg) {
			queue.add("error " + code);
		}

		public void onTimeout() {
			queue.add("timeout");
		}
	}
}
