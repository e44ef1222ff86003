/*
 * Holds one card read and its PIN block as plain mutable fields. Each field starts out null and is
 * filled through its setter, with no checks and no derived values. Each getter returns exactly
 * what was last set.
 */
package com.landicorp.android.mpos.newReader;

import com.landicorp.mpos.reader.BasicReaderListeners;

/**
 * 卡信息: what LandiReader read from a card (account, tracks, expiry, IC sequence number and tag 55 data, card
 * type) and the encrypted PIN block.
 */
public class MposCardInfo {

	private String account;

	private String track1Data;

	private String track2Data;

	private String track3Data;

	private String cardExpDate;

	private String icCardSeqNumber;

	/**
	 * Typed with the reader library's CardType, so IC_CARD, MAGNETIC_CARD and RF_CARD are the only
	 * non-null values this field can take.
	 */
	private BasicReaderListeners.CardType cardType;

	/**
	 * The setter stores the caller's array itself and the getter returns that same array, so later
	 * changes to it show up here. icTag55Data behaves the same way.
	 */
	private byte[] encrypPin;

	private byte[] icTag55Data;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getTrack1Data() {
		return track1Data;
	}

	public void setTrack1Data(String track1Data) {
		this.track1Data = track1Data;
	}

	public String getTrack2Data() {
		return track2Data;
	}

	public void setTrack2Data(String track2Data) {
		this.track2Data = track2Data;
	}

	public String getTrack3Data() {
		return track3Data;
	}

	public void setTrack3Data(String track3Data) {
		this.track3Data = track3Data;
	}

	public String getCardExpDate() {
		return cardExpDate;
	}

	public void setCardExpDate(String cardExpDate) {
		this.cardExpDate = cardExpDate;
	}

	public String getIcCardSeqNumber() {
		return icCardSeqNumber;
	}

	public void setIcCardSeqNumber(String icCardSeqNumber) {
		this.icCardSeqNumber = icCardSeqNumber;
	}

	public BasicReaderListeners.CardType getCardType() {
		return cardType;
	}

	public void setCardType(BasicReaderListeners.CardType cardType) {
		this.cardType = cardType;
	}

	public byte[] getEncrypPin() {
		return encrypPin;
	}

	public void setEncrypPin(byte[] encrypPin) {
		this.encrypPin = encrypPin;
	}

	public byte[] getIcTag55Data() {
		return icTag55Data;
	}

	public void setIcTag55Data(byte[] icTag55Data) {
		this.icTag55Data = icTag55Data;
	}
}
