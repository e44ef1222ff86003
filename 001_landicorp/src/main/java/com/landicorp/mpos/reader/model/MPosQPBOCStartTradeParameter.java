/*
 * Carries the start of a contactless trade to the reader as a tag list built by toTLVs. The
 * strings are optional and are skipped while null. Trade type and online flag are raw bytes, so 9C
 * and FF18 are always sent, as 00 if never set. Unlike MPosEMVStartParameter, the online flag is
 * copied as given instead of being mapped from a boolean, and there are no forbid flags.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.ByteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Start of a qPBOC (contactless) trade: amount (9F02), other amount (9F03), date (9A), time (9F21), trade
 * type (9C), online flag (FF18).
 */
public class MPosQPBOCStartTradeParameter {

	/**
	 * EMV sizes 9F02 as six bytes, so a twelve-digit string such as 000000001000.
	 */
	private String tradeAmount;

	private String otherAmount;

	private String date;

	private String time;

	private byte tradeType;

	private byte onlineFlag;

	public String getTradeAmount() {
		return tradeAmount;
	}

	public void setTradeAmount(String tradeAmount) {
		this.tradeAmount = tradeAmount;
	}

	public String getOtherAmount() {
		return otherAmount;
	}

	public void setOtherAmount(String otherAmount) {
		this.otherAmount = otherAmount;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public byte getTradeType() {
		return tradeType;
	}

	public void setTradeType(byte tradeType) {
		this.tradeType = tradeType;
	}

	public byte getOnlineFlag() {
		return onlineFlag;
	}

	public void setOnlineFlag(byte onlineFlag) {
		this.onlineFlag = onlineFlag;
	}

	/**
	 * Strings are converted by ByteUtils.hex2byte before going in, in the order 9F02, 9F03, 9A,
	 * 9F21, then 9C and FF18.
	 */
	public List<BERTLV> toTLVs() throws Exception {
		List<BERTLV> tlvs = new ArrayList<BERTLV>();
		if (tradeAmount != null) {
			tlvs.add(new BERTLV("9F02", ByteUtils.hex2byte(tradeAmount)));
		}
		if (otherAmount != null) {
			tlvs.add(new BERTLV("9F03", ByteUtils.hex2byte(otherAmount)));
		}
		if (date != null) {
			tlvs.add(new BERTLV("9A", ByteUtils.hex2byte(date)));
		}
		if (time != null) {
			tlvs.add(new BERTLV("9F21", ByteUtils.hex2byte(time)));
		}
		tlvs.add(new BERTLV("9C", new byte[] { tradeType }));
		tlvs.add(new BERTLV("FF18", new byte[] { onlineFlag }));
		return tlvs;
	}
}
