/*
 * Builds a BER-TLV buffer with makeTlvHex and checks the encoded tag and length bytes. It then
 * parses the buffer back with parseTLV, including a copy one byte short in which the cut-off last
 * object must be dropped.
 */
package com.landicorp.mpos.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

public class TlvUtilsTest {

	/** One- and two-byte tags, short and long lengths, and a last object cut short by the end. */
	@Test
	public void berTagsAndLengths() {
		byte[] big = new byte[300];
		// A nonzero final byte lets the round-trip comparison notice a lost or shifted last byte.
		big[299] = 7;
		byte[] data = TlvUtils.makeTlvHex(Arrays.asList(new BERTLV("57", new byte[] { 1 }),
				new BERTLV("9F02", ByteUtils.hex2byte("000000000100")), new BERTLV("FF4E", new byte[200]),
				new BERTLV("DF38", big)));
		// 57 and 9F02 use one-byte lengths 01 and 06; a length of 200 needs the long form 81 C8,
		// where 81 says one length byte follows.
		assertEquals("570101" + "9F0206000000000100" + "FF4E81C8", ByteUtils.byte2hex(data).substring(0, 32));
		// DF38 starts after 3 + 9 + 204 bytes: 57's object (1+1+1), 9F02's (2+1+6) and FF4E's
		// (2+2+200). Its length 300 takes the form 82 01 2C, whose first two bytes are checked
		// here.
		assertEquals("DF388201", ByteUtils.byte2hex(data).substring(2 * (3 + 9 + 204), 2 * (3 + 9 + 204) + 8));

		// Removing the last byte shortens DF38's value, so that tag must be missing while the
		// earlier tags still parse.
		Hashtable<String, BERTLV> t = TlvUtils.parseTLV(Arrays.copyOf(data, data.length - 1));
		assertEquals(1, t.get("57").getLength());
		assertEquals("000000000100", ByteUtils.byte2hex(t.get("9F02").getValueBytes()));
		assertEquals(200, t.get("FF4E").getLength());
		assertNull(t.get("DF38"));
		assertArrayEquals(big, TlvUtils.parseTLV(data).get("DF38").getValueBytes());
	}
}
