package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

/**
 * The application chosen from the candidate list for the final select (9F06).
 */
public class MPosCandidateAID {

	private byte[] aid;

	public byte[] getAid() {
		return aid;
	}

	public void setAid(byte[] aid) {
		this.aid = aid;
	}

	public List<BERTLV> toTLVs() throws Exception {
		List<BERTLV> tlvs = new ArrayList<BERTLV>();
		if (aid != null) {
			tlvs.add(new BERTLV("9F06", aid));
		}
		return tlvs;
	}
}
