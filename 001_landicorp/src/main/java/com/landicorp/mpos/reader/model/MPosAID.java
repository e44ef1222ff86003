/*
 * Carries one AID entry for the reader as up to three tags, built by toTLVs. Every field is an
 * optional byte array: a null field is left out. An object with nothing set gives an empty list.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

/**
 * One EMV application parameter set: AID (9F06), application version (9F09), floor limit (9F1B).
 */
public class MPosAID {

	private byte[] aid;

	private byte[] appVersion;

	private byte[] floorLimit;

	public byte[] getAid() {
		return aid;
	}

	public void setAid(byte[] aid) {
		this.aid = aid;
	}

	public byte[] getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(byte[] appVersion) {
		this.appVersion = appVersion;
	}

	public byte[] getFloorLimit() {
		return floorLimit;
	}

	public void setFloorLimit(byte[] floorLimit) {
		this.floorLimit = floorLimit;
	}

	/**
	 * EMV fixes sizes the bytes must already have: 9F09 takes two bytes and 9F1B takes four bytes
	 * of binary.
	 */
	public List<BERTLV> toTLVs() throws Exception {
		List<BERTLV> tlvs = new ArrayList<BERTLV>();
		if (aid != null) {
			tlvs.add(new BERTLV("9F06", aid));
		}
		if (appVersion != null) {
			tlvs.add(new BERTLV("9F09", appVersion));
		}
		if (floorLimit != null) {
			tlvs.add(new BERTLV("9F1B", floorLimit));
		}
		return tlvs;
	}
}
