/*
 * Carries the start of an EMV trade to the reader as a tag list built by toTLVs. The four strings
 * are optional and become tags only when non-null. The transaction type and force-online flag are
 * primitives, so 9C and FF18 are always present. The three forbid flags hold the interfaces the
 * reader must not accept, and toTLVs leaves them out.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.ByteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Start of an EMV trade: amount (9F02), other amount (9F03), date YYMMDD (9A), time hhmmss (9F21) as digit
 * strings, transaction type (9C), force-online flag (FF18). The forbidden interfaces travel in P2.
 */
public class MPosEMVStartParameter {

	/**
	 * EMV sizes 9F02 as six bytes of BCD, so the string needs twelve digits, for example
	 * 000000001000.
	 */
	private String authorizedAmount;

	private String otherAmount;

	/**
	 * Six digits such as 250131 for YYMMDD, giving the three bytes EMV expects for 9A; time
	 * likewise takes six digits for 9F21.
	 */
	private String date;

	private String time;

	/**
	 * Left at 0, the default, tag 9C still goes out as 00.
	 */
	private byte transactionType;

	private boolean forceOnline;

	private boolean forbidContactCard;

	private boolean forbidContactlessCard;

	private boolean forbidMagicCard;

	public String getAuthorizedAmount() {
		return authorizedAmount;
	}

	public void setAuthorizedAmount(String authorizedAmount) {
		this.authorizedAmount = authorizedAmount;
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

	public byte getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(byte transactionType) {
		this.transactionType = transactionType;
	}

	public boolean isForceOnline() {
		return forceOnline;
	}

	public void setForceOnline(boolean forceOnline) {
		this.forceOnline = forceOnline;
	}

	public boolean isForbidContactCard() {
		return forbidContactCard;
	}

	public void setForbidContactCard(boolean forbidContactCard) {
		this.forbidContactCard = forbidContactCard;
	}

	public boolean isForbidContactlessCard() {
		return forbidContactlessCard;
	}

	public void setForbidContactlessCard(boolean forbidContactlessCard) {
		this.forbidContactlessCard = forbidContactlessCard;
	}

	public boolean isForbidMagicCard() {
		return forbidMagicCard;
	}

	public void setForbidMagicCard(boolean forbidMagicCard) {
		this.forbidMagicCard = forbidMagicCard;
	}

	/**
	 * Each string is turned into bytes by ByteUtils.hex2byte, so its contents must be what that
	 * method accepts.
	 */
	public List<BERTLV> toTLVs() throws Exception {
		List<BERTLV> tlvs = new ArrayList<BERTLV>();
		if (authorizedAmount != null) {
			tlvs.add(new BERTLV("9F02", ByteUtils.hex2byte(authorizedAmount)));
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
		tlvs.add(new BERTLV("9C", new byte[] { transactionType }));
		// The boolean is mapped to one byte: true sends 01 and false sends 00.
		tlvs.add(new BERTLV("FF18", new byte[] { (byte) (forceOnline ? 1 : 0) }));
		return tlvs;
	}
}
