package com.landicorp.andcomlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.widget.EditText;
import android.widget.ListView;

import com.landicorp.bluetooth.BluetoothLeBase3;
import com.landicorp.stubs.BlePeripheralStandIn;
import com.landicorp.test.MenuScreens;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeActivityTest {

	@After
	public void tearDown() {
		BlePeripheralStandIn.clear();
	}

	/**
	 * Row positions follow the screen's menu order; the same number serves as both position and
	 * id.
	 */
	static void click(ListView rows, EditText output, int position, String expected) throws InterruptedException {
		rows.performItemClick(null, position, position);
		MenuScreens.waitUntil(() -> output.getText().toString().contains(expected));
	}

	@Test
	public void enableScanConnectNotifyWriteDisconnect() throws Exception {
		BluetoothLeActivity screen = MenuScreens.open(13, BluetoothLeActivity.class);
		// Registered after the screen opens because the address is read from the screen.
		BlePeripheralStandIn.put(screen.deviceAddress, "BLE-UART");
		ListView rows = screen.findViewById(R.id.blue_le_list);
		EditText output = screen.findViewById(R.id.operation_output);
		click(rows, output, 1, "关闭蓝牙：true");
		click(rows, output, 0, "打开蓝牙：true");
		click(rows, output, 2, "扫描：true");
		click(rows, output, 3, "取消扫描");
		click(rows, output, 11, "连接成功");

		// The GATT object exists only once the connect row has succeeded.
		BluetoothGatt gatt = screen.bluetoothLe.getGatt();
		// Row 9 enables notifications, which must leave the enable value in the notify
		// characteristic's configuration descriptor.
		rows.performItemClick(null, 9, 9);
		BluetoothGattDescriptor config = gatt.getService(BluetoothLeBase3.SERVICE_UUID)
				.getCharacteristic(BluetoothLeBase3.NOTIFY_UUID).getDescriptor(BluetoothLeBase3.DESCRIPTOR_UUID);
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
		// Row 10 must write twenty bytes of 0xff as the latest GATT write.
		rows.performItemClick(null, 10, 10);
		byte[] twenty = new byte[20];
		Arrays.fill(twenty, (byte) 0xff);
		assertArrayEquals(twenty, shadowOf(gatt).getLatestWrittenBytes());

		click(rows, output, 12, "disConnectDevice:");
		// Disconnecting must also close the GATT.
		assertTrue(shadowOf(gatt).isClosed());
	}
}
