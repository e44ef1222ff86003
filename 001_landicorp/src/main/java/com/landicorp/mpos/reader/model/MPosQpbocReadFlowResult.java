/*
 * Holds one offline flow record read from the reader. The record keeps its raw flow and user bytes
 * beside separate text fields for the card number, amount, currency, expiry and posting date and
 * time. It is a pure output holder, sending nothing to the reader.
 */
package com.landicorp.mpos.reader.model;

/**
 * One offline (qPBOC) flow record read back from the reader.
 */
public class MPosQpbocReadFlowResult {

	/**
	 * The record's raw bytes, kept as the reader returned them.
	 */
	private byte[] flowData;

	private byte[] userData;

	private String pan;

	private String panSerial;

	private String amount;

	/**
	 * Currency as a string, read back beside amount.
	 */
	private String moneyCode;

	private String cardExpireDate;

	/**
	 * Date and time of posting are kept as two separate strings, postDate and postTime.
	 */
	private String postDate;

	private String postTime;

	public byte[] getFlowData() {
		return flowData;
	}

	public void setFlowData(byte[] flowData) {
		this.flowData = flowData;
	}

	public byte[] getUserData() {
		return userData;
	}

	public void setUserData(byte[] userData) {
		this.userData = userData;
	}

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

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getMoneyCode() {
		return moneyCode;
	}

	public void setMoneyCode(String moneyCode) {
		this.moneyCode = moneyCode;
	}

	public String getCardExpireDate() {
		return cardExpireDate;
	}

	public void setCardExpireDate(String cardExpireDate) {
		this.cardExpireDate = cardExpireDate;
	}

	public String getPostDate() {
		return postDate;
	}

	public void setPostDate(String postDate) {
		this.postDate = postDate;
	}

	public String getPostTime() {
		return postTime;
	}

	public void setPostTime(String postTime) {
		this.postTime = postTime;
	}
}
