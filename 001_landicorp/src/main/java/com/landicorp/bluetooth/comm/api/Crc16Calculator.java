/*
 * Computes a 16-bit CRC over a byte array, most significant bit first, starting from 0xFFFF with
 * polynomial 0x1021 and no final XOR.
 */
package com.landicorp.bluetooth.comm.api;

public class Crc16Calculator {
	// CRC 多项式公式
	private int polynomial = 0x1021;

	public short crc16(byte[] bytes) {
		short crc = (short) 0xFFFF;

		for (int byteIndex = 0; byteIndex < bytes.length; byteIndex++) {
			crc ^= (bytes[byteIndex] << 8);
			for (int bitIndex = 0; bitIndex < 8; bitIndex++) {
				if ((crc & 0x8000) != 0) {
					crc = (short) ((crc << 1) ^ polynomial);
				} else {
					crc <<= 1;
				}
			}
		}
		// Returned as a signed short; an empty array gives (short) 0xFFFF, which is -1.
		return crc;
	}
}
