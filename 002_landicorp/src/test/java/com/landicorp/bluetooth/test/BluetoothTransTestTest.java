/*
 * Walks BluetoothTransTest through its list rows against an echoing peer. Row 0 connects; after
 * row 2 a 512-byte echo waits unread, and row 3 drains it. Row 4 brings 100 more receive lines,
 * row 5 bonds and row 1 disconnects. Progress is judged from the log view, from the bytes waiting
 * on the connected socket and from the peer's own record.
 */
package com.landicorp.bluetooth.test;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothDevice;
import android.widget.ListView;
import android.widget.TextView;

import com.landicorp.andcomlib.R;
import com.landicorp.stubs.RawCodec;
import com.landicorp.stubs.ReaderStandIn;
import com.landicorp.test.MenuScreens;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTransTestTest {

	@After
	public void tearDown() {
		ReaderStandIn.clear();
	}

	/** Bytes come back from the peer and not read yet. */
	static int waiting(BluetoothTransTest screen) {
		try {
			// An IOException becomes an AssertionError, failing the test where the condition is
			// polled.
			return screen.connectedSocket.getInputStream().available();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void connectSendReceiveBondDisconnect() throws Exception {
		ReaderStandIn peer = ReaderStandIn.put("00:11:22:33:44:55", "EchoPeer").codec(RawCodec::new);
		BluetoothTransTest screen = MenuScreens.open(14, BluetoothTransTest.class);
		ListView rows = screen.findViewById(R.id.listView1);
		TextView log = screen.findViewById(R.id.logView);

		rows.performItemClick(null, 0, 0);
		MenuScreens.waitUntil(() -> log.getText().toString().contains("connect true"));
		rows.performItemClick(null, 2, 2);
		MenuScreens.waitUntil(() -> waiting(screen) == 512);
		rows.performItemClick(null, 3, 3);
		MenuScreens.waitUntil(() -> waiting(screen) == 0);
		rows.performItemClick(null, 4, 4);
		// Splitting on "receive length" gives 101 parts for 100 occurrences when text follows the
		// last one. Together with the earlier send, the peer has received 101 blocks of 512 bytes.
		MenuScreens.waitUntil(() -> log.getText().toString().split("receive length").length == 101);
		assertEquals(512 * 101, peer.received().length);

		rows.performItemClick(null, 5, 5);
		MenuScreens.waitUntil(() -> peer.device().getBondState() == BluetoothDevice.BOND_BONDED);
		rows.performItemClick(null, 1, 1);
		MenuScreens.waitUntil(() -> !peer.connected());
	}
}
