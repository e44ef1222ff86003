package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

/**
 * PIN entry on the reader: PIN key index (FF7B), manufacturer code (FF1C), timeout in seconds (FF06),
 * amount shown (9F02) and the card number the PIN block is bound to (FF03).
 */
public class MPosInputPinDataIn {

	private byte pinKeyIndex;

	private byte manufacturerCode;

	private byte timeout;

	private byte[] amount;

	private String cardNO;

	public byte getPinKeyIndex() {
		return pinKeyIndex;
	}

	public void setPinKeyIndex(byte pinKeyIndex) {
		this.pinKeyIndex = pinKeyIndex;
	}

	public byte getManufacturerCode() {
		return manufacturerCode;
	}

	public void setManufacturerCode(byte manufacturerCode) {
		this.manufacturerCode = manufacturerCode;
	}

	public byte getTimeout() {
		return timeout;
	}

	public void setTimeout(byte timeout) {
		this.timeout = timeout;
	}

	public byte[] getAmount() {
		return amount;
	}

	public void setAmount(byte[] amount) {
		this.amount = amount;
	}

	public String getCardNO() {
		return cardNO;
	}

	public void setCardNO(String cardNO) {
		this.cardNO = cardNO;
	}

	public List<BERTLV> toTLVs() throws Exception {
		List<BERTLV> tlvs = new ArrayList<BERTLV>();
		tlvs.add(new BERTLV("FF7B", new byte[] { pinKeyIndex }));
		tlvs.add(new BERTLV("FF1C", new byte[] { manufacturerCode }));
		tlvs.add(new BERTLV("FF06", new byte[] { timeout }));
		if (amount != null) {
			tlvs.add(new BERTLV("9F02", amount));
		}
		if (cardNO != null) {
			tlvs.add(new BERTLV("FF03", cardNO.getBytes("US-ASCII")));
		}
		return tlvs;
	}
}
