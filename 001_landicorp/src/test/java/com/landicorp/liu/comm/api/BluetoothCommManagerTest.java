package com.landicorp.liu.comm.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.landicorp.stubs.RawCodec;
import com.landicorp.stubs.ReaderStandIn;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothCommManagerTest {

	/** What the link layer reports: answers as they are, errors as "error <code>". */
	static class Calls implements CommunicationCallBack {
		/**
		 * Holds byte[] for answers and String for timeouts and errors.
		 */
		final BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();

		public void onSendOK() {
		}

		public void onProgress(byte[] data) {
		}

		public void onReceive(byte[] data) {
			got.add(data);
		}

		public void onTimeout() {
			got.add("timeout");
		}

		public void onError(int code, String message) {
			got.add("error " + code);
		}

		Object next() throws InterruptedException {
			return got.poll(10, TimeUnit.SECONDS);
		}
	}

	@After
	public void tearDown() {
		// the link layer closes a dropped link on a thread of its own: the close waits for that one (or closes
		// a link a failed test left open), so no close of this test runs into the next
		CommunicationManagerBase.getInstance(DeviceCommunicationChannel.BLUETOOTH_RAW, RuntimeEnvironment.getApplication())
				.closeDevice();
		ReaderStandIn.clear();
	}

	@Test
	public void rawChannelOpensExchangesCancelsClosesAndReportsADroppedLink() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ReaderStandIn reader = ReaderStandIn.put("00:11:22:33:44:55", "M35-0001").codec(RawCodec::new)
				.handler(request -> Arrays.copyOf(request, request.length + 1));
		ReaderStandIn pinReader = ReaderStandIn.put("00:11:22:33:44:66", "M35-0002").codec(RawCodec::new).pin("1234");
		CommunicationManagerBase raw = CommunicationManagerBase.getInstance(DeviceCommunicationChannel.BLUETOOTH_RAW,
				RuntimeEnvironment.getApplication());

		// Dashes instead of colons: the open returns -1 and makes no link.
		assertEquals(-1, raw.openDevice("00-11-22-33-44-55")); // not an address
		Calls calls = new Calls();
		assertEquals(0, raw.openDevice(reader.address(), calls));
		assertTrue(raw.isConnected());
		// No callback is given, so the answer goes to calls from the open.
		assertEquals(0, raw.exchangeData(Arrays.asList((byte) 0x1A, (byte) 0x02), 5000));
		assertArrayEquals(new byte[] { 0x1A, 0x02, 0 }, (byte[]) calls.next());
		Calls other = new Calls();
		// other replaces calls for this exchange and also receives the later cancel report.
		assertEquals(0, raw.exchangeData(Arrays.asList((byte) 0x1B, (byte) 0x05, (byte) 0x07), 5000, other));
		assertArrayEquals(new byte[] { 0x1B, 0x05, 0x07, 0 }, (byte[]) other.next());
		// On this channel, cancel returns -5 and reports error 13 to the last callback given,
		// where the framed channels give 0 and 12.
		assertEquals(-5, raw.cancelExchange());
		assertEquals("error 13", other.next());
		raw.closeDevice();
		assertFalse(raw.isConnected());
		// Cancel and close sent nothing, so two requests reached the reader.
		assertEquals(2, reader.requests().size());

		Calls pinCalls = new Calls();
		assertEquals(0, raw.openDeviceWithSetpin(pinReader.address(), "1234", pinCalls));
		assertEquals(BluetoothDevice.BOND_BONDED, pinReader.device().getBondState());
		assertEquals(0, raw.exchangeData(Arrays.asList((byte) 0x1C), 5000));
		assertArrayEquals(new byte[] { 0x1C }, (byte[]) pinCalls.next());
		pinReader.dropLink();
		// The drop reaches pinCalls as error 20.
		assertEquals("error 20", pinCalls.next());
	}
}
