package com.landicorp.mpos.reader.model;

/**
 * Outcome of the EMV trade after cardholder verification, with the online DOL data (with and without its
 * leading byte).
 */
public class MPosEMVContinueTradeResult {

	private EMVContinueTradeOption option;

	private byte[] dol;

	private byte[] dolWithTag;

	public EMVContinueTradeOption getOption() {
		return option;
	}

	public void setOption(EMVContinueTradeOption option) {
		this.option = option;
	}

	public byte[] getDol() {
		return dol;
	}

	public void setDol(byte[] dol) {
		this.dol = dol;
	}

	public byte[] getDolWithTag() {
		return dolWithTag;
	}

	public void setDolWithTag(byte[] dolWithTag) {
		this.dolWithTag = dolWithTag;
	}

	public enum EMVContinueTradeOption {
		APPROVE, DENIAL, ONLINE_REQUEST, IC_FALL_BACK
	}
}
