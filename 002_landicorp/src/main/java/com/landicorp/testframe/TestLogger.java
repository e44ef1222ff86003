package com.landicorp.testframe;

import com.landicorp.logcat.Logger;

/**
 * Writes a test's lines to logcat and to its LogView.
 */
public class TestLogger {
	private static final String TAG = "landi_tag_andcomlib_TestLogger";
	LogView logView;

	public TestLogger(LogView logView) {
		this.logView = logView;
	}

	public void log(String text, boolean isPass) {
		Logger.log(TAG, (isPass ? "" : "[FAIL] ") + text);
		logView.addLine(text, isPass);
	}
}
