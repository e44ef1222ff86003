package com.landicorp.android.mpos.reader.model;

/**
 * Outcome of LandiMPos.onlineDataProcess: the card's decision and the IC card data of the response DOL.
 */
public class OnlineDataProcessResult {

	private OnlineDataProcessOption onlineDataProcessOption;

	private byte[] ICCardData;

	public OnlineDataProcessOption getOnlineDataProcessOption() {
		return onlineDataProcessOption;
	}

	public void setOnlineDataProcessOption(OnlineDataProcessOption onlineDataProcessOption) {
		this.onlineDataProcessOption = onlineDataProcessOption;
	}

	public byte[] getICCardData() {
		return ICCardData;
	}

	public void setICCardData(byte[] ICCardData) {
		this.ICCardData = ICCardData;
	}

	public enum OnlineDataProcessOption {
		APPROVE, DENIAL, IC_TRADE_FAILED
	}
}
