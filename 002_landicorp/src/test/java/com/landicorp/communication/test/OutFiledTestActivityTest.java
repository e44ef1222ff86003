/*
 * Runs OutFiledTestActivity against an echo server on port 5000 and a mobile network from
 * MobileNetworkStandIn.put. It waits for "OutFieldTest end" in the first view of its content, then
 * checks the counters it printed.
 */
package com.landicorp.communication.test;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.landicorp.communication.LoopbackEchoServer;
import com.landicorp.stubs.MobileNetworkStandIn;
import com.landicorp.test.MenuScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OutFiledTestActivityTest {

	@Test
	public void cyclesOfMobileDataAndEchoesGiveTheResults() throws Exception {
		// the SIM and the mobile network: data comes up or goes down as it is switched
		Thread network = MobileNetworkStandIn.put();
		try (LoopbackEchoServer server = new LoopbackEchoServer(5000)) {
			OutFiledTestActivity screen = MenuScreens.open(18, OutFiledTestActivity.class);
			TextView log = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
			MenuScreens.waitUntil(() -> log.getText().toString().contains("OutFieldTest end"));
			String shown = log.getText().toString();
			assertTrue(shown, shown.contains("460, 00, 54321, 9876"));
			// The counters are 5 calls, 25 TCP connections (5 per call), 125 receives (5 per
			// connection) and 5 hang-ups.
			assertTrue(shown, shown.contains("呼叫=5/5"));
			assertTrue(shown, shown.contains("TCP连接=25/25"));
			assertTrue(shown, shown.contains("接收=125/125"));
			assertTrue(shown, shown.contains("挂断=5/5"));
		} finally {
			// The network thread from put() is interrupted even when an assertion fails.
			network.interrupt();
		}
	}
}
