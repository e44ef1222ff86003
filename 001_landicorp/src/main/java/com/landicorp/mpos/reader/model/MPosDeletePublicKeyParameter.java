/*
 * Names a CA public key to remove by the same RID and index tags used when
 * MPosAddPublicKeyParameter loads it. The index is always sent, as 00 when unset.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

/**
 * The CA public key to remove: RID (9F06) and index (9F22).
 */
public class MPosDeletePublicKeyParameter {

	private byte[] rid;

	private byte index;

	public byte[] getRid() {
		return rid;
	}

	public void setRid(byte[] rid) {
		this.rid = rid;
	}

	public byte getIndex() {
		return index;
	}

	public void setIndex(byte index) {
		this.index = index;
	}

	/**
	 * A null RID gives a list holding only 9F22.
	 */
	public List<BERTLV> toTLVs() throws Exception {
		List<BERTLV> tlvs = new ArrayList<BERTLV>();
		if (rid != null) {
			tlvs.add(new BERTLV("9F06", rid));
		}
		tlvs.add(new BERTLV("9F22", new byte[] { index }));
		return tlvs;
	}
}
