/*
 * Checks that several hex helpers agree on one five-byte sample covering 0x00, 0x7F, 0x80 and
 * 0xFF: uppercase encoding, decoding from uppercase and lowercase text, and a Byte-list-to-array
 * conversion.
 */
package com.landicorp.mpos.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class StringUtilTest {

	@Test
	public void hexNamesRoundTrip() {
		byte[] data = { 0x00, 0x7F, (byte) 0x80, (byte) 0xFF, 0x12 };
		String hex = com.landicorp.robert.comm.util.StringUtil.byte2HexStr(data);
		assertEquals("007F80FF12", hex);
		assertArrayEquals(data, StringUtil.hexStringToBytes(hex));
		assertArrayEquals(data, ByteUtils.hex2byte(hex.toLowerCase()));
		// Only the first two bytes are encoded, giving four hex digits.
		assertEquals("007F", StringUtil.bytesToHexString(data, 2));
		assertArrayEquals(data, com.landicorp.robert.comm.util.StringUtil
				.ByteList2byteArray(Arrays.asList((byte) 0x00, (byte) 0x7F, (byte) 0x80, (byte) 0xFF, (byte) 0x12)));
	}
}
