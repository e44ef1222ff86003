package com.landicorp.communication.test;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landicorp.communication.LoopbackEchoServer;
import com.landicorp.test.MenuScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class OutFiledTestActivityTest {

	@Test
	public void cyclesOfMobileDataAndEchoesGiveTheResults() throws Exception {
		TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		ShadowTelephonyManager sim = shadowOf(telephony);
		sim.setNetworkOperator("46000");
		sim.setSimSerialNumber("89860012345678901234");
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(9876, 54321);
		sim.setCellLocation(cell);
		// the mobile network: data comes up or goes down as it is switched
		Thread network = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				sim.setDataState(telephony.isDataEnabled() ? TelephonyManager.DATA_CONNECTED
						: TelephonyManager.DATA_DISCONNECTED);
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		network.start();
		try (LoopbackEchoServer server = new LoopbackEchoServer(5000)) {
			OutFiledTestActivity screen = MenuScreens.open(18, OutFiledTestActivity.class);
			TextView log = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
			MenuScreens.waitUntil(() -> log.getText().toString().contains("OutFieldTest end"));
			String shown = log.getText().toString();
			assertTrue(shown, shown.contains("460, 00, 54321, 9876"));
			assertTrue(shown, shown.contains("呼叫=5/5"));
			assertTrue(shown, shown.contains("TCP连接=25/25"));
			assertTrue(shown, shown.contains("接收=125/125"));
			assertTrue(shown, shown.contains("挂断=5/5"));
		} finally {
			network.interrupt();
		}
	}
}
