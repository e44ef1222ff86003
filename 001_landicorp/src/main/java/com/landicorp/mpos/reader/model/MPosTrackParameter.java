/*
 * Carries a swipe-read request to the reader. All four fields are primitive bytes, so toTLVs
 * always sends all four tags, each one byte long, defaulting to 00.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

/**
 * Reading the tracks of the swiped card: track key index (FF7B), manufacturer code (FF1C), PAN cache flag (FF19),
 * timeout (FF06).
 */
public class MPosTrackParameter {

	private byte trackKeyIndex;

	private byte manufacturerCode;

	private byte panCache;

	/**
	 * A signed Java byte, so a timeout above 127 must be set through a cast, for example (byte)
	 * 200, which sends C8.
	 */
	private byte timeout;

	public byte getTrackKeyIndex() {
		return trackKeyIndex;
	}

	public void setTrackKeyIndex(byte trackKeyIndex) {
		this.trackKeyIndex = trackKeyIndex;
	}

	public byte getManufacturerCode() {
		return manufacturerCode;
	}

	public void setManufacturerCode(byte manufacturerCode) {
		this.manufacturerCode = manufacturerCode;
	}

	public byte getPanCache() {
		return panCache;
	}

	public void setPanCache(byte panCache) {
		this.panCache = panCache;
	}

	public byte getTimeout() {
		return timeout;
	}

	public void setTimeout(byte timeout) {
		this.timeout = timeout;
	}

	/**
	 * Order is FF7B, FF1C, FF19, FF06, with the first two in the same form as the MAC and PIN
	 * requests.
	 */
	public List<BERTLV> toTLVs() throws Exception {
		List<BERTLV> tlvs = new ArrayList<BERTLV>();
		tlvs.add(new BERTLV("FF7B", new byte[] { trackKeyIndex }));
		tlvs.add(new BERTLV("FF1C", new byte[] { manufacturerCode }));
		tlvs.add(new BERTLV("FF19", new byte[] { panCache }));
		tlvs.add(new BERTLV("FF06", new byte[] { timeout }));
		return tlvs;
	}
}
