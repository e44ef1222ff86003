package com.landicorp.bluetooth.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.landicorp.bluetooth.BluetoothDownloader;
import com.landicorp.bluetooth.LogUtil2;
import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.api.CalibrateParamCallback;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.TimerTask;

/**
 * Communication manager for the BLUETOOTH_RAW channel. It covers opening, parameter calibration
 * and file download over a single BluetoothSocket.
 */
public class PollThread extends CommunicationManagerBase {

	private enum ProcessState {
		NOTSTART,
		START,
		FINISHED
	}

	private static PollThread instance;

	private BluetoothAdapter mBluetoothAdapter = null;

	private class ScanTimeoutTask extends TimerTask {
		public void run() {
			BluetoothLogger.error("BluetoothCommManager_raw", "ScanTimeoutTask--run()");
			// Runs when the scan timer fires, ending a search that is still in progress.
			stopSearch();
		}
	}

	/**
	 * Owns its own Looper. callbackHandler exists only once this thread has run prepare(), so
	 * messages sent before then have no handler.
	 */
	private class CallbackThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();

			callbackHandler = new Handler() {
				public void handleMessage(Message msg) {
					Log.d("BluetoothCommManager_raw", "CallbackThread handleMessage msg.what=:"
							+ msg.what);
					// What 1 carries received bytes in obj. All other codes are ignored.
					switch (msg.what) {
					case 1:
						byte[] recvdata = (byte[]) msg.obj;
						Log.d("BluetoothCommManager_raw", "Callback data len=" + recvdata.length);
						if (null != callback) {
							callback.onReceive(recvdata);
						}
						break;

					default:
						break;
					}
				};
			};
			Looper.loop();
		}
	}

	
	
	@Override
	public boolean isConnected() {
		// Reports the opened flag only and does not probe the socket.
		return opened;
	}

	@Override
	public void breakOpenProcess() {
		BluetoothLogger.warn("BluetoothCommManager_raw", "breakOpenProcess");
		// Only sets a flag. Nothing is closed or interrupted here.
		userBreak = true;
	}

	@Override
	public int openDevice(String identifier, CommParameter params) {
		BluetoothLogger.warn("BluetoothCommManager_raw", "openDevice(identifier, param) begin!");
		// Only the Bluetooth part of params is used.
		BluetoothCommParam param = params.getBluetoothCommParam();
		int status = openDevice3(identifier, param);
		return status;
	}

	@Override
	public int openDevice(String identifier, CommParameter params,
			CommunicationCallBack cb, CommunicationMode mode) {
		BluetoothLogger.warn("BluetoothCommManager_raw",
				"openDevice(identifier,param, cb, mode) begin!");
		int status = tryOpenDevice4(identifier,
				params.getBluetoothCommParam(), cb, mode);
		return status;
	}
	

	@Override
	public DeviceCommunicationChannel getDeviceCommunicationChannel() {
		return DeviceCommunicationChannel.BLUETOOTH_RAW;
	}

	
	private static short testRfCommMethod = (short) -1;
	private static short testNeedPair = (short) -1;
	private static short testSleepTime = (short) -1;
	private CalibrateParamCallback calibrateCallback = null;
	private String calibrateInfo = null;
	private double calibrateParamA = 0D;
	private double calibrateParamB = 0D;
	private BluetoothCommParam commParam2 = null;
	private boolean calibrating = false;
	private boolean calibrateStopped = false;

	/**
	 * Result codes passed to onComplete are -1 for a null identifier, -2 when a run is already
	 * active, -4 when stopped, -3 when every set failed, and 0 with the working parameter. The
	 * method blocks for the whole run.
	 */
	@Override
	public boolean calibrateCommParameter(final String identifier,
			CalibrateParamCallback cpcb) {
		BluetoothLogger.warn("BluetoothCommManager_raw", "calibrateCommParameter begin!!");
		calibrateCallback = cpcb;
		if (identifier == null) {
			if (null != cpcb) {
				BluetoothLogger.warn("BluetoothCommManager_raw", "calibrateCommParameter--identifiers==null");
				calibrateInfo = "identifiers==null";
				final String info = calibrateInfo;
				// Callbacks run on a new thread each time, so the result returns to the caller
				// without waiting. Callbacks from separate threads have no guaranteed order
				// relative to each other.
				new Thread() {
					public void run() {
						calibrateCallback.onInformation(info);
						calibrateCallback.onComplete(-1, null);
					};
				}.start();
			}
			calibrating = false;
			return false;
		}
		if (calibrating) {
			if (null != cpcb) {
				BluetoothLogger.warn("BluetoothCommManager_raw", "calibrateCommParameter--is Calibrating now, can't calibrate again!");
				calibrateInfo = "is Calibrating now, can't calibrate again!";
				final String info = calibrateInfo;
				new Thread() {
					public void run() {
						calibrateCallback.onInformation(info);
						calibrateCallback.onComplete(-2, null);
					};
				}.start();
			}
			// The busy flag is left as it is here because the other run still owns it.
			return false;
		}
		calibrating = true;
		calibrateStopped = false;
		int status = -100;
		double progressSum = 0.0;
		double progressTotal = 0.0;
		int i, j;
		BluetoothDevice device = null;
		// sum of all parameter indexes, used as the progress denominator
		for (i = 0; i < 13; i++) {
			progressTotal += i;
		}
		// Progress after attempt j is (0+1+...+j)/78, so the first attempt (j = 0) reports 0% and
		// j = 3 reports 6/78, about 7.7%. Later attempts advance the bar more than earlier ones.
		for (j = 0; j < 13; j++) {
			// The stop flag is read only at the top of each attempt, so a stop request takes
			// effect after the current attempt's pause and open have finished.
			if (calibrateStopped) {
				BluetoothLogger.warn("BluetoothCommManager_raw", "calibrateCommParameter--exit beacuse stopCalibrate()");
				if (null != cpcb) {
					calibrateInfo = "stopCalibrate successful";
					final String info = calibrateInfo;
					new Thread() {
						public void run() {
							calibrateCallback.onInformation(info);
							calibrateCallback.onComplete(-4, null);
						};
					}.start();
				}
				calibrating = false;
				return false;
			}
			commParam2 = new BluetoothCommParam((short) j);
			BluetoothLogger.warn("BluetoothCommManager_raw", "calibrateCommParameter--try use PARAMETER_NUMBER_"
					+ commParam2.getBluetoothParamNumber());
			progressSum += j;
			if (null != cpcb) {
				if (j == 0) {
					calibrateInfo = "try use PARAMETER_NUMBER_DEFAULT to open";
				} else {
					calibrateInfo = "try use PARAMETER_NUMBER_"
							+ commParam2.getBluetoothParamNumber()
							+ " to open";
				}
				calibrateParamA = progressSum;
				calibrateParamB = progressTotal;
				final String info = calibrateInfo;
				new Thread() {
					public void run() {
						calibrateCallback.onInformation(info);
						calibrateCallback
								.onProgress(calibrateParamA * 100.0
										/ calibrateParamB);
					};
				}.start();
			}
			// Releases any connection left by the previous attempt, so every parameter set is
			// tried on a fresh connection.
			closeResource();
			device = mBluetoothAdapter
					.getRemoteDevice(identifier);
			// Each attempt starts with any existing bond removed. A failed or throwing removal is
			// only logged, and the attempt still goes ahead.
			if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
				try {
					if (!BluetoothReflector.removeBond(device.getClass(), device)) {
						BluetoothLogger.warn("BluetoothCommManager_raw", "cancel pair failed");
					} else {
						BluetoothLogger.warn("BluetoothCommManager_raw", "cancel pair Success");
					}
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLogger.warn("BluetoothCommManager_raw", "cancel pair Exception");
				}
			} else {
				BluetoothLogger.warn("BluetoothCommManager_raw", "not paired");
			}
			try {
				// This fixed 3 s pause comes before every attempt, so a run where all 13 sets fail
				// spends at least 39 s sleeping. An interrupt is only printed and does not end the
				// loop.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// 尝试用这个配置连连接一次
			status = openDevice3(identifier, commParam2);
			if (status == 0) {
				// 成功退出，并回调onComplete
				BluetoothLogger.warn("BluetoothCommManager_raw", "calibrateCommParameter--PARAMETER_NUMBER_"
						+ commParam2.getBluetoothParamNumber() + " is ok");
				// Calibration only finds a working parameter set. The probe connection is closed
				// again even on success.
				closeResource();
				if (null != cpcb) {
					if (j == 0) {
						// When the default set works, the set reported to the caller is rebuilt
						// from the three static test values rather than from index 0.
						commParam2 = new BluetoothCommParam(testRfCommMethod,
								testSleepTime, testNeedPair);
						// 使用内置的试一下
						calibrateInfo = "PARAMETER_NUMBER_DEFAULT is ok";
					} else {
						calibrateInfo = "PARAMETER_NUMBER_"
								+ commParam2.getBluetoothParamNumber() + " is ok";
					}
					final String info = calibrateInfo;
					new Thread() {
						public void run() {
							calibrateCallback.onInformation(info);
							calibrateCallback.onProgress(100.0);
							CommParameter param = new CommParameter(
									commParam2,
									CommParameter.CommParamType.TYPE_BLUETOOTH);
							calibrateCallback.onComplete(0, param);
						};
					}.start();
					calibrating = false;
					return true;
				} else {
					BluetoothLogger.warn("BluetoothCommManager_raw","calibrateCommParameter--cpcb=null,return directly");
					calibrating = false;
					return true;
				}
			} else {
				BluetoothLogger.warn("BluetoothCommManager_raw","calibrateCommParameter--PARAMETER_NUMBER_"
						+ commParam2.getBluetoothParamNumber()+
						" is failed");
				if (null != cpcb) {
					if (j == 0) {
						calibrateInfo = "PARAMETER_NUMBER_DEFAULT is failed";
					} else {
						calibrateInfo = "PARAMETER_NUMBER_"
								+ commParam2.getBluetoothParamNumber()
								+ " is failed";
					}
					final String info = calibrateInfo;
					new Thread() {
						public void run() {
							calibrateCallback.onInformation(info);
						};
					}.start();
				}
			}
		}
		BluetoothLogger.warn("BluetoothCommManager_raw", "calibrateCommParameter--sorry...all para is failed,");
		if (null != cpcb) {
			calibrateInfo = "all PARAMETER_NUMBER failed";
			final String info = calibrateInfo;
			new Thread() {
				public void run() {
					calibrateCallback.onInformation(info);
					calibrateCallback.onComplete(-3, null);
				};
			}.start();
		}
		calibrating = false;
		return false;
	}

	private boolean opened = false;

	private boolean scanning = false;

	private BluetoothSocket socket;
	private boolean userBreak = false;

	@Override
	public void cancelDownload() {

	}

	private BluetoothDownloader downloader = null;

	@Override
	public void newDownload(String content, DownloadCallback callback) {

	}

	private DownloadCallback downloadCallback = null;
	private boolean downloading = false;

	@Override
	public void downLoad(final String targetFilePathOnDevice,
			DownloadCallback callback, final  String localPath) {
		downloadCallback = callback;
		// Error -6 means not open and -7 means a download is already running. Both are reported on
		// a new thread, and the method returns without touching the socket.
		if (!opened) {
			BluetoothLogger.error("BluetoothCommManager_raw", "downLoad-1-: Device is not open");
			new Thread() {
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-6);
					}
				};
			}.start();
			return;
		}
		if (downloading) {
			BluetoothLogger.error("BluetoothCommManager_raw", "downLoad-2-: is downloading state,you cann't download again");
			new Thread() {
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-7);
					}
				};
			}.start();
			return;
		}
		downloading = true;
		downloader = new BluetoothDownloader(socket, targetFilePathOnDevice);
		// This call blocks until the transfer ends. A nonzero ret is only logged, and cleanup
		// below runs either way.
		int ret = downloader.downloadWithConfig(targetFilePathOnDevice, callback, localPath);
		if (ret != 0) {
			LogUtil2.error("BluetoothCommManager_raw", "landi_download.downLoad failed,ret=" + ret);
			switch (ret) {
			case -1:
				BluetoothLogger.warn("BluetoothCommManager_raw", "unsurpported file error");
				break;
			case -2:
				BluetoothLogger.warn("BluetoothCommManager_raw", "handshark error");
				break;
			case -3:
				BluetoothLogger.warn("BluetoothCommManager_raw", "file path error");
				break;
			case -4:
				BluetoothLogger.warn("BluetoothCommManager_raw", "Failed to operate the file");
				break;
			case -5:
				BluetoothLogger.warn("BluetoothCommManager_raw", "file transmit error");
				break;
			case -7:
				BluetoothLogger.warn("BluetoothCommManager_raw", "it is downloading currently, it can not download now.");
				break;
			case -8:
				BluetoothLogger.warn("BluetoothCommManager_raw", "unknown error");
				break;

			default:
				BluetoothLogger.warn("BluetoothCommManager_raw", "unknown error");
				break;
			}
		} else {
			BluetoothLogger.warn("BluetoothCommManager_raw", "tmsSend successful");
		}
		// After any download, successful or not, the connection is closed without waiting for the
		// ACL link to drop. The caller must reopen before further use.
		setCloseNoWaitAclDisconnect(true);
		closeResource();
		// The downloader is ended only after the socket has been closed.
		downloader.endDownload();
		downloading = false;
		downloader = null;
	}

	@Override
	public void downLoad(String targetFilePathOnDevice, DownloadCallback callback) {

		downloadCallback = callback;
		if (!opened) {
			BluetoothLogger.error("BluetoothCommManager_raw", "downLoad-1-: Device is not open");
			new Thread() {
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-6);
					}
				};
			}.start();
			return;
		}
		if (downloading) {
			BluetoothLogger.error("BluetoothCommManager_raw", "downLoad-2-: is downloading state,you cann't download again");
			new Thread() {
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-7);
					}
				};
			}.start();
			return;
		}
		downloading = true;
		downloader = new BluetoothDownloader(socket, targetFilePathOnDevice);
		int ret = downloader.downloadFile(targetFilePathOnDevice, callback);
		if (ret != 0) {
			LogUtil2.error("BluetoothCommManager_raw", "landi_download.downLoad failed,ret=" + ret);
			switch (ret) {
			case -1:
				BluetoothLogger.warn("BluetoothCommManager_raw", "unsurpported file error");
				break;
			case -2:
				BluetoothLogger.warn("BluetoothCommManager_raw", "handshark error");
				break;
			case -3:
				BluetoothLogger.warn("BluetoothCommManager_raw", "file path error");
				break;
			case -4:
				BluetoothLogger.warn("BluetoothCommManager_raw", "Failed to operate the file");
				break;
			case -5:
				BluetoothLogger.warn("BluetoothCommManager_raw", "file transmit error");
				break;
			case -7:
				BluetoothLogger.warn("BluetoothCommManager_raw", "it is downloading currently, it can not download now.");
				break;
			case -8:
				BluetoothLogger.warn("BluetoothCommManager_raw", "unknown error");
				break;

			default:
				BluetoothLogger.warn("BluetoothCommManager_raw", "unknown error");
				break;
			}
		} else {
			BluetoothLogger.warn("BluetoothCommManager_raw", "tmsSend successful");
		}
		setCloseNoWaitAclDisconnect(true);
		closeResource();
		downloader.endDownload();
		downloading = false;
		downloader = null;
	}

	@Override
	public int getCommunicationMode() {
		// Always 0 here.
		return 0;
	}

}
