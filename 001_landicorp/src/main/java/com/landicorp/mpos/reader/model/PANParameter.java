/*
 * Holds three single-byte settings for reading a card number and turns them into a BER-TLV list.
 * Each field goes out as a one-byte value under its own tag, so toTLVs always yields exactly three
 * objects, in the order FF7B, FF1C, FF1A.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

/**
 * Reading the card number: data key index (FF7B), manufacturer code (FF1C), force-swipe flag (FF1A).
 */
public class PANParameter {

	private byte dataKeyIndex;

	private byte manufacturerCode;

	private byte forceSwipe;

	public byte getDataKeyIndex() {
		return dataKeyIndex;
	}

	public void setDataKeyIndex(byte dataKeyIndex) {
		this.dataKeyIndex = dataKeyIndex;
	}

	public byte getManufacturerCode() {
		return manufacturerCode;
	}

	public void setManufacturerCode(byte manufacturerCode) {
		this.manufacturerCode = manufacturerCode;
	}

	public byte getForceSwipe() {
		return forceSwipe;
	}

	public void setForceSwipe(byte forceSwipe) {
		this.forceSwipe = forceSwipe;
	}

	public List<BERTLV> toTLVs() throws Exception {
		List<BERTLV> tlvs = new ArrayList<BERTLV>();
		// Each value is one byte, so every object is encoded with the short-form length 0x01. A
		// field that was never set still goes out, as 0.
		tlvs.add(new BERTLV("FF7B", new byte[] { dataKeyIndex }));
		tlvs.add(new BERTLV("FF1C", new byte[] { manufacturerCode }));
		tlvs.add(new BERTLV("FF1A", new byte[] { forceSwipe }));
		return tlvs;
	}
}
