package com.landicorp.android.mpos.reader.model;

/**
 * PIN entry on the reader (LandiMPos.inputPin): amount as 12 digits, the card number the PIN block is bound to,
 * timeout in seconds.
 */
public class InputPinParameter {

	private String amount;

	private String cardNO;

	private int timeout;

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getCardNO() {
		return cardNO;
	}

	public void setCardNO(String cardNO) {
		this.cardNO = cardNO;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
