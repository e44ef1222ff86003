package com.landicorp.mpos.reader.model;

/**
 * The AID to remove from the reader's AID list.
 */
public class MPosDeleteAIDParameter {

	private byte[] aid;

	public byte[] getAid() {
		return aid;
	}

	public void setAid(byte[] aid) {
		this.aid = aid;
	}
}
