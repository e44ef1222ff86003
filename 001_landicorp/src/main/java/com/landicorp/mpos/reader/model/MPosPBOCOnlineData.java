/*
 * Carries the issuer's answer to the reader as up to four tags built by toTLVs. Every field is an
 * optional byte array, left out while null. If none is set, the list is empty. Tags keep the order
 * 8A, 91, 71, 72.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

/**
 * The issuer's answer for the second half of the EMV flow: authorisation response code (8A), issuer
 * authentication data (91), issuer scripts (71, 72).
 */
public class MPosPBOCOnlineData {

	/**
	 * EMV codes 8A as two ASCII characters, so an approval "00" is set as the bytes 30 30 and not
	 * as 00 00.
	 */
	private byte[] authorizationRespCode;

	private byte[] issuerAuthentication;

	/**
	 * The bytes go into the list under tag 71 unchanged, and script72 goes under tag 72 the same
	 * way.
	 */
	private byte[] script71;

	private byte[] script72;

	public byte[] getAuthorizationRespCode() {
		return authorizationRespCode;
	}

	public void setAuthorizationRespCode(byte[] authorizationRespCode) {
		this.authorizationRespCode = authorizationRespCode;
	}

	public byte[] getIssuerAuthentication() {
		return issuerAuthentication;
	}

	public void setIssuerAuthentication(byte[] issuerAuthentication) {
		this.issuerAuthentication = issuerAuthentication;
	}

	public byte[] getScript71() {
		return script71;
	}

	public void setScript71(byte[] script71) {
		this.script71 = script71;
	}

	public byte[] getScript72() {
		return script72;
	}

	public void setScript72(byte[] script72) {
		this.script72 = script72;
	}

	public List<BERTLV> toTLVs() throws Exception {
		List<BERTLV> tlvs = new ArrayList<BERTLV>();
		if (authorizationRespCode != null) {
			tlvs.add(new BERTLV("8A", authorizationRespCode));
		}
		if (issuerAuthentication != null) {
			tlvs.add(new BERTLV("91", issuerAuthentication));
		}
		if (script71 != null) {
			tlvs.add(new BERTLV("71", script71));
		}
		if (script72 != null) {
			tlvs.add(new BERTLV("72", script72));
		}
		return tlvs;
	}
}
