package com.landicorp.stubs;

import com.landicorp.bluetooth.Crc16;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in part: the mPOS card reader's side of a file download (firmware, parameters, fonts...)
 * as com.landicorp.bluetooth.BluetoothDownloader sends it, one request a data frame of the link:
 *   0x70 crcHi crcLo               a download starts (CRC-16 of the whole file)      -> no answer
 *   0x50 kind                      a file of that kind comes ('C' ctrl, 'U' user, 'P' parameters,
 *                                  'D' font, ... 'N' other)                          -> 0x50 crcHi crcLo
 *                                  frameHi frameLo: the CRC of the file of that kind it holds and
 *                                  how many 4 KB frames of it (0xFFFF: it holds none)
 *   0x06 crcHi crcLo length(4)     the file's CRC-16 and length                       -> 0x06
 *   frameHi frameLo last 0x00 data the next part of the file                          -> no answer
 *   0x60 0x55 0x55 0x55 0x55       the download ends                                  -> no answer
 * A file is kept when all its bytes came and their CRC-16 is the one announced; a file it already
 * holds (same CRC and length) is not sent again and stays kept. Use: reader.handler(new DownloadHandler()).
 */
public class DownloadHandler implements CommandHandler {

	private static final int FRAME_SIZE = 4096;

	private final Map<Byte, byte[]> held = new HashMap<>();
	private final List<byte[]> files = new ArrayList<>();
	private byte kind;
	private ByteArrayOutputStream file;
	private int length;
	private short crc;

	/** Every file kept, in the order they were completed. */
	public synchronized List<byte[]> files() {
		return new ArrayList<>(files);
	}

	@Override
	public synchronized byte[] answer(byte[] request) {
		if (file != null && file.size() < length) {
			file.write(request, 4, request.length - 4);
			if (file.size() >= length) {
				keep(file.toByteArray());
			}
			return null;
		}
		switch (request[0]) {
		case 0x50:
			kind = request[1];
			byte[] have = held.get(kind);
			if (have == null) {
				return new byte[] { 0x50, 0, 0, (byte) 0xFF, (byte) 0xFF };
			}
			short c = new Crc16().crc16(have);
			int frames = (have.length + FRAME_SIZE - 1) / FRAME_SIZE;
			return new byte[] { 0x50, (byte) (c >> 8), (byte) c, (byte) (frames >> 8), (byte) frames };
		case 0x06:
			crc = (short) (((request[1] & 0xFF) << 8) | (request[2] & 0xFF));
			length = ((request[3] & 0xFF) << 24) | ((request[4] & 0xFF) << 16) | ((request[5] & 0xFF) << 8) | (request[6] & 0xFF);
			have = held.get(kind);
			if (have != null && have.length == length && new Crc16().crc16(have) == crc) {
				file = null;
				files.add(have);
			} else {
				file = new ByteArrayOutputStream();
			}
			return new byte[] { 0x06 };
		default: // 0x70 start, 0x60 end: the ACK is the answer
			return null;
		}
	}

	private void keep(byte[] data) {
		file = null;
		if (data.length == length && new Crc16().crc16(data) == crc) {
			held.put(kind, data);
			files.add(data);
		}
	}
}
