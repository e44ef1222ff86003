/*
 * Plain holder for values kept in the reader: five text fields and one raw byte array, each with a
 * getter and a setter. Nothing is checked, so every field stays null until it is set.
 */
package com.landicorp.mpos.reader.model;

/**
 * User data kept in the reader: trace and batch numbers, merchant and terminal, taximeter record.
 */
public class UserData {

	private String traceNo;

	private String batchNo;

	private String merchantName;

	private String merchantNo;

	private String terminalNo;

	private byte[] taximeterData;

	public String getTraceNo() {
		return traceNo;
	}

	public void setTraceNo(String traceNo) {
		this.traceNo = traceNo;
	}

	public String getBatchNo() {
		return batchNo;
	}

	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public String getMerchantNo() {
		return merchantNo;
	}

	public void setMerchantNo(String merchantNo) {
		this.merchantNo = merchantNo;
	}

	public String getTerminalNo() {
		return terminalNo;
	}

	public void setTerminalNo(String terminalNo) {
		this.terminalNo = terminalNo;
	}

	public byte[] getTaximeterData() {
		return taximeterData;
	}

	/**
	 * The array is stored as passed, not copied, so later changes the caller makes to it show
	 * through getTaximeterData.
	 */
	public void setTaximeterData(byte[] taximeterData) {
		this.taximeterData = taximeterData;
	}
}
