package com.landicorp.mpos.util;

import java.io.ByteArrayOutputStream;

/**
 * One BER-TLV data object: a tag of one or more bytes (given as hex text, e.g. "9F02", "FF4E",
 * "57"), a length in the short form (below 0x80) or the long form (0x81 xx, 0x82 xx xx ...), and
 * the value bytes.
 */
public class BERTLV {

	private final String tag;

	private final byte[] value;

	public BERTLV(String tag, byte[] value) {
		this.tag = tag.toUpperCase();
		this.value = value == null ? new byte[0] : value;
	}

	public byte[] getValueBytes() {
		return value;
	}

	public int getLength() {
		return value.length;
	}

	public byte[] toBERTLVByteArray() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i + 1 < tag.length(); i += 2) {
			out.write(Integer.parseInt(tag.substring(i, i + 2), 16));
		}
		int length = value.length;
		if (length < 0x80) {
			out.write(length);
		} else {
			int count = 0;
			for (int l = length; l > 0; l >>= 8) {
				count++;
			}
			out.write(0x80 | count);
			for (int i = count - 1; i >= 0; i--) {
				out.write((length >> (8 * i)) & 0xFF);
			}
		}
		out.write(value, 0, value.length);
		return out.toByteArray();
	}
}
