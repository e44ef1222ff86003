package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.os.ConditionVariable;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads files to the device in a framed exchange and reads each reply from receiveBuffer2
 * after downloadCondition opens.
 */
@SuppressLint("DefaultLocale")

public class BluetoothCommManager extends CommunicationManagerBase {
	private int state = 0;
	private boolean downloadIdle = true;
	public static final int STATE_CONNECTED = 2;
	private int downloadMode = 0;
	private List<Byte> downloadBuffer = new ArrayList<Byte>();
	private ConditionVariable downloadCondition = null;
	private byte[] receiveBuffer2 = new byte[512];
	private int downloadOffset = 0;
	private boolean downloading = false;
	private boolean downloadAborted = false;
	private DownloadCallback downloadCallback = null;
	private DownloadCallback pendingCallback = null;
	private int totalFrameCount = 0;
	private int downloadTotal = 0;
	private boolean downloadStarted = false;
	private int currentFrame = 0;
	private int downloadReceived = 0;

	private DownloadState downloadState = DownloadState.DOWNLOAD_START;

	private enum ProcessState {
		NOTSTART, START, FINISHED
	}

	private enum DownloadState {
		DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
	}

	private enum FrameField {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}

	/**
	 * Reads the file, checks it and picks the part matching hardcfg before starting the download.
	 * Every failure is reported through the callback on a new thread, so it can arrive after this
	 * method returns.
	 */
	private void downloadFile(String filePath, DownloadCallback callback, String hardcfg) {
		BluetoothLogger.debug("BluetoothCommManager", com.landicorp.common.LogPrefix.get()+"filePath="+filePath+",hardcfg="+hardcfg);
		downloadMode = 0;
		pendingCallback = callback;
		downloadCallback = callback;
		// Only the exact suffixes "NLP" and "nlp" select downloadMode 1, so mixed case such as
		// "Nlp" stays 0.
		if (filePath.endsWith("NLP") || filePath.endsWith("nlp")) {
			BluetoothLogger.debug("BluetoothCommManager", com.landicorp.common.LogPrefix.get()+"newLand download--0");
			downloadMode = 1;
		}
		byte[] fileData = readDownloadFile(filePath);
		int fileLength = fileData.length;
		// A single byte holds an error code instead of file data
		if (fileLength == 1) {
			BluetoothLogger.debug("BluetoothCommManager", com.landicorp.common.LogPrefix.get()+"downLoad FileNotFoundException");
			switch (fileData[0]) {
				case 1:
					new Thread() {
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadError(-4);
							}
						}
					}.start();
					break;
				case 2:
					new Thread() {
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadError(-5);
							}
						}
					}.start();
					break;
				default:
					break;
			}
			return;
		}
		// Files shorter than 16 bytes end with error -1.
		if (fileLength < 16) {
			BluetoothLogger.error("BluetoothCommManager", com.landicorp.common.LogPrefix.get()+"fileLen<16, no surport this file");
			new Thread() {
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-1);
					}
				}
			}.start();
			return;
		}
		byte[] matchedData = selectMatchingFile(fileData, hardcfg);
		// A single byte 1 from selectMatchingFile means no part matches hardcfg, which is reported
		// as -18.
		if (matchedData.length == 1 && matchedData[0] == 1) {
			BluetoothLogger.error("BluetoothCommManager", com.landicorp.common.LogPrefix.get()+"NOT_FIND_MATCH_FILE");
			new Thread() {
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-18);
					}
				}
			}.start();
			return;
		}
		startDownload(matchedData, callback);
	}

	/**
	 * Sends data to the device: a two-byte handshake naming the type, then an info frame with
	 * CRC16 and length, then the data in frames. Returns 0 after the last frame and -1 on any
	 * failure. length must not exceed data.length, or the copy loop indexes past the array.
	 */
	private int downloadData(byte[] data, int type, int length) {
		BluetoothLogger.debug("BluetoothCommManager", com.landicorp.common.LogPrefix.get()+"begin,type="+type);
		int i = 0;
		downloadState = DownloadState.DOWNLOAD_START;
		downloadIdle = false;
		downloadAborted = false;
		downloadOffset = 0;
		// Zeroing the reply buffer means that if no reply is stored, byte 0 is 0 and fails the
		// 0x50 check below.
		for (i = 0; i < receiveBuffer2.length; i++)
			receiveBuffer2[i] = (byte) (0x0);
		downloadBuffer.clear();
		downloadBuffer.add((byte) (0x50));

		// Each supported type maps to one command byte after 0x50, and types 50 and 51 share a
		// byte. Any other type, including 3, ends with error -1.
		if (type == 0) {
			downloadBuffer.add((byte) 0x43);
		} else if (type == 1) {
			downloadBuffer.add((byte) 0x55);
		} else if (type == 2) {
			downloadBuffer.add((byte) 0x50);
		} else if (type == 4) {
			downloadBuffer.add((byte) 0x44);
		} else if (type == 5) {
			downloadBuffer.add((byte) 0x47);
		} else if (type == 6) {
			downloadBuffer.add((byte) 0x48);
		} else if (type == 7) {
			downloadBuffer.add((byte) 0x4f);
		} else if (type == 8) {
			downloadBuffer.add((byte) 0x51);
		} else if (type == 9) {
			downloadBuffer.add((byte) 0x49);
		} else if (type == 50) {
			downloadBuffer.add((byte) 0x4e);
		} else if (type == 51) {
			downloadBuffer.add((byte) 0x4e);
		} else {
			BluetoothLogger.error("BluetoothCommManager", com.landicorp.common.LogPrefix.get()+"no surport type");
			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-1);
					}
				}
			}.start();
			return -1;
		}
		downloadIdle = true;
		// Handshake and info frames get 5 seconds to send, while data blocks get 1 second.
		if (exchangeData3(downloadBuffer, 5000L) < 0) {
			BluetoothLogger.error("BluetoothCommManager", com.landicorp.common.LogPrefix.get()
					+ "downloadSendData failed");
			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-3);
					}
				}
			}.start();
			return -1;
		}

		BluetoothLogger.debug("BluetoothCommManager", com.landicorp.common.LogPrefix.get()+"mDownLoadCondition block");
		// block returns when the condition is opened or after 10 seconds, and close rearms it for
		// the next wait. A wait that times out leaves downloadState unchanged unless another
		// thread sets it. At this first wait that is DOWNLOAD_START, which lands in the default
		// error branch.
		downloadCondition.block(10000L);
		downloadCondition.close();
		BluetoothLogger.debug("BluetoothCommManager", com.landicorp.common.LogPrefix.get()+"mDownLoadCondition close");
		BluetoothLogger.debug("BluetoothCommManager", com.landicorp.common.LogPrefix.get()+"mDownloadState="+downloadState);
		switch (downloadState) {
			case DOWNLOAD_RECEIVE:
				break;
			case DOWNLOAD_TIMEOUT:
				BluetoothLogger.error("BluetoothCommManager", com.landicorp.common.LogPrefix.get()+"DOWNLOAD_TIMEOUT");
				downloadBuffer.clear();
				downloading = false;
				downloadAborted = false;
				downloadOffset = 0;
				downloadIdle = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-3);
						}
					}
				}.start();
				return -1;
			case DOWNLOAD_ERROR:
				BluetoothLogger.error("BluetoothCommManager", com.landicorp.common.LogPrefix.get()+"DOWNLOAD_ERROR");
				downloadBuffer.clear();
				downloading = false;
				downloadAborted = false;
				downloadOffset = 0;
				downloadIdle = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-3);
						}
					}
				}.start();
				return -1;
			default:
				BluetoothLogger.error("BluetoothCommManager", com.landicorp.common.LogPrefix.get()+"default--DOWNLOAD_ERROR");
				downloadBuffer.clear();
				downloading = false;
				downloadAborted = false;
				downloadOffset = 0;
				downloadIdle = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-3);
						}
					}
				}.start();
				return -1;
		}
		byte tmprcv = receiveBuffer2[0];
		// The handshake reply must echo 0x50. Bytes 1-2 carry the device's CRC and bytes 3-4 its
		// frame number.
		if (tmprcv != (byte) 0x50) {
			BluetoothLogger.debug("BluetoothCommManager", com.landicorp.common.LogPrefix.get()+"hand shake failed,tmprcv!=0x50");
			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-3);
					}
				}
			}.start();
			return -1;
		}
		byte rcv_CRC16_hi = receiveBuffer2[1];
		byte rcv_CRC16_low = receiveBuffer2[2];
		// The reply's frame number is big-endian in bytes 3 and 4. Masking with 0xff00 undoes the
		// sign extension of the byte, so bytes 0x01,0x02 give 258.
		int rcvFrameno = (receiveBuffer2[3] * 256 & 0xff00)	+ (receiveBuffer2[4] & 0xff);

		// A reply of 0xFFFF means sending resumes from the first frame.
		if (rcvFrameno == 0xffff)
			rcvFrameno = 0;
		BluetoothLogger.debug("BluetoothCommManager", com.landicorp.common.LogPrefix.get()+"rcv_CRC16_hi = " + rcv_CRC16_hi + ",rcv_CRC16_low=" + rcv_CRC16_low +",rcvFrameno=" + rcvFrameno);
		downloadBuffer.clear();
		byte[] infoFrameBuffer = new byte[20];
		infoFrameBuffer[0] = (byte) (0x06);

		short crc16 = new Crc16Calculator().crc16(data);
		byte data_CRC16_low = (byte) (crc16 & 0xff);
		byte data_CRC16_hi = (byte) ((crc16 >> 8) & 0xff);
		BluetoothLogger.debug("BluetoothCommManager", com.landicorp.common.LogPrefix.get()+"data_CRC16 = " + (crc16 & 0xffff) + ",data_CRC16_hi="+ (data_CRC16_hi & 0xff) + ",data_CRC16_low="+(data_CRC16_low & 0xff));

		// When the device already holds a file with the same CRC, only frames from rcvFrameno on are sent
		boolean needPartFrame;
		if ((data_CRC16_hi == rcv_CRC16_hi) && (data_CRC16_low == rcv_CRC16_low))
			needPartFrame = false;
		else
			needPartFrame = true;

		infoFrameBuffer[1] = data_CRC16_hi;
		infoFrameBuffer[2] = data_CRC16_low;
		// Frames are 4096 bytes, rounded up, so 10000 bytes give 3 frames.
		int totalframe = (length + 4096 - 1) / 4096;
		BluetoothLogger.debug("BluetoothCommManager", com.landicorp.common.LogPrefix.get()+"size = " + length + ",totalframe="	+ totalframe + ",rcvFrameno=" + rcvFrameno);

		// File length follows the CRC as four big-endian bytes, so 10000 becomes 00 00 27 10. Only
		// the first seven bytes of the 20-byte buffer are sent.
		infoFrameBuffer[3] = (byte) ((length >> 24) & 0xff);
		infoFrameBuffer[4] = (byte) ((length >> 16) & 0xff);
		infoFrameBuffer[5] = (byte) ((length >> 8) & 0xff);
		infoFrameBuffer[6] = (byte) (length & 0xff);

		for (i = 0; i < 7; i++) {
			downloadBuffer.add(infoFrameBuffer[i]);
		}
		downloadIdle = true;
		if (exchangeData3(downloadBuffer, 5000L) < 0) {

			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-3);
					}
				}
			}.start();
			return -1;
		}
		BluetoothLogger.debug("BluetoothCommManager", com.landicorp.common.LogPrefix.get()+"mDownLoadCondition block");
		downloadCondition.block(10000L);
		downloadCondition.close();
		BluetoothLogger.debug("BluetoothCommManager", com.landicorp.common.LogPrefix.get()+"mDownLoadCondition close");
		BluetoothLogger.debug("BluetoothCommManager", com.landicorp.common.LogPrefix.get()+"mDownloadState="+downloadState);
		switch (downloadState) {
			case DOWNLOAD_RECEIVE:
				break;
			case DOWNLOAD_TIMEOUT:
				BluetoothLogger.error("BluetoothCommManager", com.landicorp.common.LogPrefix.get()+"DOWNLOAD_TIMEOUT");
				downloadBuffer.clear();
				downloading = false;
				downloadAborted = false;
				downloadOffset = 0;
				downloadIdle = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-3);
						}
					}
				}.start();
				return -1;
			case DOWNLOAD_ERROR:
				BluetoothLogger.error("BluetoothCommManager", com.landicorp.common.LogPrefix.get()+"DOWNLOAD_ERROR");
				downloadBuffer.clear();
				downloading = false;
				downloadAborted = false;
				downloadOffset = 0;
				downloadIdle = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-3);
						}
					}
				}.start();
				return -1;
			default:
				BluetoothLogger.error("BluetoothCommManager", com.landicorp.common.LogPrefix.get()+"default--DOWNLOAD_ERROR");
				downloadBuffer.clear();
				downloading = false;
				downloadAborted = false;
				downloadOffset = 0;
				downloadIdle = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-3);
						}
					}
				}.start();
				return -1;
		}
		tmprcv = receiveBuffer2[0];
		// The info-frame reply must start with 0x06.
		if (tmprcv != (byte) 0x06) {
			BluetoothLogger.debug("BluetoothCommManager", com.landicorp.common.LogPrefix.get()+"hand shake failed,tmprcv!=0x06");
			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-3);
					}
				}
			}.start();
			return -1;

		}
		// An interrupt during this pause ends the download with error -100.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
			BluetoothLogger.debug("BluetoothCommManager", com.landicorp.common.LogPrefix.get()
					+ "downLoad IOException");
			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-100);
					}
				}
			}.start();
			return -1;
		}

		int frameNumber = 1024;
		int frameLength;
		byte[] FrameBuffer = new byte[frameNumber];
		byte[] sendBuffer = new byte[frameNumber + 4];
		int sendLen = 0, sendLeft = length;

		for (i = 0; i < totalframe; i++) {
			BluetoothLogger.debug("BluetoothCommManager", com.landicorp.common.LogPrefix.get()+"totalFrame="+totalframe+",rcvFrameno="+rcvFrameno+",i="+i);
			// Each 4096-byte frame is sent as blocks of up to 1024 bytes
			for (int blockOffset = 0; blockOffset < 4096; blockOffset += 1024)
			{
				downloadAborted = true;
				int h = 0;

				frameLength = 1024;
				int blockLen;

				if (sendLeft > frameLength) {
					blockLen = frameLength;
				} else {
					blockLen = sendLeft;
				}
				BluetoothLogger.debug("BluetoothCommManager", com.landicorp.common.LogPrefix.get()+"h="+h+",sendLen="+sendLen+",sendLeft="+sendLeft);
				int l;
				for (l = 0; l < blockLen; l++) {
					FrameBuffer[l] = data[l + sendLen];
				}

				// Offsets advance even for blocks skipped below, so when sending resumes at
				// rcvFrameno, the first block sent still starts at byte rcvFrameno*4096 of data.
				int copiedLen = l;
				sendLen += copiedLen;
				sendLeft = length - sendLen;
				if ((needPartFrame == true) || (i>=rcvFrameno))
				{
					if (copiedLen > 0) {
						// Block header: frame number (hi, lo), last-block flag, reserved
						sendBuffer[0] = (byte) (i / 256);
						sendBuffer[1] = (byte) (i % 256);
						// A block is flagged as the last of its frame when it is the fourth block,
						// when it is short, or when no data is left. For length 5000, frame 0
						// sends four 1024-byte blocks with the flag on the fourth. Frame 1 sends
						// one 904-byte flagged block, and its other blocks copy nothing and are
						// skipped.
						if ((blockOffset == 3072)
								|| (copiedLen < frameLength)
								|| (sendLeft < 1))
							sendBuffer[2] = 1;
						else
							sendBuffer[2] = 0;

						sendBuffer[3] = 0;
						System.arraycopy(FrameBuffer, 0, sendBuffer, 4, copiedLen);
						downloadBuffer.clear();
						for (int m = 0; m < copiedLen + 4; m++) {
							downloadBuffer.add((byte) (sendBuffer[m]));
						}
						downloadIdle = false;
						if (exchangeData3(downloadBuffer, 1000L) < 0) {
							BluetoothLogger.debug("BluetoothCommManager", com.landicorp.common.LogPrefix.get()
									+ "downloadSendData failed");
							downloadBuffer.clear();
							downloading = false;
							downloadAborted = false;
							downloadOffset = 0;
							downloadIdle = true;
							downloadState = DownloadState.DOWNLOAD_END;
							new Thread() {
								public void run() {
									if (downloadCallback != null) {
										downloadCallback
												.onDownloadError(-100);
									}
								}
							}.start();
							return -1;
						}
						BluetoothLogger.debug("BluetoothCommManager", com.landicorp.common.LogPrefix.get()+"mDownLoadCondition block");
						downloadCondition.block(10000L);
						downloadCondition.close();
						BluetoothLogger.debug("BluetoothCommManager", com.landicorp.common.LogPrefix.get()+"mDownLoadCondition close");
						BluetoothLogger.debug("BluetoothCommManager", com.landicorp.common.LogPrefix.get()+"mDownloadState="+downloadState);
						switch (downloadState) {
							case DOWNLOAD_SEND_OK:
								break;
							// Unlike the earlier waits, failures on a data block return -1 without
							// calling onDownloadError.
							case DOWNLOAD_TIMEOUT:
								BluetoothLogger.error("BluetoothCommManager", com.landicorp.common.LogPrefix.get()+"DOWNLOAD_TIMEOUT");
								downloadBuffer.clear();
								downloading = false;
								downloadAborted = false;
								downloadOffset = 0;
								downloadIdle = true;
								downloadState = DownloadState.DOWNLOAD_END;
								return -1;
							case DOWNLOAD_ERROR:
								BluetoothLogger.error("BluetoothCommManager", com.landicorp.common.LogPrefix.get()+"DOWNLOAD_ERROR");
								downloadBuffer.clear();
								downloading = false;
								downloadAborted = false;
								downloadOffset = 0;
								downloadIdle = true;
								downloadState = DownloadState.DOWNLOAD_END;
								return -1;
							default:
								BluetoothLogger.error("BluetoothCommManager", com.landicorp.common.LogPrefix.get()+"default--DOWNLOAD_ERROR");
								downloadBuffer.clear();
								downloading = false;
								downloadAborted = false;
								downloadOffset = 0;
								downloadIdle = true;
								downloadState = DownloadState.DOWNLOAD_END;
								return -1;
						}

						}
				}
			}

			// Progress is reported only for frames actually sent, and skipped frames report
			// nothing. With downloadStarted set, the count is offset by downloadTotal and measured
			// against totalFrameCount. Otherwise it is frame i+1 of totalframe.
			if ((needPartFrame == true) || (i>=rcvFrameno)) {
				if (downloadStarted) {
					currentFrame = i;
					downloadReceived = downloadTotal;
					new Thread() {
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadProgress(
										currentFrame + 1 + downloadReceived,
										totalFrameCount);
							}
						}
					}.start();
				} else {
					currentFrame = i;
					downloadReceived = totalframe;
					new Thread() {
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadProgress(
										currentFrame + 1, downloadReceived);
							}
						}
					}.start();
				}
			}
		}
		if (i == totalframe) {
			return 0;
		} else {
			return -1;
		}

	}

}
