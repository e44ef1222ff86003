package com.landicorp.stubs;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Settings;

import com.landicorp.aidl.AndComLibAidl;

/**
 * Stand-in for the other app's service that exports com.landicorp.aidl.AndComLibAidl (a
 * privileged app that cannot be had here). It does the work on this device: Bluetooth on/off,
 * bond, scan through the adapter; parameter 0 makes the carriers row with that _id the preferred
 * APN, parameter 1 switches the GPS provider. Runs and tests register binder(context) for the
 * bind intent (ShadowApplication.setComponentNameAndServiceForBindServiceForIntent).
 */
public class AndComLibServiceStandIn extends Service {

	static final Uri PREFER_APN = Uri.parse("content://telephony/carriers/preferapn");

	@Override
	public IBinder onBind(Intent intent) {
		return binder(this);
	}

	public static AndComLibAidl.Stub binder(final Context context) {
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return new AndComLibAidl.Stub() {
			public void init() {
			}

			public boolean enableBluetooth(boolean enable) {
				return enable ? adapter.enable() : adapter.disable();
			}

			public boolean enableBluetoothAndWait(boolean enable) {
				enableBluetooth(enable);
				return adapter.isEnabled() == enable;
			}

			public void setBluetoothEnabled(boolean enable) {
				enableBluetooth(enable);
			}

			public void setParams(int pos, int param) {
				if (pos == 0) {
					ContentValues values = new ContentValues();
					values.put("apn_id", param);
					context.getContentResolver().update(PREFER_APN, values, null, null);
				} else if (pos == 1) {
					Settings.Secure.setLocationProviderEnabled(context.getContentResolver(),
							LocationManager.GPS_PROVIDER, param == 1);
				}
			}

			public boolean connectDevice(String address) {
				return adapter.getRemoteDevice(address).createBond();
			}

			public void disconnectDevice(String address) {
			}

			public boolean removeDevice(String address) {
				return adapter.getRemoteDevice(address).removeBond();
			}

			public void setDiscoverable(boolean enable) {
				adapter.setScanMode(enable ? BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE
						: BluetoothAdapter.SCAN_MODE_CONNECTABLE);
			}

			public void startScan() {
				adapter.startDiscovery();
			}

			public void stopScan() {
				adapter.cancelDiscovery();
			}
		};
	}
}
