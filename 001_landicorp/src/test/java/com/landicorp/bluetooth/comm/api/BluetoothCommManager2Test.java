package com.landicorp.bluetooth.comm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.CommunicationManagerBase.CommunicationMode;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.landicorp.stubs.NoAckFrameCodec;
import com.landicorp.stubs.ReaderStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothCommManager2Test {

	/** What the channel reported, one line per callback. */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

	/**
	 * onSendOK adds nothing, so the queue holds only answers, progress, errors and timeouts.
	 */
	private final CommunicationCallBack callback = new CommunicationCallBack() {
		public void onSendOK() {
		}

		public void onReceive(byte[] data) {
			// new String uses the platform charset; the requests here are plain ASCII.
			events.add("receive " + new String(data));
		}

		public void onProgress(byte[] data) {
			events.add("progress " + new String(data));
		}

		public void onError(int code, String msg) {
			events.add("error " + code);
		}

		public void onTimeout() {
			events.add("timeout");
		}
	};

	@After
	public void tearDown() {
		ReaderStandIn.clear();
	}

	@Test
	public void opensExchangesCancelsClosesAndReportsADroppedLink() throws Exception {
		ReaderStandIn reader = ReaderStandIn.put("00:11:22:33:44:55", "M35-0001").codec(NoAckFrameCodec::new)
				.handler(request -> ("re:" + new String(request)).getBytes());
		ReaderStandIn pinReader = ReaderStandIn.put("00:11:22:33:44:66", "M35-0002").codec(NoAckFrameCodec::new)
				.pin("1234");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		CommunicationManagerBase channel = CommunicationManagerBase.getInstance(
				DeviceCommunicationChannel.BLUETOOTH_WITH_PROTOCOL_NO_ACK, RuntimeEnvironment.getApplication());

		// a harmless mistake: an exchange before any open is refused
		assertEquals(-2, channel.exchangeData(bytes("early"), 1000));

		assertEquals(0, channel.openDevice(reader.address(), callback, CommunicationMode.MODE_MASTERSLAVE));
		assertTrue(channel.isConnected());
		assertEquals(0, channel.exchangeData(bytes("first"), 3000, callback));
		assertEquals("receive re:first", next());
		// without a callback the answer goes to the one given before
		assertEquals(0, channel.exchangeData(bytes("second"), 3000));
		assertEquals("receive re:second", next());
		// Cancel returns 0 after the answer has already come and still reports error 12 to the
		// callback.
		assertEquals(0, channel.cancelExchange());
		assertEquals("error 12", next());
		// Two requests reached the reader: the early one was refused before it was sent, and the
		// cancel sent nothing.
		assertEquals(2, reader.requests().size());
		channel.closeDevice();
		assertFalse(channel.isConnected());

		assertEquals(0, channel.openDeviceWithSetpin(pinReader.address(), "1234", callback,
				CommunicationMode.MODE_MASTERSLAVE));
		assertEquals(0, channel.exchangeData(bytes("third"), 3000, callback));
		assertEquals("receive third", next());
		pinReader.dropLink();
		assertEquals("error 20", next());
		// the channel closes its resources after it has reported the drop
		for (int i = 0; i < 100 && channel.isConnected(); i++) {
			Thread.sleep(50);
		}
		assertFalse(channel.isConnected());
		assertEquals(-2, channel.exchangeData(bytes("late"), 1000));
	}

	private String next() throws InterruptedException {
		return events.poll(10, TimeUnit.SECONDS);
	}

	/**
	 * Uses the platform charset, as the String built from each answer does.
	 */
	private static List<Byte> bytes(String text) {
		List<Byte> list = new ArrayList<>();
		for (byte b : text.getBytes()) {
			list.add(b);
		}
		return list;
	}
}
