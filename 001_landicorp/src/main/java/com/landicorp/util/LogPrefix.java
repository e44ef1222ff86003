package com.landicorp.util;

/**
 * Prefix of a log line: the thread and the method that logs, e.g. "[main] downloadFile(): ".
 */
public class LogPrefix {

	public static String getPrefix() {
		// [0] getStackTrace, [1] getPrefix, [2] get/prefix or the caller
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		int i = stack.length > 2 && stack[2].getClassName().equals(LogPrefix.class.getName()) ? 3 : 2;
		String method = stack.length > i ? stack[i].getMethodName() : "?";
		return "[" + Thread.currentThread().getName() + "] " + method + "(): ";
	}

	public static String get() {
		return getPrefix();
	}

	public static String prefix() {
		return getPrefix();
	}
}
