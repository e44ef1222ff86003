package com.landicorp.codec;

import com.landicorp.mpos.util.ByteUtils;

public class HexUtil {

	/**
	 * Upper-case hex, two digits a byte, no separators; null gives "".
	 */
	public static String toHexString(byte[] data) {
		return data == null ? "" : ByteUtils.byte2hex(data);
	}

	public static String toHex(byte[] data) {
		return toHexString(data);
	}
}
