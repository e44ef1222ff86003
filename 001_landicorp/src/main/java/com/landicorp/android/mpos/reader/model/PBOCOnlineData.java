package com.landicorp.android.mpos.reader.model;

/**
 * The host's answer to an online request: the authorisation response code and its TLV data (tags 91, 71, 72).
 */
public class PBOCOnlineData {

	private byte[] authRespCode;

	private byte[] onlineData;

	public byte[] getAuthRespCode() {
		return authRespCode;
	}

	public void setAuthRespCode(byte[] authRespCode) {
		this.authRespCode = authRespCode;
	}

	public byte[] getOnlineData() {
		return onlineData;
	}

	public void setOnlineData(byte[] onlineData) {
		this.onlineData = onlineData;
	}
}
