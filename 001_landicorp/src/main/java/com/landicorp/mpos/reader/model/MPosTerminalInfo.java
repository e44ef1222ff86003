/*
 * Carries terminal and merchant data to the reader as up to three tags. Each string is optional
 * and is left out while null.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

/**
 * Terminal data for the reader: merchant identifier (9F16), merchant name (9F4E, GB2312) and terminal identification (9F1C).
 */
public class MPosTerminalInfo {

	private String merchantId;

	private String merchantName;

	private String terminalId;

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public String getTerminalId() {
		return terminalId;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	/**
	 * Identifiers are encoded as US-ASCII, where Java replaces characters it cannot map with '?'.
	 * The name is encoded as GB2312, where each Chinese character takes two bytes, so a
	 * two-character name gives four.
	 */
	public List<BERTLV> toTLVs() throws Exception {
		List<BERTLV> tlvs = new ArrayList<BERTLV>();
		if (merchantId != null) {
			tlvs.add(new BERTLV("9F16", merchantId.getBytes("US-ASCII")));
		}
		if (merchantName != null) {
			tlvs.add(new BERTLV("9F4E", merchantName.getBytes("GB2312")));
		}
		if (terminalId != null) {
			tlvs.add(new BERTLV("9F1C", terminalId.getBytes("US-ASCII")));
		}
		return tlvs;
	}
}
