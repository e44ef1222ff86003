/*
 * Computes a CRC-16 over a byte array, most significant bit first, with polynomial 0x1021, initial
 * value 0xFFFF and no final XOR.
 */
package com.landicorp.bluetooth;

public class Crc16 {
	private int polynomial = 0x1021;

	public short crc16(byte[] bytes) {
		short crc = -1;
		int i, j;

		for (i = 0; i < bytes.length; i++) {
			crc ^= (bytes[i] << 8);
			for (j = 0; j < 8; j++) {
				if ((crc & 0x8000) != 0) {
					crc = (short) ((crc << 1) ^ 0x1021);
				} else {
					crc <<= 1;
				}
			}
		}

		return crc;
	}
}
