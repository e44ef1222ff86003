/*
 * Holds two process-wide boolean flags, both off at start, read and written through static
 * accessors without synchronisation.
 */
package com.landicorp.bluetooth;

public final class Switches {
	private static boolean flagOne = false;
	private static boolean flagTwo = false;

	public static boolean isFlagOne() {
		return flagOne;
	}

	public static void setFlagOne(boolean flagOne) {
		Switches.flagOne = flagOne;
	}

	public static boolean isFlagTwo() {
		return flagTwo;
	}

	public static void setFlagTwo(boolean flagTwo) {
		Switches.flagTwo = flagTwo;
	}

}
