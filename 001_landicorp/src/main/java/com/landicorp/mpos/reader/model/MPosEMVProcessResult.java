/*
 * Carries the result of EMV processing back to the caller as strings plus one enum, and builds no
 * tags. The card data sits beside the choice of cardholder verification. That choice can be passed
 * on through MPosCardHolderValidResult, which codes it for tag FF6C.
 */
package com.landicorp.mpos.reader.model;

/**
 * Outcome of the EMV processing step: how the cardholder is to be verified, and the card data.
 */
public class MPosEMVProcessResult {

	private String pan;

	private String panSerial;

	private String track2;

	/**
	 * Kept apart from track2, the second track in clear text.
	 */
	private String tracke2Cipher;

	private String cardHolderName;

	private String expireData;

	private String randomCode;

	private CardHolderAuthentication authentication;

	public String getPan() {
		return pan;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}

	public String getPanSerial() {
		return panSerial;
	}

	public void setPanSerial(String panSerial) {
		this.panSerial = panSerial;
	}

	public String getTrack2() {
		return track2;
	}

	public void setTrack2(String track2) {
		this.track2 = track2;
	}

	public String getTracke2Cipher() {
		return tracke2Cipher;
	}

	public void setTracke2Cipher(String tracke2Cipher) {
		this.tracke2Cipher = tracke2Cipher;
	}

	public String getCardHolderName() {
		return cardHolderName;
	}

	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}

	public String getExpireData() {
		return expireData;
	}

	public void setExpireData(String expireData) {
		this.expireData = expireData;
	}

	public String getRandomCode() {
		return randomCode;
	}

	public void setRandomCode(String randomCode) {
		this.randomCode = randomCode;
	}

	public CardHolderAuthentication getAuthentication() {
		return authentication;
	}

	public void setAuthentication(CardHolderAuthentication authentication) {
		this.authentication = authentication;
	}

	/**
	 * MPosCardHolderValidResult.wayCode sends ONLINE_PIN_AUTH as 01, OFFLINE_PIN_AUTH as 02,
	 * CREDENTIAL_AUTH as 05 and IC_FALL_BACK as FE. WITHOUT_ONLINE_PIN falls to the default and
	 * goes out as 00.
	 */
	public enum CardHolderAuthentication {
		ONLINE_PIN_AUTH, OFFLINE_PIN_AUTH, WITHOUT_ONLINE_PIN, CREDENTIAL_AUTH, IC_FALL_BACK
	}
}
