/*
 * Holds the fields of one protocol frame and lays them out in a fixed order: header, type, 2-byte
 * length, 2-byte sequence, payload, checksum, trailer, then any extra bytes. toBytes and toList
 * give the same sequence, as an array or as a list. Nothing is computed here; length and checksum
 * go out exactly as set, so callers must fill them to match the payload.
 */
package com.landicorp.bluetooth;

import java.util.ArrayList;
import java.util.List;

public class ProtocolMessage {
	private byte   header        = 0;
	private byte   trailer       = 0;
	/**
	 * Only the low 16 bits are written, high byte first; for example 300 becomes 0x01 then 0x2C.
	 */
	private int    length        = 0;
	private short  sequence      = 0;
	private byte   type          = 0;
	private byte   checksum      = 0;
	private List<Byte> payload   = null;
	/**
	 * Extra bytes follow the trailer, so they lie outside the framed part.
	 */
	private List<Byte> extra     = null;

	public ProtocolMessage() {
		header   = 0;
		trailer  = 0;
		length   = 0;
		sequence = 0;
		type     = 0;
		checksum = 0;
		payload  = null ;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public short getSequence() {
		return sequence;
	}

	public void setSequence(short sequence) {
		this.sequence = sequence;
	}

	public byte getChecksum() {
		return checksum;
	}

	public void setChecksum(byte checksum) {
		this.checksum = checksum;
	}

	public byte getHeader() {
		return header;
	}

	public void setHeader(byte header) {
		this.header = header;
	}

	public byte getTrailer() {
		return trailer;
	}

	public void setTrailer(byte trailer) {
		this.trailer = trailer;
	}

	public List<Byte> getExtra() {
		return extra;
	}

	public void setExtra(List<Byte> extra) {
		this.extra = extra;
	}

	public List<Byte> getPayload() {
		return payload;
	}

	public void setPayload(List<Byte> payload) {
		this.payload = payload;
	}

	public byte[] toBytes() {
		// The eight fixed bytes are header, type, two length, two sequence, checksum and trailer;
		// a 3-byte payload with no extra gives 11 bytes.
		int totalLength = (extra!= null? extra.size() : 0) 
				         + (payload != null? payload.size() : 0)
				         + 1 + 1 + 2 + 2 + 1 + 1;
		byte[] ret = new byte[totalLength];
		int index = 0;
		ret[index++] = header;
		ret[index++] = type;
		ret[index++] = (byte) ((length >> 8) & 0xFF);
		ret[index++] = (byte) (length & 0xFF);
		ret[index++] = (byte) ((sequence >> 8) & 0xff);
		ret[index++] = (byte) (sequence & 0xff);
		if (payload != null) {
			for (int i = 0; i < payload.size(); i++) {
				// Each element is unboxed, so a null element in the payload throws
				// NullPointerException.
				ret[index] = payload.get(i);
				index++;
			}
		}
		ret[index++] = checksum;
		ret[index++] = trailer;
		if (extra != null) {
			for (int i = 0; i < extra.size(); i++) {
				ret[index] = extra.get(i);
				index++;
			}
		}
		return ret;
	}
	
	public List<Byte> toList() {
		int totalLength = (extra != null ? extra.size() : 0) 
				            + (payload != null ? payload.size() : 0) 
				            + 1 + 1 + 2 + 2 + 1 + 1;

		// Each add at index++ appends, because index always equals the list size at that point.
		List<Byte> ret = new ArrayList<Byte>(totalLength);

		int index = 0;
		ret.add(index++, header);
		ret.add(index++, type);
		ret.add(index++, (byte) ((length >> 8) & 0xFF));
		ret.add(index++, (byte) (length & 0xFF));
		ret.add(index++, (byte) ((sequence >> 8) & 0xff));
		ret.add(index++, (byte) (sequence & 0xff));
		if (payload != null) {
			ret.addAll(payload);
		}
		ret.add(checksum);
		ret.add(trailer);
		if (extra != null) {
			ret.addAll(extra);
		}

		return ret;
	}
}
