package com.landicorp.mpos.reader.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.landicorp.mpos.util.ByteUtils;

import org.junit.Test;

public class PacketTest {

	/** CLA INS P1 P2 [Lc data] Le: no data, one-byte Lc, and 00 HH LL above 255 bytes. */
	@Test
	public void requestLayout() {
		BasicRequestPacket p = new BasicRequestPacket();
		p.setCla((byte) 0xFF);
		p.setIns((byte) 0x8A);
		p.setP1((byte) 0x02);
		assertEquals("FF8A020000", ByteUtils.byte2hex(p.toBytes()));
		p.setData(new byte[] { 1, 2 });
		assertEquals("FF8A0200020102" + "00", ByteUtils.byte2hex(p.toBytes()));
		p.setData(new byte[256]);
		byte[] bytes = p.toBytes();
		assertEquals(4 + 3 + 256 + 1, bytes.length);
		assertEquals("FF8A0200000100", ByteUtils.byte2hex(bytes).substring(0, 14));
		assertEquals(256, ((BasicRequestPacket) new BasicRequestPacket().fromBytes(bytes)).getData().length);
	}

	/** Data then SW1 SW2; an answer of only the status words has no data. */
	@Test
	public void responseStatusWords() {
		BasicResponsePacket r = new BasicResponsePacket();
		r.fromBytes(ByteUtils.hex2byte("FF4E0101" + "9000"));
		assertArrayEquals(ByteUtils.hex2byte("FF4E0101"), r.getData());
		assertEquals((byte) 0x90, r.getSw1());
		r.fromBytes(ByteUtils.hex2byte("CE09"));
		assertNull(r.getData());
		assertEquals((byte) 0xCE, r.getSw1());
		assertEquals((byte) 0x09, r.getSw2());
	}
}
