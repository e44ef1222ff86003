/*
 * Wraps android.util.Log behind one static switch: when it is off, each level method skips logging
 * and returns 1 instead of the result from Log.
 */
package com.landicorp.bluetooth;

import android.util.Log;

public class LogUtil2 {
	private static final String TAG = "BluetoothLog";
	/**
	 * Starts on and is shared by all callers; it is a plain static field, not volatile.
	 */
	private static boolean enabled = true; 

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean b) {
		// The change itself is logged through Log.d directly, so it shows even when logging is
		// being switched off.
		Log.d(TAG, "log enable=" + b);
		enabled = b;
	}
	
	public static int verbose(final String tag, final String msg) {
		int result = 1;
		if (enabled) {
			result = Log.v(tag, msg);
		}
		return result;
	}

	public static int debug(final String tag, final String msg) {
		int result = 1;
		if (enabled) {
			result = Log.d(tag, msg);
		}
		return result;
	}

	public static int info(final String tag, final String msg) {
		int result = 1;
		if (enabled) {
			result = Log.i(tag, msg);
		}
		return result;
	}

	public static int warn(final String tag, final String msg) {
		int result = 1;
		if (enabled) {
			result = Log.w(tag, msg);
		}
		return result;
	}

	public static int error(final String tag, final String msg) {
		int result = 1;
		if (enabled) {
			result = Log.e(tag, msg);
		}
		return result;
	}

	public static int errorWithThrowable(final String tag, final String msg, Throwable tr) {
		int result = 1;
		if (enabled) {
			result = Log.e(tag, msg, tr);
		}
		return result;
	}
}
