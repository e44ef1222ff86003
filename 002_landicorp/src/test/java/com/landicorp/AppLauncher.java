package com.landicorp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.landicorp.communication.LoopbackEchoServer;
import com.landicorp.fileload.LoopbackFtpServer;
import com.landicorp.stubs.AndComLibServiceStandIn;
import com.landicorp.stubs.BlePeripheralStandIn;
import com.landicorp.stubs.CameraStandIn;
import com.landicorp.stubs.MobileNetworkStandIn;
import com.landicorp.stubs.RawCodec;
import com.landicorp.stubs.ReaderStandIn;
import com.landicorp.stubs.TelephonyProviderStandIn;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * Starts the app in Robolectric (the host's part only): the manifest's launcher activity (or the one
 * -Dactivity names), prints what the screen shows, then clicks each label given on the command line
 * (a list entry or a button) and prints the screen again once it has settled, with the app's log lines
 * as they come; "mount:<path>" plugs in a USB disk there and "nfc:touch" touches another NFC phone. It
 * first provides what a phone would: an SD card, a SIM, a camera, NFC, a GPS fix, the Bluetooth peers
 * and the servers the screens talk to. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	public static void main(String[] args) {
		// The run happens in Robolectric's own class loader, so the labels travel as a property.
		System.setProperty("launcher.labels", String.join("\n", args));
		Result result = new JUnitCore().run(Request.method(AppLauncher.class, "start"));
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// the app's log, printed as it comes, as logcat shows it
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		// what a phone provides (stubs/): the AIDL service's app and the telephony provider
		AndComLibServiceStandIn.register(app);
		Robolectric.setupContentProvider(TelephonyProviderStandIn.class, "telephony");
		// a mounted SD card, in the working directory (target/)
		File sdcard = new File("sdcard").getAbsoluteFile();
		sdcard.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a SIM and the mobile network, a camera
		MobileNetworkStandIn.put();
		CameraStandIn.put();
		// NFC, switched on
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		NfcAdapter nfc = NfcAdapter.getDefaultAdapter(app);
		shadowOf(nfc).setEnabled(true);
		// a GPS fix, offered after each click to whoever then asks for one while GPS is on
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.2);
		fix.setLongitude(121.5);
		// this phone's Bluetooth address, and the peers of the screens: echoing classic peers and a BLE peripheral
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:1A:7D:DA:71:13");
		for (String address : new String[] {"00:15:83:68:DB:C3", "00:11:22:33:44:55", "00:11:22:33:44:66"}) {
			ReaderStandIn.put(address, "EchoPeer").codec(RawCodec::new);
		}
		BlePeripheralStandIn.put("8C:DE:52:3C:6D:8B", "BLE-UART");
		// the servers at landicorp.host: FTP with the FTP screens' port and accounts, TCP echo on 5000
		File ftpHome = new File("ftp");
		new File(ftpHome, "app").mkdirs();
		String account = "readCharacteristicNotification";
		new LoopbackFtpServer(8989, account, account, ftpHome).user("test", "test");
		new LoopbackFtpServer(21, account, account, ftpHome);
		new LoopbackEchoServer(5000);

		Class<?> launcher;
		Intent main;
		if (System.getProperty("activity", "").isEmpty()) {
			main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			launcher = Class.forName(app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name);
		} else {
			// as "am start -n" does
			launcher = Class.forName(System.getProperty("activity"));
			main = new Intent(app, launcher);
		}
		Activity activity = show(launcher.asSubclass(Activity.class), main);
		for (String label : System.getProperty("launcher.labels", "").split("\n")) {
			if (label.isEmpty()) {
				continue;
			}
			if (label.startsWith("mount:")) {
				// a USB disk plugged in: the media broadcast for its mount point
				System.out.println("> " + label);
				app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + label.substring(6))));
				shadowOf(Looper.getMainLooper()).idle();
				continue;
			}
			if (label.equals("nfc:touch")) {
				// another phone touched: NFC asks the screen for its message and reports it sent
				NdefMessage sent = shadowOf(nfc).getNdefPushMessageCallback().createNdefMessage(null);
				System.out.println("> nfc:touch sends \"" + new String(sent.getRecords()[0].getPayload()) + "\"");
				shadowOf(nfc).getOnNdefPushCompleteCallback().onNdefPushComplete(null);
				shadowOf(Looper.getMainLooper()).idle();
				continue;
			}
			System.out.println("> click " + label);
			if (!click(activity.getWindow().getDecorView(), label)) {
				System.out.println("(no \"" + label + "\" on this screen)");
				continue;
			}
			shadowOf(Looper.getMainLooper()).idle();
			fix.setTime(System.currentTimeMillis());
			shadowOf(locations).simulateLocation(fix);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				activity = show(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
			} else {
				settle(activity);
				print(activity);
			}
		}
	}

	static Activity show(Class<? extends Activity> type, Intent intent) {
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		settle(activity);
		print(activity);
		return activity;
	}

	/**
	 * Runs the main looper until the screen's text has not changed for the wait (-Dwait, in
	 * seconds, 5 by default), so what worker threads post back shows; at most two minutes.
	 */
	static void settle(Activity activity) {
		long quiet = (long) (Double.parseDouble(System.getProperty("wait", "5")) * 1000);
		long end = System.currentTimeMillis() + 120000;
		String shown = null;
		for (long since = 0; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			String now = text(activity.getWindow().getDecorView(), new StringBuilder()).toString();
			if (!now.equals(shown)) {
				shown = now;
				since = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - since >= quiet) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getName() + " ==");
		System.out.print(text(activity.getWindow().getDecorView(), new StringBuilder()));
	}

	/** What the view shows: list entries and texts, a line each. */
	static StringBuilder text(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				out.append("  [").append(i).append("] ").append(list.getAdapter().getItem(i)).append('\n');
			}
			return out;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				out.append("  ").append(text).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				text(group.getChildAt(i), out);
			}
		}
		return out;
	}

	static boolean click(View view, String label) {
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// an entry by its text or, where texts repeat, by its printed position ("[11]")
				if (label.equals(String.valueOf(list.getAdapter().getItem(i))) || label.equals("[" + i + "]")) {
					return list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
				}
			}
			return false;
		}
		if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
			return view.performClick();
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (click(group.getChildAt(i), label)) {
					return true;
				}
			}
		}
		return false;
	}
}
