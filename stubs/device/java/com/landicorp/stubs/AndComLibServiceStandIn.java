package com.landicorp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Settings;

import com.landicorp.aidl.AndComLibAidl;

/**
 * Stand-in for the other app's service that exports com.landicorp.aidl.AndComLibAidl (a
 * privileged app that cannot be had here). It does the work on this device: Bluetooth on/off,
 * bond, scan through the adapter; parameter 0 makes the carriers row with that _id the preferred
 * APN, parameter 1 switches the GPS provider. Runs and tests call register(app): the package
 * manager then finds it for the action and a bind reaches binder(app).
 */
public class AndComLibServiceStandIn extends Service {

	static final Uri PREFER_APN = Uri.parse("content://telephony/carriers/preferapn");

	static final String ACTION = "com.landicorp.aidl.AndComLibAidl";

	public static void register(Application app) {
		ComponentName service = new ComponentName("com.landicorp.aidlservice", AndComLibServiceStandIn.class.getName());
		try {
			shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
			shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(ACTION));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(ACTION).setPackage(service.getPackageName()), service, binder(app));
	}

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
