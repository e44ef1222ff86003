/*
 * Runs every client type that BluetoothNativeBase.create builds against one ReaderStandIn reader,
 * which is plugged into the headset jack and also reachable by its Bluetooth address. The reader
 * answers each request with the text answer to followed by the request. It gives no answer to a
 * request whose first byte is 0, which produces the timeout result. The clients and the audio
 * manager are singletons, so tearDown clears them and the reader registry after each test and a
 * later test gets new instances.
 */
package com.landicorp.test.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.landicorp.robert.comm.api.AudioJackManager;
import com.landicorp.stubs.RawCodec;
import com.landicorp.stubs.ReaderAudioJack;
import com.landicorp.stubs.ReaderStandIn;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J28: each client type over the reader stand-in (types 1, 3, 5 on the headset jack, 2 and 4 on raw Bluetooth). */
@RunWith(RobolectricTestRunner.class)
public class BluetoothNativeBaseTest {

	/** The clients and the audio manager are process-wide singletons holding this test's context. */
	public static void forgetSingletons() throws Exception {
		// closeResource runs on the current manager before its field is cleared.
		AudioJackManager.getInstance(RuntimeEnvironment.getApplication()).closeResource();
		Class<?>[] singletons = { MpayAudio.class, BluetoothEmvComm.class, AudioNative.class, BluetoothNative.class,
				AudioRp150Comm.class, AudioJackManager.class };
		for (Class<?> c : singletons) {
			// AudioJackManager keeps its instance in mManagerInstance, while the other classes use
			// a field named instance.
			Field instance = c.getDeclaredField(c == AudioJackManager.class ? "mManagerInstance" : "instance");
			instance.setAccessible(true);
			// For a static field the target object is null.
			instance.set(null, null);
		}
	}

	@After
	public void tearDown() throws Exception {
		forgetSingletons();
		ReaderStandIn.clear();
	}

	@Test
	public void eachTypeExchangesTwoRequestsReportsATimeoutAndCloses() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The default adapter is switched on in the shadow before any client opens the device.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ReaderStandIn reader = ReaderStandIn.put("00:11:22:33:44:77", "M35-0007").codec(RawCodec::new)
				.handler(request -> request[0] == 0 ? null : ("answer to " + new String(request)).getBytes());
		ReaderAudioJack.plug(reader);

		// The types run in order from TYPE_1 to TYPE_5 on the same reader, and each is closed
		// before the next one opens.
		for (int type = BluetoothNativeBase.TYPE_1; type <= BluetoothNativeBase.TYPE_5; type++) {
			BluetoothNativeBase client = BluetoothNativeBase.create(context, type, BluetoothNativeBase.MODE_2);
			assertEquals("type " + type, 0, client.openDevice(reader.address()));
			for (String request : new String[] { "first", "second" }) {
				assertEquals("type " + type, 0, client.sendBytes(request.getBytes(), 5000));
				assertEquals("type " + type, 0, client.receive(5000));
				assertArrayEquals(("answer to " + request).getBytes(), client.getLastData());
			}
			assertEquals("type " + type, 0, client.sendBytes(new byte[] { 0 }, 1000));
			// A request starting with 0 gets no answer. sendBytes still returns 0, but receive
			// returns 2 once its 1000 ms wait is over.
			assertEquals("type " + type, 2, client.receive(1000));
			client.closeDevice();
		}
		// Five types times three requests each (two answered, one not) give 15 requests at the
		// reader. After the last closeDevice the reader is no longer connected.
		assertEquals(15, reader.requests().size());
		assertFalse(reader.connected());
	}
}
