package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.os.ConditionVariable;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.util.LogPrefix;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale") 


public class BluetoothCommManager extends CommunicationManagerBase {
	private boolean connected = false;
	private int workState = 0;
	private boolean expectResponse = true;
	public static final int VALUE_TWO = 2;
	public static final int VALUE_NINE = 9;
	private int mLaterBoot = 0;
	private List<Byte> downloadBuffer = new ArrayList<Byte>(); // 下载蓝牙指令缓冲区
	private ConditionVariable downloadCondition = null; // 下载同步
	private byte[] receiveBuffer = new byte[512];
	private int downloadOffset = 0;// 需要重置
	private boolean isBusy = false;
	private boolean isSendingFrame = false;
	private DownloadCallback downloadCallback = null;
	private DownloadCallback pendingCallback = null;
	private int currentFrame = 0;
	private int frameTotal = 0;
	private boolean downloadCancelled = false;
	private boolean mClearDeviceBuf = false;
	private byte[] endFrame = { 0x60, 0x55, 0x55, 0x55, 0x55 };
	private DownloadState mDownloadState = DownloadState.DOWNLOAD_START;

	private enum ProcessState {
		NOTSTART, START, FINISHED
	}

	private enum DownloadState {
		DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
	}

	private enum FrameParseState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}

	// Sends an UNS file to the device: handshake with the file CRC and size, then the data in
	// 4096-byte frames of 1024-byte packets, then the end frame.
	private void downloadFile(String filePath, DownloadCallback callback) {
		int readLen = -1;
		pendingCallback = callback;
		if (!connected) {
			BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "Device is not open");
			downloadBuffer.clear();
			isBusy = false;
			isSendingFrame = false;
			downloadOffset = 0;
			expectResponse = true;
			mDownloadState = DownloadState.DOWNLOAD_END;
			Thread thread = new Thread() {
				@Override
				public void run() {
					if (pendingCallback != null) {
						pendingCallback.onDownloadError(-6);
					}
				}
			};
			thread.start();
			return;
		}
		downloadCallback = callback;
		isBusy = true;
		mDownloadState = DownloadState.DOWNLOAD_START;
		expectResponse = false;
		isSendingFrame = false;
		downloadOffset = 0;
		for (int i = 0; i < receiveBuffer.length; i++) {
			receiveBuffer[i] = 0;
		}
		BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "filePath=" + filePath);
		FileInputStream is;
		try {
			is = new FileInputStream(filePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "downLoad FileNotFoundException--1");
			downloadBuffer.clear();
			isBusy = false;
			isSendingFrame = false;
			downloadOffset = 0;
			expectResponse = true;
			mDownloadState = DownloadState.DOWNLOAD_END;
			Thread t1 = new Thread() {
				@Override
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-4);
					}
				}
			};
			t1.start();
			return;
		}
		int size;
		try {
			size = is.available();
		} catch (IOException e) {
			e.printStackTrace();
			BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "downLoad IOException--1");
			downloadBuffer.clear();
			isBusy = false;
			isSendingFrame = false;
			downloadOffset = 0;
			expectResponse = true;
			mDownloadState = DownloadState.DOWNLOAD_END;
			try {
				is.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			Thread t2 = new Thread() {
				@Override
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-5);
					}
				}
			};
			t2.start();
			return;
		}
		byte[] buff = new byte[size];
		try {
			readLen = is.read(buff);
		} catch (IOException e3) {
			e3.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "is.read failed--IOException--");
			downloadBuffer.clear();
			isBusy = false;
			isSendingFrame = false;
			downloadOffset = 0;
			expectResponse = true;
			mDownloadState = DownloadState.DOWNLOAD_END;
			try {
				is.close();
			} catch (IOException e4) {
				e4.printStackTrace();
			}
			Thread t3 = new Thread() {
				@Override
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-5);
					}
				}
			};
			t3.start();
			return;
		}
		if (readLen != size) {
			BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "file size!=readLen,size=" + size + ",readLen=" + readLen);
			downloadBuffer.clear();
			isBusy = false;
			isSendingFrame = false;
			downloadOffset = 0;
			expectResponse = true;
			mDownloadState = DownloadState.DOWNLOAD_END;
			try {
				is.close();
			} catch (IOException e5) {
				e5.printStackTrace();
			}
			Thread t4 = new Thread() {
				@Override
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-5);
					}
				}
			};
			t4.start();
			return;
		}
		if (readLen < 16) {
			BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "fileLen<16, no surport this file");
			downloadBuffer.clear();
			isBusy = false;
			isSendingFrame = false;
			downloadOffset = 0;
			expectResponse = true;
			mDownloadState = DownloadState.DOWNLOAD_END;
			try {
				is.close();
			} catch (IOException e6) {
				e6.printStackTrace();
			}
			Thread t5 = new Thread() {
				@Override
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-1);
					}
				}
			};
			t5.start();
			return;
		}
		try {
			is.close();
		} catch (IOException e7) {
			e7.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "is.close() failed--IOException--11--");
			downloadBuffer.clear();
			isBusy = false;
			isSendingFrame = false;
			downloadOffset = 0;
			expectResponse = true;
			mDownloadState = DownloadState.DOWNLOAD_END;
			Thread t6 = new Thread() {
				@Override
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-5);
					}
				}
			};
			t6.start();
			return;
		}
		byte[] data = new byte[16];
		int readLen16 = 16;
		for (int i2 = 0; i2 < readLen16; i2++) {
			data[i2] = buff[i2];
		}
		try {
			String fileTypeString = new String(data, new String("UTF-8"));
			BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "fileTypeString=" + fileTypeString);
			if (fileTypeString.contains("LANDI-UNS")) {
				BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "file is UNS file");
			} else {
				BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "no surport type");
				downloadBuffer.clear();
				isBusy = false;
				isSendingFrame = false;
				downloadOffset = 0;
				expectResponse = true;
				mDownloadState = DownloadState.DOWNLOAD_END;
				Thread t7 = new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-1);
						}
					}
				};
				t7.start();
				return;
			}
		} catch (UnsupportedEncodingException e8) {
			e8.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "UnsupportedEncodingException");
		}
		if (mClearDeviceBuf) {
			BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get() + "clear device buffer");
			downloadBuffer.clear();
			downloadBuffer.add((byte) 0x30);
			downloadBuffer.add((byte) 0x43);
			downloadOffset = 0;
			for (int i3 = 0; i3 < receiveBuffer.length; i3++) {
				receiveBuffer[i3] = 0;
			}
			this.isSendingFrame = false;
			this.expectResponse = true;
			int res = this.exchangeData3(downloadBuffer, 10000L);
			if (res < 0) {
				BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "downloadSendData failed");
				downloadBuffer.clear();
				isBusy = false;
				isSendingFrame = false;
				downloadOffset = 0;
				expectResponse = true;
				mDownloadState = DownloadState.DOWNLOAD_END;
				mClearDeviceBuf = false;
				Thread t8 = new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-16);
						}
					}
				};
				t8.start();
				return;
			}
			BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownLoadCondition block");
			downloadCondition.block(10000L);
			downloadCondition.close();
			BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownLoadCondition close");
			BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownloadState=" + mDownloadState);
			if (mDownloadState != DownloadState.DOWNLOAD_RECEIVE) {
				switch (mDownloadState) {
				case DOWNLOAD_ERROR:
					BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "DOWNLOAD_ERROR");
					downloadBuffer.clear();
					isBusy = false;
					isSendingFrame = false;
					downloadOffset = 0;
					expectResponse = true;
					mDownloadState = DownloadState.DOWNLOAD_END;
					mClearDeviceBuf = false;
					Thread t11 = new Thread() {
						@Override
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadError(-16);
							}
						}
					};
					t11.start();
					return;
				case DOWNLOAD_TIMEOUT:
					BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "DOWNLOAD_TIMEOUT");
					downloadBuffer.clear();
					isBusy = false;
					isSendingFrame = false;
					downloadOffset = 0;
					expectResponse = true;
					mDownloadState = DownloadState.DOWNLOAD_END;
					mClearDeviceBuf = false;
					Thread t10 = new Thread() {
						@Override
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadError(-16);
							}
						}
					};
					t10.start();
					return;
				default:
					BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "default--DOWNLOAD_ERROR");
					downloadBuffer.clear();
					isBusy = false;
					isSendingFrame = false;
					downloadOffset = 0;
					expectResponse = true;
					mDownloadState = DownloadState.DOWNLOAD_END;
					mClearDeviceBuf = false;
					Thread t12 = new Thread() {
						@Override
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadError(-16);
							}
						}
					};
					t12.start();
					return;
				}
			} else if (receiveBuffer[0] == 0x30 && receiveBuffer[1] == 0x05) {
				BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "clear device buf successful");
			} else {
				BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "clear device buf failed");
				downloadBuffer.clear();
				isBusy = false;
				isSendingFrame = false;
				downloadOffset = 0;
				expectResponse = true;
				mDownloadState = DownloadState.DOWNLOAD_END;
				mClearDeviceBuf = false;
				Thread t9 = new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-16);
						}
					}
				};
				t9.start();
				return;
			}
		}
		Crc16Calculator calculator = new Crc16Calculator();
		short cac_uns_CRC16 = calculator.crc16(buff);
		byte cac_uns_CRC16_low = (byte) (cac_uns_CRC16 & 0xff);
		byte cac_uns_CRC16_hi = (byte) ((cac_uns_CRC16 >> 8) & 0xff);
		BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "cac_uns_CRC16_hi=" + (cac_uns_CRC16_hi & 0xff) + ",cac_uns_CRC16_low=" + (cac_uns_CRC16_low & 0xff)
				+ ",cac_uns_CRC16=" + (cac_uns_CRC16 & 0xffff));
		int totalFrame = (size + 4096 - 1) / 4096;
		// handshake: 0x70, CRC16 (hi, low), file size (big endian)
		byte[] data2 = new byte[20];
		data2[0] = 0x70;
		data2[1] = cac_uns_CRC16_hi;
		data2[2] = cac_uns_CRC16_low;
		data2[3] = (byte) ((size >> 24) & 0xff);
		data2[4] = (byte) ((size >> 16) & 0xff);
		data2[5] = (byte) ((size >> 8) & 0xff);
		data2[6] = (byte) (size & 0xff);
		BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "size=" + size + ",data[3]=" + (data2[3] & 0xff) + ",data[4]=" + (data2[4] & 0xff)
				+ ",data[5]=" + (data2[5] & 0xff) + ",data[6]=" + (data2[6] & 0xff));
		downloadBuffer.clear();
		for (int i4 = 0; i4 < 7; i4++) {
			downloadBuffer.add(Byte.valueOf(data2[i4]));
		}
		downloadOffset = 0;
		for (int i5 = 0; i5 < receiveBuffer.length; i5++) {
			receiveBuffer[i5] = 0;
		}
		isSendingFrame = false;
		expectResponse = true;
		int res2 = exchangeData3(downloadBuffer, 10000L);
		if (res2 < 0) {
			BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "downloadSendData failed");
			downloadBuffer.clear();
			isBusy = false;
			isSendingFrame = false;
			downloadOffset = 0;
			expectResponse = true;
			mDownloadState = DownloadState.DOWNLOAD_END;
			Thread t13 = new Thread() {
				@Override
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-3);
					}
				}
			};
			t13.start();
			return;
		}
		BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownLoadCondition block");
		downloadCondition.block(10000L);
		downloadCondition.close();
		BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownLoadCondition close");
		BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownloadState=" + mDownloadState);
		if (mDownloadState != DownloadState.DOWNLOAD_RECEIVE) {
			switch (mDownloadState) {
			case DOWNLOAD_ERROR:
				BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "DOWNLOAD_ERROR");
				downloadBuffer.clear();
				isBusy = false;
				isSendingFrame = false;
				downloadOffset = 0;
				expectResponse = true;
				mDownloadState = DownloadState.DOWNLOAD_END;
				Thread t18 = new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-3);
						}
					}
				};
				t18.start();
				return;
			case DOWNLOAD_TIMEOUT:
				BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "DOWNLOAD_TIMEOUT");
				downloadBuffer.clear();
				isBusy = false;
				isSendingFrame = false;
				downloadOffset = 0;
				expectResponse = true;
				mDownloadState = DownloadState.DOWNLOAD_END;
				Thread t17 = new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-3);
						}
					}
				};
				t17.start();
				return;
			default:
				BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "default--DOWNLOAD_ERROR");
				downloadBuffer.clear();
				isBusy = false;
				isSendingFrame = false;
				downloadOffset = 0;
				expectResponse = true;
				mDownloadState = DownloadState.DOWNLOAD_END;
				Thread t19 = new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-3);
						}
					}
				};
				t19.start();
				return;
			}
		} else if (receiveBuffer[0] != 0x70) {
			BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "hand shake failed,tmprcv!=0x70");
			downloadBuffer.clear();
			isBusy = false;
			isSendingFrame = false;
			downloadOffset = 0;
			expectResponse = true;
			mDownloadState = DownloadState.DOWNLOAD_END;
			Thread t20 = new Thread() {
				@Override
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-3);
					}
				}
			};
			t20.start();
			return;
		} else {
			// the device answers with its stored CRC and the number of frames it already holds
			byte rcv_CRC16_hi = receiveBuffer[1];
			byte rcv_CRC16_low = receiveBuffer[2];
			int rcvframeno = ((receiveBuffer[3] * 256) & 0xff00) + (receiveBuffer[4] & 0xff);
			if (rcvframeno == 65535) {
				rcvframeno = 0;
			}
			BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "rcv_CRC16_hi = " + rcv_CRC16_hi + ",rcv_CRC16_low=" + rcv_CRC16_low + ",rcvFrameno=" + rcvframeno);
			boolean crcth = false;
			if (cac_uns_CRC16_hi == rcv_CRC16_hi && cac_uns_CRC16_low == rcv_CRC16_low) {
				BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "receive crc==send crc");
			} else {
				BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "receive crc!=send crc");
				crcth = true;
			}
			downloadBuffer.clear();
			downloadBuffer.add((byte) 0x06);
			downloadBuffer.add((byte) 0x42);
			downloadOffset = 0;
			for (int i6 = 0; i6 < receiveBuffer.length; i6++) {
				receiveBuffer[i6] = 0;
			}
			isSendingFrame = false;
			expectResponse = true;
			int res3 = exchangeData3(downloadBuffer, 10000L);
			if (res3 < 0) {
				BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "downloadSendData failed");
				downloadBuffer.clear();
				isBusy = false;
				isSendingFrame = false;
				downloadOffset = 0;
				expectResponse = true;
				mDownloadState = DownloadState.DOWNLOAD_END;
				Thread t21 = new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-3);
						}
					}
				};
				t21.start();
				return;
			}
			BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownLoadCondition block");
			downloadCondition.block(10000L);
			downloadCondition.close();
			BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownLoadCondition close");
			BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownloadState=" + mDownloadState);
			if (mDownloadState != DownloadState.DOWNLOAD_RECEIVE) {
				switch (mDownloadState) {
				case DOWNLOAD_ERROR:
					BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "DOWNLOAD_ERROR");
					downloadBuffer.clear();
					isBusy = false;
					isSendingFrame = false;
					downloadOffset = 0;
					expectResponse = true;
					mDownloadState = DownloadState.DOWNLOAD_END;
					Thread t24 = new Thread() {
						@Override
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadError(-3);
							}
						}
					};
					t24.start();
					return;
				case DOWNLOAD_TIMEOUT:
					BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "DOWNLOAD_TIMEOUT");
					downloadBuffer.clear();
					isBusy = false;
					isSendingFrame = false;
					downloadOffset = 0;
					expectResponse = true;
					mDownloadState = DownloadState.DOWNLOAD_END;
					Thread t23 = new Thread() {
						@Override
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadError(-3);
							}
						}
					};
					t23.start();
					return;
				default:
					BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "default--DOWNLOAD_ERROR");
					downloadBuffer.clear();
					isBusy = false;
					isSendingFrame = false;
					downloadOffset = 0;
					expectResponse = true;
					mDownloadState = DownloadState.DOWNLOAD_END;
					Thread t25 = new Thread() {
						@Override
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadError(-3);
							}
						}
					};
					t25.start();
					return;
				}
			} else if (receiveBuffer[0] != 0x06 || receiveBuffer[1] != 0x42) {
				BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "hand shake failed,downloadRcvData[0]!=0x06||downloadRcvData[1]!=B");
				downloadBuffer.clear();
				isBusy = false;
				isSendingFrame = false;
				downloadOffset = 0;
				expectResponse = true;
				mDownloadState = DownloadState.DOWNLOAD_END;
				Thread t22 = new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-3);
						}
					}
				};
				t22.start();
				return;
			} else {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e9) {
					e9.printStackTrace();
					BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "downLoad IOException");
					downloadBuffer.clear();
					isBusy = false;
					isSendingFrame = false;
					downloadOffset = 0;
					expectResponse = true;
					mDownloadState = DownloadState.DOWNLOAD_END;
					Thread t26 = new Thread() {
						@Override
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadError(-100);
							}
						}
					};
					t26.start();
					return;
				}
				byte[] tmpdata = new byte[1024];
				byte[] tmpdata2 = new byte[(tmpdata.length + 4)];
				int sendLen = 0;
				int sendLeft = size;
				int i;
				for (i = 0; i < totalFrame; i++) {
					BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "totalFrame=" + totalFrame + ",rcvFrameno=" + rcvframeno + ",i=" + i);
					// each 4096-byte frame goes out as four 1024-byte packets
					for (int j = 0; j < 4096; j += 1024) {
						if (this.downloadCancelled) {
							if (suspendDevice() == 0) {
								BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "downLoadSuspend ok");
								Thread t29 = new Thread() {
									@Override
									public void run() {
										if (downloadCallback != null) {
											downloadCallback.onDownloadError(-14);
										}
									}
								};
								t29.start();
							} else {
								BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "downLoadSuspend failed");
								Thread t30 = new Thread() {
									@Override
									public void run() {
										if (downloadCallback != null) {
											downloadCallback.onDownloadError(-15);
										}
									}
								};
								t30.start();
							}
							downloadBuffer.clear();
							isBusy = false;
							isSendingFrame = false;
							downloadOffset = 0;
							expectResponse = true;
							mDownloadState = DownloadState.DOWNLOAD_END;
							downloadCancelled = false;
							return;
						}
						int h = 0;
						int realSize;
						if (sendLeft > 1024) {
							realSize = 1024;
						} else {
							realSize = sendLeft;
						}
						BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "h=" + h + ",sendLen=" + sendLen + ",sendLeft=" + sendLeft);
						int k;
						for (k = 0; k < realSize; k++) {
							tmpdata[k] = buff[k + sendLen];
						}
						int sent = k;
						sendLen += sent;
						sendLeft = size - sendLen;
						// frames the device already holds are skipped when the CRC matches
						if (crcth || i >= rcvframeno) {
							tmpdata2[0] = (byte) (i / 256);
							tmpdata2[1] = (byte) (i % 256);
							if (j != 3072 && sent >= 1024) {
								tmpdata2[2] = 0;
							} else {
								tmpdata2[2] = Byte.MIN_VALUE;
							}
							tmpdata2[3] = 0;
							BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "sendData[2]=" + tmpdata2[2] + ",sendData[3]=" + tmpdata2[3] + ",realsize=" + sent);
							System.arraycopy(tmpdata, 0, tmpdata2, 4, sent);
							downloadBuffer.clear();
							for (int m = 0; m < sent + 4; m++) {
								downloadBuffer.add(Byte.valueOf(tmpdata2[m]));
							}
							isSendingFrame = true;
							expectResponse = false;
							int res4 = exchangeData3(downloadBuffer, 1000L);
							if (res4 < 0) {
								BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "downloadSendData failed");
								downloadBuffer.clear();
								isBusy = false;
								isSendingFrame = false;
								downloadOffset = 0;
								expectResponse = true;
								mDownloadState = DownloadState.DOWNLOAD_END;
								Thread t28 = new Thread() {
									@Override
									public void run() {
										if (downloadCallback != null) {
											downloadCallback.onDownloadError(-100);
										}
									}
								};
								t28.start();
								return;
							}
							BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownLoadCondition block");
							downloadCondition.block(10000L);
							downloadCondition.close();
							BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownLoadCondition close");
							BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownloadState=" + mDownloadState);
							if (mDownloadState != DownloadState.DOWNLOAD_SEND_OK) {
								switch (mDownloadState) {
								case DOWNLOAD_ERROR:
									BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "DOWNLOAD_ERROR");
									downloadBuffer.clear();
									isBusy = false;
									isSendingFrame = false;
									downloadOffset = 0;
									expectResponse = true;
									mDownloadState = DownloadState.DOWNLOAD_END;
									Thread t33 = new Thread() {
										@Override
										public void run() {
											if (downloadCallback != null) {
												downloadCallback.onDownloadError(-100);
											}
										}
									};
									t33.start();
									return;
								case DOWNLOAD_TIMEOUT:
									BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "DOWNLOAD_TIMEOUT");
									downloadBuffer.clear();
									isBusy = false;
									isSendingFrame = false;
									downloadOffset = 0;
									expectResponse = true;
									mDownloadState = DownloadState.DOWNLOAD_END;
									Thread t32 = new Thread() {
										@Override
										public void run() {
											if (downloadCallback != null) {
												downloadCallback.onDownloadError(-12);
											}
										}
									};
									t32.start();
									return;
								default:
									BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "default--DOWNLOAD_ERROR");
									downloadBuffer.clear();
									isBusy = false;
									isSendingFrame = false;
									downloadOffset = 0;
									expectResponse = true;
									mDownloadState = DownloadState.DOWNLOAD_END;
									Thread t34 = new Thread() {
										@Override
										public void run() {
											if (downloadCallback != null) {
												downloadCallback.onDownloadError(-100);
											}
										}
									};
									t34.start();
									return;
								}
							}
							try {
								Thread.sleep(30L);
							} catch (InterruptedException e10) {
								e10.printStackTrace();
								BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "downLoad IOException");
								downloadBuffer.clear();
								isBusy = false;
								isSendingFrame = false;
								downloadOffset = 0;
								expectResponse = true;
								mDownloadState = DownloadState.DOWNLOAD_END;
								Thread t35 = new Thread() {
									@Override
									public void run() {
										if (downloadCallback != null) {
											downloadCallback.onDownloadError(-100);
										}
									}
								};
								t35.start();
								return;
							}
						}
					}
					if (crcth || i >= rcvframeno) {
						currentFrame = i;
						frameTotal = totalFrame;
						Thread t36 = new Thread() {
							@Override
							public void run() {
								if (downloadCallback != null) {
									downloadCallback.onDownloadProgress(currentFrame + 1, frameTotal);
								}
							}
						};
						t36.start();
					}
				}
				if (i != totalFrame) {
					BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "Download failed--" + i + " files downloaded");
					downloadBuffer.clear();
					isBusy = false;
					isSendingFrame = false;
					downloadOffset = 0;
					expectResponse = true;
					mDownloadState = DownloadState.DOWNLOAD_END;
					Thread t37 = new Thread() {
						@Override
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadError(-100);
							}
						}
					};
					t37.start();
					return;
				}
				downloadBuffer.clear();
				for (int i8 = 0; i8 < endFrame.length; i8++) {
					downloadBuffer.add(Byte.valueOf(endFrame[i8]));
				}
				downloadOffset = 0;
				for (int i9 = 0; i9 < receiveBuffer.length; i9++) {
					receiveBuffer[i9] = 0;
				}
				isSendingFrame = false;
				expectResponse = true;
				// the device needs longer to confirm larger files
				long timeout = 6000L + (long) (0.04 * size);
				BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "size=" + size + ",timeout=" + timeout);
				if (exchangeData3(downloadBuffer, timeout) < 0) {
					BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "downloadSendData failed");
					downloadBuffer.clear();
					isBusy = false;
					isSendingFrame = false;
					downloadOffset = 0;
					expectResponse = true;
					mDownloadState = DownloadState.DOWNLOAD_END;
					Thread t38 = new Thread() {
						@Override
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadError(-100);
							}
						}
					};
					t38.start();
					return;
				}
				BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownLoadCondition block");
				downloadCondition.block(timeout + 5L);
				downloadCondition.close();
				BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownLoadCondition close");
				BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownloadState=" + mDownloadState);
				if (mDownloadState != DownloadState.DOWNLOAD_RECEIVE) {
					switch (mDownloadState) {
					case DOWNLOAD_ERROR:
						BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "DOWNLOAD_ERROR");
						downloadBuffer.clear();
						isBusy = false;
						isSendingFrame = false;
						downloadOffset = 0;
						expectResponse = true;
						mDownloadState = DownloadState.DOWNLOAD_END;
						Thread t42 = new Thread() {
							@Override
							public void run() {
								if (downloadCallback != null) {
									downloadCallback.onDownloadError(-100);
								}
							}
						};
						t42.start();
						return;
					case DOWNLOAD_TIMEOUT:
						BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "DOWNLOAD_TIMEOUT");
						downloadBuffer.clear();
						isBusy = false;
						isSendingFrame = false;
						downloadOffset = 0;
						expectResponse = true;
						mDownloadState = DownloadState.DOWNLOAD_END;
						Thread t41 = new Thread() {
							@Override
							public void run() {
								if (downloadCallback != null) {
									downloadCallback.onDownloadError(-100);
								}
							}
						};
						t41.start();
						return;
					default:
						BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "default--DOWNLOAD_ERROR");
						downloadBuffer.clear();
						isBusy = false;
						isSendingFrame = false;
						downloadOffset = 0;
						expectResponse = true;
						mDownloadState = DownloadState.DOWNLOAD_END;
						Thread t43 = new Thread() {
							@Override
							public void run() {
								if (downloadCallback != null) {
									downloadCallback.onDownloadError(-100);
								}
							}
						};
						t43.start();
						return;
					}
				} else if (receiveBuffer[0] != 0x60 || receiveBuffer[1] != 0x05) {
					BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "download failed,downloadRcvData[0]!=0x60||downloadRcvData[1]!=0x05");
					downloadBuffer.clear();
					isBusy = false;
					isSendingFrame = false;
					downloadOffset = 0;
					expectResponse = true;
					mDownloadState = DownloadState.DOWNLOAD_END;
					Thread t39 = new Thread() {
						@Override
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadError(-100);
							}
						}
					};
					t39.start();
					return;
				} else {
					BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "Download successful");
					downloadBuffer.clear();
					isBusy = false;
					isSendingFrame = false;
					downloadOffset = 0;
					expectResponse = true;
					mDownloadState = DownloadState.DOWNLOAD_END;
					Thread t40 = new Thread() {
						@Override
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadComplete();
							}
						}
					};
					t40.start();
					closeResource();
					return;
				}
			}
		}
	}

	private void downloadFromPath(String filePath, DownloadCallback callback) {
		BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "filePath=" + filePath);
		mLaterBoot = 0;
		pendingCallback = callback;
		downloadCallback = callback;
		if (filePath.endsWith("NLP") || filePath.endsWith("nlp")) {
			BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "newLand download--0");
			mLaterBoot = 1;
		}
		byte[] buff = readFileBytes(filePath);
		int size = buff.length;
		if (size == 1) {
			// a one-byte result carries the read error code
			BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "downLoad FileNotFoundException");
			switch (buff[0]) {
			case 1:
				new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-4);
						}
					}
				}.start();
				break;
			case 2:
				new Thread() {
					@Override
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
		} else if (size < 16) {
			BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "fileLen<16, no surport this file");
			new Thread() {
				@Override
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-1);
					}
				}
			}.start();
		} else {
			downloadBytes(buff, callback);
		}
	}
}
