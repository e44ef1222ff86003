/*
 * Plain holder of public fields with no accessors: text for serial numbers, versions and identity,
 * raw bytes for the parameter and key versions, and the capability object.
 */
package com.landicorp.mpos.reader.model;

/**
 * What the reader reports about itself (BasicReader.parseDeviceInfo fills it).
 */
public class MPosDeviceInfo {

	public String deviceSN;

	public String pinpadSN;

	public String userSoftVer;

	public String ctrlSoftVer;

	public String bootSoftVer;

	public String filesysSoftVer;

	public String terminalSn;

	public String clientSN;

	public String hardwareVer;

	public String hardwareSN;

	public String ksn;

	public String electPercent;

	public String productModel;

	public String macAddress;

	public String macName;

	public byte manufacturerCode;

	public byte[] emvParamVersion;

	public byte[] publicKeyVersion;

	/**
	 * MPosCapability offers no accessor for the bytes it wraps.
	 */
	public MPosCapability capability;
}
