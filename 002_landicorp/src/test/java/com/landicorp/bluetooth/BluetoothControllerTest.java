/*
 * Checks that verifyLoopback succeeds only when a peer returns exactly the bytes sent. It uses
 * peers registered with ReaderStandIn.put, which are cleared after each test.
 */
package com.landicorp.bluetooth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landicorp.stubs.RawCodec;
import com.landicorp.stubs.ReaderStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothControllerTest {

	@After
	public void tearDown() {
		ReaderStandIn.clear();
	}

	@Test
	public void loopbackHoldsOnlyWhenTheSameBytesComeBack() {
		BluetoothController controller = new BluetoothController(RuntimeEnvironment.getApplication());
		ReaderStandIn.put("00:11:22:33:44:55", "EchoPeer").codec(RawCodec::new);
		assertTrue(controller.verifyLoopback("00:11:22:33:44:55", "ping".getBytes()));
		// This peer answers "ping" with four zero bytes: the length matches but the content does
		// not, so the check must compare bytes and not only lengths.
		ReaderStandIn.put("00:11:22:33:44:66", "ZeroPeer").codec(RawCodec::new).handler(request -> new byte[request.length]);
		assertFalse(controller.verifyLoopback("00:11:22:33:44:66", "ping".getBytes()));
	}
}
