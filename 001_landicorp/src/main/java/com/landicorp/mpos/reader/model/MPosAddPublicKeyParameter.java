/*
 * Carries one CA public key to the reader as a tag list. Every byte-array field is optional and is
 * left out while null. The index is a primitive byte, so 9F22 is always sent, as 00 if never set.
 * MPosDeletePublicKeyParameter names a key with the same 9F06 and 9F22 pair.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

/**
 * A CA public key: RID (9F06), index (9F22), modulus (DF02), hash (DF03), exponent (DF04), expiry date (DF05).
 */
public class MPosAddPublicKeyParameter {

	/**
	 * Under EMV a RID is five bytes, the first part of an AID.
	 */
	private byte[] rid;

	/**
	 * Only one byte wide, so indexes above 127 must be set through a cast, for example (byte)
	 * 0xF8.
	 */
	private byte index;

	private byte[] modulus;

	private byte[] checkSum;

	private byte[] exponent;

	private byte[] expireDate;

	public byte[] getRid() {
		return rid;
	}

	public void setRid(byte[] rid) {
		this.rid = rid;
	}

	public byte getIndex() {
		return index;
	}

	public void setIndex(byte index) {
		this.index = index;
	}

	public byte[] getModulus() {
		return modulus;
	}

	public void setModulus(byte[] modulus) {
		this.modulus = modulus;
	}

	public byte[] getCheckSum() {
		return checkSum;
	}

	public void setCheckSum(byte[] checkSum) {
		this.checkSum = checkSum;
	}

	public byte[] getExponent() {
		return exponent;
	}

	public void setExponent(byte[] exponent) {
		this.exponent = exponent;
	}

	public byte[] getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(byte[] expireDate) {
		this.expireDate = expireDate;
	}

	/**
	 * Entries follow the order 9F06, 9F22, DF02, DF03, DF04, DF05, with absent ones simply
	 * skipped.
	 */
	public List<BERTLV> toTLVs() throws Exception {
		List<BERTLV> tlvs = new ArrayList<BERTLV>();
		if (rid != null) {
			tlvs.add(new BERTLV("9F06", rid));
		}
		tlvs.add(new BERTLV("9F22", new byte[] { index }));
		if (modulus != null) {
			tlvs.add(new BERTLV("DF02", modulus));
		}
		if (checkSum != null) {
			tlvs.add(new BERTLV("DF03", checkSum));
		}
		if (exponent != null) {
			tlvs.add(new BERTLV("DF04", exponent));
		}
		if (expireDate != null) {
			tlvs.add(new BERTLV("DF05", expireDate));
		}
		return tlvs;
	}
}
