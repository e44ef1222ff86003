package com.landicorp.mpos.reader.model;

/**
 * Texts of the result codes that reach the listeners' onError: the SDK's own codes, and the
 * reader's status words (SW1 * 256 + SW2) for the rest.
 */
public class MPosResultCode {

	public static String getDescription(int code) {
		switch (code) {
		case 1:
			return "Parameter cannot be encoded";
		case 3:
			return "Timeout waiting for the device";
		case 16:
			return "Device not connected";
		case 18:
			return "Sending to the device failed";
		case 19:
			return "Response data error";
		case 21:
			return "Trade failed";
		case 22:
			return "Command could not be sent";
		case 4095:
			return "Unknown error";
		case 0x8E11:
			return "Operation cancelled";
		default:
			return String.format("Device status %04X", code);
		}
	}
}
