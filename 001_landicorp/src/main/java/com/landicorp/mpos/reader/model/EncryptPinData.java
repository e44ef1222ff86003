package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

/**
 * A PIN typed on the phone, to be encrypted by the reader with the PIN key of the index (FF7B), bound to the
 * card number (FF03); the PIN digits go under FF07.
 */
public class EncryptPinData {

	private byte pinKeyIndex;

	private String cardNO;

	private String pinData;

	public byte getPinKeyIndex() {
		return pinKeyIndex;
	}

	public void setPinKeyIndex(byte pinKeyIndex) {
		this.pinKeyIndex = pinKeyIndex;
	}

	public String getCardNO() {
		return cardNO;
	}

	public void setCardNO(String cardNO) {
		this.cardNO = cardNO;
	}

	public String getPinData() {
		return pinData;
	}

	public void setPinData(String pinData) {
		this.pinData = pinData;
	}

	public List<BERTLV> toTLVs() throws Exception {
		List<BERTLV> tlvs = new ArrayList<BERTLV>();
		tlvs.add(new BERTLV("FF7B", new byte[] { pinKeyIndex }));
		if (cardNO != null) {
			tlvs.add(new BERTLV("FF03", cardNO.getBytes("US-ASCII")));
		}
		if (pinData != null) {
			tlvs.add(new BERTLV("FF07", pinData.getBytes("US-ASCII")));
		}
		return tlvs;
	}
}
