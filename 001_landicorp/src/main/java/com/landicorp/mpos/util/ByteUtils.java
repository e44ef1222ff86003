package com.landicorp.mpos.util;

/**
 * Hex text and bytes. Hex text comes out in upper case, two digits a byte; hex text going in may be
 * of either case.
 */
public class ByteUtils {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String byte2hex(byte[] b) {
		return byte2hex(b, b.length);
	}

	/**
	 * The first len bytes of b.
	 */
	public static String byte2hex(byte[] b, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = 0; i < len; i++) {
			sb.append(HEX[(b[i] >> 4) & 0x0F]).append(HEX[b[i] & 0x0F]);
		}
		return sb.toString();
	}

	public static byte[] hex2byte(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	public static byte[] hexString2ByteArray(String hex) {
		return hex2byte(hex);
	}
}
