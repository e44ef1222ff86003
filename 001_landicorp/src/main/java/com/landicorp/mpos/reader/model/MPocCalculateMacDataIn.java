/*
 * Carries a MAC request to the reader as a tag list that toTLVs builds. The key index and
 * manufacturer code are primitives, so they are always sent, as 00 when never set. The data block
 * is sent only when it is non-null. The same FF7B and FF1C pair opens MPosInputPinDataIn and
 * MPosTrackParameter.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

/**
 * MAC over the given data with the MAC key of the index (FF7B), manufacturer code (FF1C), data (FF72).
 */
public class MPocCalculateMacDataIn {

	private byte macKeyIndex;

	private byte manufacturerCode;

	private byte[] macDataIn;

	public byte getMacKeyIndex() {
		return macKeyIndex;
	}

	public void setMacKeyIndex(byte macKeyIndex) {
		this.macKeyIndex = macKeyIndex;
	}

	public byte getManufacturerCode() {
		return manufacturerCode;
	}

	public void setManufacturerCode(byte manufacturerCode) {
		this.manufacturerCode = manufacturerCode;
	}

	public byte[] getMacDataIn() {
		return macDataIn;
	}

	public void setMacDataIn(byte[] macDataIn) {
		this.macDataIn = macDataIn;
	}

	/**
	 * The list keeps insertion order FF7B, FF1C, FF72, and each single-byte field becomes a
	 * one-byte value.
	 */
	public List<BERTLV> toTLVs() throws Exception {
		List<BERTLV> tlvs = new ArrayList<BERTLV>();
		tlvs.add(new BERTLV("FF7B", new byte[] { macKeyIndex }));
		tlvs.add(new BERTLV("FF1C", new byte[] { manufacturerCode }));
		// With no data set, the list holds just the two one-byte entries and no FF72.
		if (macDataIn != null) {
			tlvs.add(new BERTLV("FF72", macDataIn));
		}
		return tlvs;
	}
}
