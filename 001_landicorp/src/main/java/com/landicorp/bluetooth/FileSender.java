/*
 * Sends each entry of a directory over an open Bluetooth socket, all inside the constructor, with
 * one BluetoothDownloader per file. A HandOn thread reads the socket meanwhile and hands incoming
 * bytes to whichever downloader is current. The loop stops at the first failure, leaving the
 * outcome in the public failed flag and resultMessage text.
 */
package com.landicorp.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class FileSender {
	/**
	 * Texts are appended with no separator, one per file, so two good files give tmsSend
	 * successful twice in a row.
	 */
	public String resultMessage = "";
	public int failed = 0;
	private static final String TAG = "L_tmsSend";

	public FileSender(BluetoothSocket bluetoothSocket, String path) {
		if ((bluetoothSocket == null) || (path == null)) {
			LogUtil2.error(TAG, "(bluetoothSocket==null)||(path==null)");
			failed = 1;
			resultMessage += "bluetoothSocket=null||path=null";
			return;
		}
		LogUtil2.debug(TAG, "bluetoothSocket=" + bluetoothSocket + ",path=" + path);
		File file = new File(path);
		// listFiles returns null when the path is not a readable directory; an empty directory
		// skips the loop, leaving failed at 0 and resultMessage empty.
		File files[] = file.listFiles();
		if (null == files) {
			resultMessage += "path error";
			failed = 1;
			return;
		}

		HandOn handOn = new HandOn(bluetoothSocket);
		handOn.start();
		for (int i = 0; i < files.length; i++) {
			LogUtil2.debug(TAG, "i=" + i + ",file name=" + files[i].getName());
			String filePath = files[i].getAbsolutePath();
			LogUtil2.debug(TAG, "i=" + i + ",filePath=" + filePath);
			BluetoothDownloader landi_download = new BluetoothDownloader(bluetoothSocket, filePath);
			// Set before downloadFile so the reader routes replies to this file's downloader.
			handOn.downloader = landi_download;
			int ret = landi_download.downloadFile(filePath, null);
			if (ret != 0) {
				LogUtil2.error(TAG, "landi_download.downLoad failed,ret=" + ret);
				// Codes -6, -8 and any other unlisted code give the unknown error text.
				switch (ret) {
				case -1:
					resultMessage += "unsurpported file error";
					break;
				case -2:
					resultMessage += "handshark error";
					break;
				case -3:
					resultMessage += "file path error";
					break;
				case -4:
					resultMessage += "Failed to operate the file";
					break;
				case -5:
					resultMessage += "file transmit error";
					break;
				case -7:
					resultMessage += "it is downloading currently, it can not download now.";
					break;
				case -8:
				default:
					resultMessage += "unknown error";
					break;
				}
				failed = 1;
			} else {
				resultMessage += "tmsSend successful";
				failed = 0;
			}

			landi_download.endDownload();
			if (failed != 0) {
				LogUtil2.error(TAG, "i=" + i + ",download error happen");
				break;
			}
		}
		handOn.interrupt();
	}

	/**
	 * Hands what the device sends on the socket to the current downloader, as the Bluetooth
	 * managers' read threads do while they download; one for the socket, until interrupted.
	 */
	static class HandOn extends Thread {
		private final BluetoothSocket socket;
		volatile BluetoothDownloader downloader;

		HandOn(BluetoothSocket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			byte[] buffer = new byte[4096];
			try {
				InputStream in = socket.getInputStream();
				while (!isInterrupted()) {
					// Polling available() with a short sleep keeps read from blocking, so an
					// interrupt is seen within about 5 ms.
					if (in.available() == 0) {
						Thread.sleep(5);
						continue;
					}
					int len = in.read(buffer);
					BluetoothDownloader current = downloader;
					// Bytes arriving while no downloader or handler is set are dropped; the copy
					// lets the buffer be reused by the next read.
					if (len > 0 && current != null && current.unpackHandler != null) {
						current.unpackHandler.obtainMessage(2, len, -1, Arrays.copyOf(buffer, len)).sendToTarget();
					}
				}
			} catch (IOException e) {
				LogUtil2.error(TAG, "read failed: " + e.getMessage());
			} catch (InterruptedException e) {
				// the sending is over
			}
		}
	}
}
