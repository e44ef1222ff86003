package com.landicorp.testframe;

import android.app.Activity;
import android.os.Bundle;

import com.landicorp.logcat.CaseResultLogger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A test screen: setUp on creation, then runExcuseLoop on its own thread, then the report is
 * shown and written to the case result file (CaseResultLogger, keyed by getTestName).
 * stopTest runs when the screen is closed.
 */
public abstract class LandiTestView extends Activity {
	LogView logView;
	TestLogger logger;
	Thread testThread;

	public abstract void setUp();

	public abstract void runExcuseLoop();

	public abstract String getTestName();

	public abstract LinkedHashMap<String, LinkedHashMap<String, String>> getReport();

	public abstract void stopTest();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logView = new LogView(this);
		setContentView(logView);
		logger = new TestLogger(logView);
		setTitle(getTestName());
		setUp();
		testThread = new Thread() {
			public void run() {
				runExcuseLoop();
				LinkedHashMap<String, LinkedHashMap<String, String>> report = getReport();
				if (report != null) {
					for (Map.Entry<String, LinkedHashMap<String, String>> group : report.entrySet()) {
						log(group.getKey() + " " + group.getValue(), true);
					}
					CaseResultLogger.writeResults(getTestName(), report, false);
				}
				log(getTestName() + " end", true);
			}
		};
		testThread.start();
	}

	@Override
	protected void onDestroy() {
		stopTest();
		super.onDestroy();
	}

	/** A line on the screen (and logcat). */
	public void log(String text, boolean isPass) {
		logger.log(text, isPass);
	}

	/** A line on the screen and in the test log file on the SD card. */
	public void printLog(String text, boolean isPass) {
		log(text, isPass);
		com.landicorp.logcat.TestLogger.log(getTestName(), text);
	}
}
