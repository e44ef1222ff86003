package com.landicorp.mpos.util;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * BER-TLV lists as the reader sends and takes them. Parsing stays on one level: a value is never
 * split into inner objects here (callers parse an inner list, such as FF74's, themselves).
 */
public class TlvUtils {

	/**
	 * Parses consecutive TLV objects into a table keyed by the upper-case hex tag. A tag whose
	 * first byte has its low five bits all set goes on while the following bytes have bit 8 set.
	 * Parsing stops at the first object that runs past the end of the data.
	 */
	public static Hashtable<String, BERTLV> parseTLV(byte[] data) {
		Hashtable<String, BERTLV> table = new Hashtable<String, BERTLV>();
		if (data == null) {
			return table;
		}
		int pos = 0;
		while (pos < data.length) {
			int start = pos;
			if ((data[pos++] & 0x1F) == 0x1F) {
				while (pos < data.length && (data[pos] & 0x80) != 0) {
					pos++;
				}
				pos++;
			}
			if (pos >= data.length) {
				break;
			}
			String tag = ByteUtils.byte2hex(Arrays.copyOfRange(data, start, pos));
			int length = data[pos++] & 0xFF;
			if (length > 0x80) {
				int count = length & 0x7F;
				length = 0;
				for (int i = 0; i < count && pos < data.length; i++) {
					length = (length << 8) | (data[pos++] & 0xFF);
				}
			}
			if (length < 0 || pos + length > data.length) {
				break;
			}
			byte[] value = new byte[length];
			System.arraycopy(data, pos, value, 0, length);
			pos += length;
			table.put(tag, new BERTLV(tag, value));
		}
		return table;
	}

	/** Concatenates the encoded objects in list order. */
	public static byte[] makeTlvHex(List<BERTLV> tlvs) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (tlvs != null) {
			for (BERTLV tlv : tlvs) {
				byte[] bytes = tlv.toBERTLVByteArray();
				out.write(bytes, 0, bytes.length);
			}
		}
		return out.toByteArray();
	}
}
