/*
 * Carries the result of application selection back to the caller. There is one enum outcome, the
 * card data read so far as strings, and a list of candidate applications. It builds no tags
 * itself.
 */
package com.landicorp.mpos.reader.model;

import java.util.List;

/**
 * Outcome of the application selection (EMV trade start, final select) and the card data read so far.
 */
public class MPosSelectApplicationResult {

	private String pan;

	private String panSerial;

	private String track2;

	private String tracke2Cipher;

	private String cardHolderName;

	private String expireDate;

	private String randomCode;

	/**
	 * Each entry is an MPosCandidateAID, the type whose toTLVs sends its AID as 9F06. An entry
	 * from this list can therefore be handed back as it is for the final select. The list may be
	 * null when no candidates were set.
	 */
	private List<MPosCandidateAID> aids;

	private SelectApplication result;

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

	public String getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(String expireDate) {
		this.expireDate = expireDate;
	}

	public String getRandomCode() {
		return randomCode;
	}

	public void setRandomCode(String randomCode) {
		this.randomCode = randomCode;
	}

	public List<MPosCandidateAID> getAids() {
		return aids;
	}

	public void setAids(List<MPosCandidateAID> aids) {
		this.aids = aids;
	}

	public SelectApplication getResult() {
		return result;
	}

	public void setResult(SelectApplication result) {
		this.result = result;
	}

	/**
	 * IC_CARD_FALLBACK sits beside the two selection outcomes, matching the fallback values in the
	 * other EMV result enums.
	 */
	public enum SelectApplication {
		SELECT_COMPLETE, SELECT_MANUAL, IC_CARD_FALLBACK
	}
}
