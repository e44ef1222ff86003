package com.landicorp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Stand-in for the phone's SIM and mobile network (the radio, which cannot be had here), on
 * Robolectric's ShadowTelephonyManager: a SIM of operator 46000 in cell 54321 of area 9876, and
 * mobile data that comes up or goes down as the app switches it. put() puts the SIM in and runs
 * the network until the returned thread is interrupted.
 */
public class MobileNetworkStandIn extends Thread {

	private final TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.TELEPHONY_SERVICE);
	private final ShadowTelephonyManager sim = shadowOf(telephony);

	private MobileNetworkStandIn() {
		super("mobile network");
		setDaemon(true);
		sim.setNetworkOperator("46000");
		sim.setSimSerialNumber("89860012345678901234");
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(9876, 54321);
		sim.setCellLocation(cell);
	}

	public static Thread put() {
		Thread network = new MobileNetworkStandIn();
		network.start();
		return network;
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			sim.setDataState(telephony.isDataEnabled() ? TelephonyManager.DATA_CONNECTED
					: TelephonyManager.DATA_DISCONNECTED);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
