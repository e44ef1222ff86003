package com.landicorp.logcat;

import android.util.Log;

/**
 * The library's log calls, all written to logcat. {@code log} and {@code d} are debug lines,
 * like {@code debug}.
 */
public class Logger {

	public static int log(String tag, String message) {
		return Log.d(tag, String.valueOf(message));
	}

	public static int d(String tag, String message) {
		return Log.d(tag, String.valueOf(message));
	}

	public static int debug(String tag, String message) {
		return Log.d(tag, String.valueOf(message));
	}

	public static int info(String tag, String message) {
		return Log.i(tag, String.valueOf(message));
	}

	public static int error(String tag, String message) {
		return Log.e(tag, String.valueOf(message));
	}
}
