package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.BasicReaderListeners;

/**
 * Authentication of one sector of an M1 (Mifare) card with key A or key B.
 */
public class M1CardAuthModel {

	private String cardCrypt;

	private int sectorNo;

	private BasicReaderListeners.CryptType cyptType;

	public String getCardCrypt() {
		return cardCrypt;
	}

	public void setCardCrypt(String cardCrypt) {
		this.cardCrypt = cardCrypt;
	}

	public int getSectorNo() {
		return sectorNo;
	}

	public void setSectorNo(int sectorNo) {
		this.sectorNo = sectorNo;
	}

	public BasicReaderListeners.CryptType getCyptType() {
		return cyptType;
	}

	public void setCyptType(BasicReaderListeners.CryptType cyptType) {
		this.cyptType = cyptType;
	}
}
