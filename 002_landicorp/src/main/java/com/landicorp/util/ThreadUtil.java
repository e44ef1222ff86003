package com.landicorp.util;

public class ThreadUtil {

	/**
	 * Sleeps the calling thread; an interrupt ends the sleep early and is kept on the thread.
	 */
	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
