package com.landicorp.android.mpos.reader.model;

/**
 * Outcome of LandiMPos.startPBOC / continuePBOC: the trade option, the PIN block (null without online PIN) and
 * the IC card data of the online DOL.
 */
public class StartPBOCResult {

	private StartPBOCResultOption option;

	private byte[] pwdData;

	private byte[] ICCardData;

	public StartPBOCResultOption getOption() {
		return option;
	}

	public void setOption(StartPBOCResultOption option) {
		this.option = option;
	}

	public byte[] getPwdData() {
		return pwdData;
	}

	public void setPwdData(byte[] pwdData) {
		this.pwdData = pwdData;
	}

	public byte[] getICCardData() {
		return ICCardData;
	}

	public void setICCardData(byte[] ICCardData) {
		this.ICCardData = ICCardData;
	}

	public enum StartPBOCResultOption {
		APPROVE, DENIAL, IC_FALL_BACK, ONLINE_REQUEST
	}
}
