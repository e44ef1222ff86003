package com.landicorp.robert.comm.util;

import java.util.List;

import com.landicorp.mpos.util.ByteUtils;

/**
 * Byte list and hex helpers of the communication library; the hex work is ByteUtils'.
 */
public class StringUtil {

	public static byte[] ByteList2byteArray(List<Byte> list) {
		byte[] b = new byte[list.size()];
		for (int i = 0; i < b.length; i++) {
			b[i] = list.get(i);
		}
		return b;
	}

	public static byte[] hexStr2Bytes(String hex) {
		return ByteUtils.hex2byte(hex);
	}

	public static String byte2HexStr(byte[] b) {
		return ByteUtils.byte2hex(b);
	}
}
