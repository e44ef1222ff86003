package com.landicorp.andcomlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.widget.EditText;

import com.landicorp.bluetooth.test.BtSignalTest;
import com.landicorp.stubs.RawCodec;
import com.landicorp.stubs.ReaderStandIn;
import com.landicorp.test.MenuScreens;

import java.io.InputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothActivityTest {

	static final String PEER = "00:15:83:68:DB:C3";

	@After
	public void tearDown() {
		ReaderStandIn.clear();
	}

	/**
	 * Clicks a button and blocks until the output contains the expected text; the output
	 * accumulates, so each expected string must be one that earlier clicks did not already write.
	 */
	static void click(BluetoothActivity screen, int button, String expected) throws InterruptedException {
		EditText output = screen.findViewById(R.id.bt_output);
		screen.findViewById(button).performClick();
		MenuScreens.waitUntil(() -> output.getText().toString().contains(expected));
	}

	@Test
	public void buttonsWorkAgainstAnEchoingPeer() throws Exception {
		ReaderStandIn.put(PEER, "EchoPeer").codec(RawCodec::new);
		BluetoothActivity screen = MenuScreens.open(5, BluetoothActivity.class);
		// Starts from a closed adapter so the status check and the open button each have a known
		// state to change.
		click(screen, R.id.bt_close_btn, "蓝牙关闭:true");
		click(screen, R.id.bt_status_btn, "蓝牙是否打开:false");
		click(screen, R.id.bt_open_btn, "蓝牙打开:true");
		// The name is set after opening so the status output shows it; the trailing CRLF is part
		// of the match.
		BluetoothAdapter.getDefaultAdapter().setName("POS");
		click(screen, R.id.bt_status_btn, "Local Name:POS\r\n");
		click(screen, R.id.bt_scan_btn, "扫描蓝牙设备");
		click(screen, R.id.bt_stop_scan_btn, "Name:EchoPeer ; mac: " + PEER);
		click(screen, R.id.bt_pair_btn, "配对：true");
		click(screen, R.id.bt_status_btn, "蓝牙和设备已经配对:true");
		click(screen, R.id.bt_unpair_btn, "取消蓝牙配对：true");
		click(screen, R.id.bt_status_btn, "蓝牙和设备已经配对:false");
		click(screen, R.id.bt_comm_test_btn, "success = 50/50");

		// This button only launches another activity, so checking the next started intent is
		// enough.
		screen.findViewById(R.id.bt_signal_test_btn).performClick();
		assertEquals(BtSignalTest.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void serverEchoesWhatAPeerSends() throws Exception {
		BluetoothActivity screen = MenuScreens.open(5, BluetoothActivity.class);
		click(screen, R.id.bt_server_btn, "开始蓝牙侦听");
		// The listening socket is a private field of the server object, so reflection is used to
		// reach its shadow.
		BluetoothServerSocket listening = ReflectionHelpers.getField(screen.server, "serverSocket");
		ShadowBluetoothServerSocket shadowServer = shadowOf(listening);
		// Simulates an incoming connection from PEER; the returned socket is the screen's end of
		// the link.
		BluetoothSocket accepted = shadowServer.deviceConnected(screen.bluetoothManager.getRemoteDevice(PEER));
		ShadowBluetoothSocket peer = shadowOf(accepted);
		// Bytes written to the feeder arrive on the screen's input stream.
		peer.getInputStreamFeeder().write("hello".getBytes());
		MenuScreens.waitUntil(() -> ((EditText) screen.findViewById(R.id.bt_output)).getText().toString()
				.contains("接收到长度为 5 长度数据"));
		byte[] echoed = new byte[5];
		InputStream back = peer.getOutputStreamSink();
		// read may return fewer bytes than asked, so the loop keeps reading until all five echoed
		// bytes are in.
		for (int n = 0; n < 5;) {
			n += back.read(echoed, n, 5 - n);
		}
		assertArrayEquals("hello".getBytes(), echoed);
	}

	@Test
	public void invalidAddressFailsEveryRound() throws Exception {
		BluetoothActivity screen = MenuScreens.open(5, BluetoothActivity.class);
		((EditText) screen.findViewById(R.id.bt_address_edit)).setText("00:15:83:68:DB");
		// An address with only five octets cannot connect, so every one of the 50 rounds fails.
		click(screen, R.id.bt_comm_test_btn, "success = 0/50");
	}
}
