/*
 * Holds the device details as plain fields that are set one at a time, with no validation. The
 * strings start as null and the battery percentage starts as 0.
 */
package com.landicorp.android.mpos.newReader;

/**
 * 终端信息: what LandiReader.getDeviceInfo reports (client and Landi serial numbers, software versions, Bluetooth
 * address, device type, battery percentage).
 */
public class MposDeviceInfo {

	private String CSN;

	private String landiSn;

	private String bootVer;

	private String ctrlVer;

	private String userVer;

	private String btMac;

	private String devTyoe;

	/**
	 * A plain int that defaults to 0, so an unset value reads the same as an empty battery. No
	 * range is enforced, so nothing here stops a value outside 0 to 100.
	 */
	private int batteryPercent;

	public String getCSN() {
		return CSN;
	}

	public void setCSN(String CSN) {
		this.CSN = CSN;
	}

	public String getLandiSn() {
		return landiSn;
	}

	public void setLandiSn(String landiSn) {
		this.landiSn = landiSn;
	}

	public String getBootVer() {
		return bootVer;
	}

	public void setBootVer(String bootVer) {
		this.bootVer = bootVer;
	}

	public String getCtrlVer() {
		return ctrlVer;
	}

	public void setCtrlVer(String ctrlVer) {
		this.ctrlVer = ctrlVer;
	}

	public String getUserVer() {
		return userVer;
	}

	public void setUserVer(String userVer) {
		this.userVer = userVer;
	}

	public String getBtMac() {
		return btMac;
	}

	public void setBtMac(String btMac) {
		this.btMac = btMac;
	}

	public String getDevTyoe() {
		return devTyoe;
	}

	public void setDevTyoe(String devTyoe) {
		this.devTyoe = devTyoe;
	}

	public int getBatteryPercent() {
		return batteryPercent;
	}

	public void setBatteryPercent(int batteryPercent) {
		this.batteryPercent = batteryPercent;
	}
}
