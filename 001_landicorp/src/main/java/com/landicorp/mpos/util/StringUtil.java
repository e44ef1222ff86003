package com.landicorp.mpos.util;

/**
 * The hex helpers under the names BasicReader, CommandFactory and LandiReader use; ByteUtils does the work.
 */
public class StringUtil {

	public static String bytesToHexString(byte[] src, int len) {
		return ByteUtils.byte2hex(src, len);
	}

	public static byte[] hexStringToBytes(String hex) {
		return ByteUtils.hex2byte(hex);
	}
}
