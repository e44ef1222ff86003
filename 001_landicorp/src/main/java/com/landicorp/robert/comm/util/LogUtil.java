package com.landicorp.robert.comm.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the debug files of Logger: text lines and PCM data, each into a file of a directory.
 */
public class LogUtil {

	/**
	 * True when the directory exists afterwards, whether it was created now or before.
	 */
	public static boolean mkdirs(File dir) {
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * Appends one line "time message" to the text file.
	 */
	public static boolean writeLog(String dir, String fileName, String time, String message) {
		return writeLog(dir, fileName, (time + " " + message + "\r\n").getBytes(), true);
	}

	/**
	 * 16-bit PCM samples are written little-endian, as a .pcm/.wav reader expects them.
	 */
	public static boolean writeLog(String dir, String fileName, short[] data, boolean append) {
		byte[] bytes = new byte[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			bytes[2 * i] = (byte) data[i];
			bytes[2 * i + 1] = (byte) (data[i] >> 8);
		}
		return writeLog(dir, fileName, bytes, append);
	}

	/**
	 * With append false the file is started anew.
	 */
	public static boolean writeLog(String dir, String fileName, byte[] data, boolean append) {
		if (!mkdirs(new File(dir))) {
			return false;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(dir, fileName), append);
			out.write(data);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
