/*
 * Gates Android Log calls behind one process-wide static switch: each level method forwards to the
 * matching Log method when enabled, and otherwise returns 1 without logging.
 */
package com.landicorp.bluetooth.comm.api;

import android.util.Log;

public class BluetoothLogger {

	private static final String TAG="BluetoothLog";
	/**
	 * Shared by every caller in the process; it starts true, so logging stays on until
	 * setEnabled(false).
	 */
	private static boolean enabled = true;

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean open) {
		// Logs the switch change under TAG even when logging is being turned off.
		Log.d(TAG, "log enable=" + open);
		enabled = open;
	}

	public static int verbose(String tag, String msg) {
		if(enabled){
			return Log.v(tag, msg);
		}
		return 1;
	}
	public static int debug(String tag, String msg) {
		if(enabled){
			return Log.d(tag, msg);
		}
		return 1;
	}
	public static int info(String tag, String msg) {
		if(enabled){
			return Log.i(tag, msg);
		}
		return 1;
	}
	public static int warn(String tag, String msg) {
		if(enabled){
			return Log.w(tag, msg);
		}
		return 1;
	}
	public static int error(String tag, String msg) {
		if(enabled){
			return Log.e(tag, msg);
		}
		return 1;
	}

	public static int errorWithException(String tag, String msg, Throwable tr) {
		if(enabled){
			return Log.e(tag, msg, tr);
		}
		return 1;
	}

}
