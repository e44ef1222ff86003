/*
 * Downloads a file, either one image or an UNS container with a 128-byte header and 32-byte
 * directory entries, to a device over an open Bluetooth socket using a framed stop-and-wait
 * protocol. The caller's thread reads and checks the file, then walks each step (0x70 with a CRC,
 * per part a 'P' request and a 0x06 reply, 2048-byte chunks, an end frame) through exchangeData2,
 * which writes one frame and blocks on sendCondition. UnpackThread rebuilds incoming frames and
 * posts them to CtrlThread, which, with two timers, checks ACK numbers, resends, and wakes the
 * caller through sendCondition and downloadCondition. exchangeLock and unpackLock guard the shared
 * state, and callbacks run on new threads.
 */
package com.landicorp.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothSocket;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.landicorp.bluetooth.comm.api.BluetoothLogger;
import com.landicorp.bluetooth.comm.api.DownloadCallback;
import com.landicorp.util.LogPrefix;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Build one instance per socket: the constructor starts the worker threads and marks the device
 * open, and endDownload stops them again.
 */
public class BluetoothDownloader {
	private static final String TAG = "posDownload";
	private static final String VERSION = "1.1.5.0812";

	private CtrlThread ctrlThread = null;
	private UnpackThread unpackThread = null;
	private ConnectThread connectThread = null;
	private ExchangeThread exchangeThread;

	/**
	 * Created on UnpackThread's looper; a message with what 2 and a byte[] in obj is parsed by
	 * unpackBytes. It stays null until that thread has run.
	 */
	public Handler unpackHandler = null;

	/**
	 * Created by connectSocket for each attempt and opened by ConnectThread, or by a disconnect
	 * message while connecting; connected tells the waiting thread which outcome occurred.
	 */
	private ConditionVariable connectCondition = null;
	private boolean connected = false;

	private static boolean sessionOpen = false;

	/**
	 * Taken, with a one-second limit, by ConnectThread.cancel around closing the socket.
	 */
	private Lock socketLock = null;
	/**
	 * Guards deviceState, the exchanging flag, the timers, the retry counters and lrcError across
	 * the caller, CtrlThread, the timer tasks and unpackBytes. The CtrlThread handler holds it for
	 * each whole message, so exchangeData2 can send and then close sendCondition before any ACK
	 * for that frame is handled.
	 */
	private Lock exchangeLock = null;

	/**
	 * Parser state for unpackBytes. This field and the next four are only touched under
	 * unpackLock, and they survive between calls, so a frame split over several reads is still
	 * assembled.
	 */
	private UnpackState unpackState = UnpackState.STX;
	private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
	private ArrayList<Byte> frameDataList = new ArrayList<Byte>();
	private ProtocolMessage frameBuffer = null;
	private byte lrc = 0;

	private Object sendLock = new Object();
	private Object unpackLock = new Object();
	private Object recvLock = new Object();

	/**
	 * Set true at the end of the constructor. exchangeData2 and downloadBytes refuse work while it
	 * is false, and resetToDisconnected clears it.
	 */
	private boolean deviceOpen = false;

	// --send blocking condition
	private ConditionVariable sendCondition = null;

	/**
	 * True from the moment exchangeData2 sends a frame until CtrlThread accepts its ACK or resets.
	 * Only one frame is outstanding at a time, and a second exchangeData2 call in that window gets
	 * -1.
	 */
	private boolean exchanging = false;
	/**
	 * Recomputed by exchangeData2 from the payload size; resetToConnected and resetToDisconnected
	 * restore these defaults.
	 */
	private long ackTimeout = 1000;
	private long waitTimeout = 5000;
	/**
	 * Handler on CtrlThread's looper. The timer tasks, unpackBytes, UnpackThread and
	 * ExchangeThread post to it, and each checks for null first because disconnect handling and
	 * endDownload clear it.
	 */
	private Handler ctrlHandler = null;

	/**
	 * Set by unpackBytes when a frame arrives while idle and the state is moved to receiving, so
	 * CtrlThread knows to fall back to idle after discarding such a frame.
	 */
	private boolean lastStateConnected = false;

	/**
	 * Set by unpackBytes on an LRC mismatch and cleared by CtrlThread after it answers with a NAK;
	 * other parse errors leave it false and get no NAK.
	 */
	private boolean lrcError = false;

	private final int MODE_SIMPLEX = 0;
	private final int MODE_DUPLEX = 1;
	/**
	 * Starts as MODE_SIMPLEX, and no code here assigns it another value.
	 */
	private int commMode = MODE_SIMPLEX;
	/**
	 * Both start at 75536, above any 16-bit frame number unpackBytes can produce, so the first
	 * data frame received is never taken as a repeat of lastRecvFrameNo.
	 */
	private int recvFrameNo = 75536;
	private int lastRecvFrameNo = 75536;
	/**
	 * Counts resends after a NAK, and after a timeout or parse error while sending. ackRetries
	 * counts resends after an ACK with the wrong number. Both are capped by MAX_RETRIES and
	 * cleared by a correct ACK.
	 */
	private int nakRetries = 0;
	/**
	 * ackTimer posts message 5 when an ACK is late, and waitDataTimer posts 14 when an expected
	 * data reply is late. Each new schedule cancels the previous timer first.
	 */
	private Timer ackTimer = null;
	private Timer waitDataTimer = null;

	/**
	 * The last data frame handed to exchangeData2, kept so CtrlThread can send it again after a
	 * NAK, a wrong ACK or a timeout.
	 */
	private ResponseFrame lastFrame = null;
	/**
	 * When true, exchangeData2 also arms waitDataTimer. sendFileData sets it true for its two
	 * handshake requests, whose answer arrives as a data frame, and false for data chunks, which
	 * need only an ACK.
	 */
	private boolean waitDataEnabled = true;

	/**
	 * Three resends per counter. With one counter in play, a frame is written at most four times
	 * before the exchange gives up.
	 */
	private static final int MAX_RETRIES = 3;
	private int ackRetries = 0;
	/**
	 * True while downloadBytes runs. A second call during that time is refused with ERR_FRAME_STX,
	 * and CtrlThread only sets downloadState or opens downloadCondition while it is true.
	 */
	private boolean downloading = false;
	/**
	 * When true, a correct ACK alone opens downloadCondition with DOWNLOAD_SEND_OK. When false,
	 * the waiting thread is woken only by a data frame (DOWNLOAD_RECEIVE) or by an error; this is
	 * how sendFileData waits for the device's handshake replies.
	 */
	private boolean awaitingDownloadReply = false;
	/**
	 * Created per download. CtrlThread opens it, and the download thread blocks on it for at most
	 * 10 seconds and then closes it for the next step.
	 */
	private ConditionVariable downloadCondition = null;
	/**
	 * During a download, CtrlThread copies the first 512 bytes of each data frame received here.
	 * sendFileData reads the handshake replies from it and clears it at the start of each part.
	 */
	private byte[] recvBuffer = new byte[512];
	/**
	 * Closing payload sent after the last part; its ACK completes the download.
	 */
	private byte[] endFrame = { 0x60, 0x55, 0x55, 0x55, 0x55 };
	/**
	 * Written by CtrlThread just before it opens downloadCondition, and read by the download
	 * thread after each wait.
	 */
	private DownloadState downloadState = DownloadState.DOWNLOAD_START;

	public static final int STATE_CONNECTED = 2;

	/**
	 * First and last byte of every frame that unpackBytes accepts.
	 */
	private static final byte FRAME_STX = 0x02;
	private static final byte FRAME_ETX = 0x03;
	private static final byte FRAME_ACK_TYPE = 0x17;

	/** 异常状态: 非法文件 */
	public static final int ERR_UNSUPPORTED_FILE = -1;
	/** 异常状态: 通信异常*/
	public static final int ERR_SEND_FAILED = -2;		
	/**
	 * Returned when readFileBytes flags a read failure with marker 2.
	 */
	public static final int ERR_FILE_READ = -3;			
	/** 异常状态: 文件不存在 */
	public static final int ERR_FILE_NOT_FOUND = -4;	
	/** 异常状态: 发送失败*/
	public static final int ERR_SEND_FRAME = -5;		
	/**
	 * Codes passed to onDownloadError by CtrlThread and downloadBytes: retries used up while
	 * sending, no data reply before the wait-data timer fired, and a container CRC mismatch.
	 */
	public static final int ERR_RETRY_EXCEEDED = -11;
	public static final int ERR_HANDSHAKE_TIMEOUT = -12;
	public static final int ERR_FILE_CRC = -13;
	public static final int ERR_DEVICE_CLOSED = -14;

	/**
	 * Value of the one-byte array readFileBytes returns when the file cannot be opened; the value
	 * 2 marks any other read failure.
	 */
	public static final int FLAG_FILE_NOT_FOUND = 1;

	/** 通讯错误 */
	public static final int ERR_COMM_FAILED = 11;
	public static final int ERR_COMM_RESET = 12;

	/**
	 * Holds one of the STATE_ constants below. CtrlThread chooses its handling by it, and
	 * exchangeData2 and unpackBytes move it between idle, sending and receiving.
	 */
	private int deviceState;													//状态机
	/**
	 * Records which state a disconnect message arrived in, from 0 to 4.
	 */
	private int disconnectReason = -1;

	/**
	 * Idle changes to sending in exchangeData2 and to receiving on a correct ACK, and
	 * resetToConnected returns it to idle once a reply or failure is handled.
	 */
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED_IDLE = 2;

	private static final int STATE_SENDING = 3;
	private static final int STATE_RECEIVING = 4;

	private static final int STATE_EXTRA_5 = 5;
	private static final int STATE_EXTRA_6 = 6;

	/**
	 * Type codes chosen from a file's 16-byte header. sendFileData maps each to the letter it
	 * sends after 'P', and TYPE_NLP and TYPE_NO_SUPPORT both use 'N'.
	 */
	public static final int TYPE_CTRL = 0;
	public static final int TYPE_USER = 1;
	public static final int TYPE_PARA = 2;
	public static final int TYPE_UNS = 3;
	public static final int TYPE_FONT = 4;
	public static final int TYPE_USCFG = 5;
	public static final int TYPE_DBCFG = 6;
	public static final int TYPE_PMPT = 7;
	public static final int TYPE_BTFW = 8;
	public static final int TYPE_GM = 9;
	public static final int TYPE_NLP = 50;
	public static final int TYPE_NO_SUPPORT = 51;

	public static final int ERR_NOT_CONNECTED = -1;

	public static final int ERR_CONNECT_FAILED = -2;
	public static final int ERR_WRITE_FAILED = -3;
	public static final int ERR_READ_FAILED = -4;

	public static final int ERR_TIMEOUT = -5;
	public static final int ERR_FRAME_FORMAT = -6;

	public static final int ERR_FRAME_STX = -7;
	public static final int ERR_FRAME_TYPE = -8;
	public static final int ERR_FRAME_LENGTH = -9;
	public static final int ERR_FRAME_LRC = -10;
	public static final int ERR_FRAME_ETX = -11;

	public static final int ERR_BUSY = -12;
	public static final int ERR_BAD_STATE = -13;

	public static final int ERR_NAK = -17;
	public static final int ERR_RECV_NAK = -18;

	public static final int ERR_UNKNOWN = -100;

	/**
	 * A logical frame of 4096 bytes goes out as two halves of 2048, each behind a 4-byte header.
	 * Totals, progress and frame numbers all count 4096-byte frames.
	 */
	private final int FRAME_SIZE = 4096;
	private final int HALF_FRAME_SIZE = (FRAME_SIZE / 2);
	private final int MODE_NORMAL = 0;
	private final int MODE_NLP_FILE = 1;

	// whether a normal file or an NLP factory file is downloaded
	private int configMode = MODE_NORMAL;

	/**
	 * Reused payload list for every request sent by the download code, which clears it before
	 * building the next payload and on each failure.
	 */
	private List<Byte> sendList = new ArrayList<Byte>();

	private int downloadedBytes = 0;

	private DownloadCallback downloadCallback = null;
	private DownloadCallback userCallback = null;

	/**
	 * totalFrames counts 4096-byte frames across all parts of an UNS container, and framesDone
	 * counts those in parts already sent, so progress covers the whole container. unsFile selects
	 * that form of progress in sendFileData.
	 */
	private int totalFrames = 0;
		private int framesDone = 0;
	private boolean unsFile = false;

	/**
	 * Frame index and base of the most recent progress report.
	 */
	private int progressFrame = 0;
	private int progressBase = 0;

	/**
	 * Parse accumulators for unpackBytes: frameLength holds the payload length and rcvFrameNumber
	 * the frame number.
	 */
	private short frameLength = 0;
	private int rcvFrameNumber = 0;

	/**
	 * START and END bracket a download. SEND_OK means an awaited ACK arrived, RECEIVE that a data
	 * frame was copied into recvBuffer, and TIMEOUT and ERROR are failures set by CtrlThread.
	 */
	private enum DownloadState {
		DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
	}

	/**
	 * One state per field of a frame: STX, type, frame number high and low, payload length high
	 * and low, payload, LRC and ETX.
	 */
	private enum UnpackState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}

	/**
	 * Does not connect the socket. It takes the socket's streams, seeds FrameUtil's frame
	 * numbering and starts the exchange, control and unpack threads before marking the device open
	 * and idle.
	 */
	public BluetoothDownloader(BluetoothSocket socket, String ssDeviceType) {
		LogUtil2.debug(TAG, LogPrefix.getPrefix() + "posDownload version=" + VERSION);
		ctrlThread = null;
		unpackThread = null;
		frameBuffer = null;
		lrc = 0;
		deviceOpen = false;
		exchanging = false;
		lrcError = false;
		ctrlHandler = null;
		lastStateConnected = false;
		unpackHandler = null;
		nakRetries = 0;
		ackTimer = null;
		waitDataTimer = null;
		lastFrame = null;
		waitDataEnabled = true;
		sendCondition = new ConditionVariable();
		sessionOpen = false;
		ackRetries = 0;
		downloading = false;
		awaitingDownloadReply = false;
		unpackState = UnpackState.STX;

		exchangeLock = new ReentrantLock();
		socketLock = new ReentrantLock();
		rawDataList.clear();
		frameDataList.clear();
		frameBuffer = new ProtocolMessage();

		try {
			// Random with the fixed seed 256 returns the same nextInt on every construction. The %
			// 256 keeps the value within -255..255, and the byte cast keeps its low 8 bits as the
			// starting send frame number.
			Random rrrrr = new Random(256);
			int frameNumber = rrrrr.nextInt();
			frameNumber = frameNumber % 256;
			byte initialFrameNumber = (byte) frameNumber;
			LogUtil2.debug(TAG, LogPrefix.getPrefix() + "creator fun--framNum =" + initialFrameNumber);
			int frameSize = HALF_FRAME_SIZE;
			// The half-frame size of 2048 is passed as the chunk size, followed by the starting
			// frame number.
			FrameUtil.configure(frameSize, (short) initialFrameNumber, (short) 0, (byte) 1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Resets the parser under unpackLock, the same lock that unpackBytes and CtrlThread's
		// parse-error path use.
		synchronized (unpackLock) {
			unpackState = UnpackState.STX;
			rawDataList.clear();
			frameDataList.clear();
			frameBuffer = new ProtocolMessage();
			lrc = 0;
		}

		exchangeThread = new ExchangeThread(socket);
		exchangeThread.start();

		// Gives the exchange thread time to start before the other two threads are created.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		LogUtil2.error(TAG, LogPrefix.getPrefix() + "creat CtrlThread");
		ctrlThread = new CtrlThread();
		ctrlThread.start();

		LogUtil2.error(TAG, LogPrefix.getPrefix() + "creat UnpackDataThread");
		unpackThread = new UnpackThread();
		unpackThread.start();

		// CtrlThread and UnpackThread create ctrlHandler and unpackHandler only inside run. This
		// pause gives them time to do so; until then, posts to them are skipped by the null
		// checks.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// The device counts as open only after the threads are up, so exchangeData2 and
		// downloadBytes accept work only from this point.
		deviceOpen = true;
		exchanging = false;

		setDeviceState(STATE_CONNECTED_IDLE);
	}

	/**
	 * Stops the session: cancels both timers, quits both loopers, closes the exchange thread,
	 * resets the download flags and opens sendCondition so a caller blocked in exchangeData2
	 * returns. Afterwards exchangeThread is null, so later sends go through sendCommData's
	 * NullPointerException path.
	 */
	public void endDownload() {
		LogUtil2.error(TAG, LogPrefix.getPrefix() + "downloadEnd begin");
		if (waitDataTimer != null) {
			waitDataTimer.cancel();
			waitDataTimer = null;
		}
		if (ackTimer != null) {
			ackTimer.cancel();
			ackTimer = null;
		}
		if (ctrlHandler != null) {
			// Messages from obtainMessage() carry what 0, so this drops queued CtrlThread events
			// before its looper quits.
			ctrlHandler.removeMessages(0);
			ctrlHandler.getLooper().quit();
			ctrlHandler = null;
			ctrlThread = null;
		}
		if (unpackHandler != null) {
			// Removes only messages with what 0. Data messages use what 2 and stay queued until
			// quit discards them.
			unpackHandler.removeMessages(0);
			unpackHandler.getLooper().quit();
			unpackHandler = null;
			unpackThread = null;
		}
		if (exchangeThread != null) {
			exchangeThread.close();
			exchangeThread = null;
		}
		sendList.clear();
		downloading = false;
		awaitingDownloadReply = false;
		downloadedBytes = 0;
		waitDataEnabled = true;
		downloadState = DownloadState.DOWNLOAD_END;
		// Releases any thread blocked in exchangeData2; with the loopers gone, nothing else would
		// open it.
		sendCondition.open();
		LogUtil2.error(TAG, LogPrefix.getPrefix() + "downloadEnd end");
	}

	/**
	 * Runs the same file checks as downloadFile, then buildConfigFile reduces the container to the
	 * sub-files whose tag matches ssHardConfig before downloadBytes runs on the result.
	 */
	public int downloadWithConfig(String filePath, DownloadCallback dlCB, String ssHardConfig) {
		LogUtil2.warn(TAG, LogPrefix.getPrefix() + "downLoad(path, dlCB, hardcfg) begin");
		LogUtil2.warn(TAG, LogPrefix.getPrefix() + "filePath=" + filePath + ",hardcfg=" + ssHardConfig);
		configMode = MODE_NORMAL;
		this.userCallback = dlCB;
		// A path ending in NLP or nlp switches configMode, so downloadBytes skips header detection
		// and sends the data as TYPE_NLP.
		if (filePath.endsWith("NLP") || filePath.endsWith("nlp")) {
			LogUtil2.warn(TAG, LogPrefix.getPrefix() + "newLand download--0");
			configMode = MODE_NLP_FILE;
		}

		int result = -1;
		// readFileBytes returns the whole file, or a one-byte array whose value is an error
		// marker.
		byte[] rawFileData = readFileBytes(filePath);
		int fileLen = rawFileData.length;
		
		if (fileLen == 1) {// a single byte is an error flag
			LogUtil2.warn(TAG, LogPrefix.getPrefix() + "downLoad FileNotFoundException");

			// Marker 1 means the file could not be opened and 2 means a read failure. Any other
			// single byte, including a genuine one-byte file, falls to default and returns
			// ERR_FILE_NOT_FOUND without a callback.
			switch (rawFileData[0]) {
			case FLAG_FILE_NOT_FOUND: // no found file
				// Callbacks run on a new thread, so the error is reported without holding up this
				// return.
				new Thread() {
					@Override
					public void run() {
						if (userCallback != null) {
							userCallback.onDownloadError(ERR_FILE_NOT_FOUND);
						}
					}
				}.start();
				result = ERR_FILE_NOT_FOUND;
				break;

			case 2: // error to read file
				new Thread() {
					@Override
					public void run() {
						if (userCallback != null) {
							userCallback.onDownloadError(ERR_SEND_FRAME);
						}
					}
				}.start();
				result = ERR_FILE_READ;
				break;
				
			default:
				result = ERR_FILE_NOT_FOUND;
				break;
			}
			return result;
		} else if (fileLen < 16) {
			// Files shorter than the 16-byte type header are rejected.
			LogUtil2.error(TAG, LogPrefix.getPrefix() + "fileLen<16, no surport this file");
			new Thread() {

				@Override
				public void run() {
					if (userCallback != null) {
						userCallback.onDownloadError(ERR_UNSUPPORTED_FILE);
					}
				}
			}.start();
			return ERR_UNSUPPORTED_FILE;
		}

		// keep only the sub files matching the hardware config
		byte[] tempFileData = buildConfigFile(rawFileData, ssHardConfig);
		// buildConfigFile signals a bad config or no matching sub-file with the one-byte array
		// {1}. In that case the callback gets -18 while the caller gets ERR_UNSUPPORTED_FILE.
		if (tempFileData.length == 1) {
			if (tempFileData[0] == 1) {
				LogUtil2.error(TAG, LogPrefix.getPrefix() + "NOT_FIND_MATCH_FILE");
				new Thread() {

					@Override
					public void run() {
						if (userCallback != null) {
							userCallback.onDownloadError(-18);
						}
					}
				}.start();
				result = ERR_UNSUPPORTED_FILE;
				return result;
			}
		}
		// The container passed on carries the CRC that buildConfigFile recomputed at bytes 16 and
		// 17, so downloadBytes checks the filtered data.
		result = downloadBytes(tempFileData, dlCB);
		return result;
	}

	/**
	 * Reads the whole file and reports a missing, unreadable or too-short file through both
	 * userCallback and the return code. Otherwise it hands the bytes to downloadBytes and returns
	 * that method's result.
	 */
	public int downloadFile(String filePath, DownloadCallback dlCB) {
		LogUtil2.warn(TAG, LogPrefix.getPrefix() + "downLoad(path, dlCB");
		configMode = MODE_NORMAL;
		this.userCallback = dlCB;
		if (filePath.endsWith("NLP") || filePath.endsWith("nlp")) {
			LogUtil2.warn(TAG, LogPrefix.getPrefix() + "newLand download--0");
			configMode = MODE_NLP_FILE;
		}
		int result = -1;
		byte[] rawFileData = readFileBytes(filePath);
		int fileLen = rawFileData.length;
		// Same marker handling as downloadWithConfig: 1 for a file that could not be opened, 2 for
		// a failed or short read.
		if (fileLen == 1) {
			LogUtil2.warn(TAG, LogPrefix.getPrefix() + "downLoad FileNotFoundException");
			switch (rawFileData[0]) {
			case (byte) FLAG_FILE_NOT_FOUND: // did not find the file
				new Thread() {
					@Override
					public void run() {
						if (userCallback != null) {
							userCallback.onDownloadError(ERR_FILE_NOT_FOUND);
						}
					}
				}.start();
				result = ERR_FILE_NOT_FOUND;
				break;
			case 2: // find the file,but error occur when reading file.
				new Thread() {
					@Override
					public void run() {
						if (userCallback != null) {
							userCallback.onDownloadError(ERR_SEND_FRAME);
						}
					}
				}.start();
				result = ERR_FILE_READ;
				break;
			default:
				result = ERR_FILE_NOT_FOUND;
				break;
			}
			return result;
		} else if (fileLen < 16) {
			// An empty file also ends here, because readFileBytes returns a zero-length array for
			// it.
			LogUtil2.error(TAG, LogPrefix.getPrefix() + "fileLen<16, no surport this file");
			new Thread() {

				@Override
				public void run() {
					if (userCallback != null) {
						userCallback.onDownloadError(ERR_UNSUPPORTED_FILE);
					}
				}
			}.start();
			return ERR_UNSUPPORTED_FILE;
		}
		result = downloadBytes(rawFileData, dlCB);
		return result;
	}

	/**
	 * Runs one download on the calling thread and returns 0 or a negative code. It picks the type
	 * from the first 16 bytes, checks an UNS container's CRC and directory or treats the file as
	 * one part, announces the CRC with a 0x70 request, sends each part with sendFileData and
	 * finishes with endFrame. Each step blocks in exchangeData2 until its frame is handled, then
	 * waits up to 10 seconds on downloadCondition for CtrlThread's verdict in downloadState.
	 */
	@SuppressWarnings("unused")
	private int downloadBytes(byte[] rawFileData, DownloadCallback dlCB) {
		int result = 0;
		int startIndex = 0;
		int i = 0;
		int k = 0;
		int fileType = -1;
		byte uns_CRC16_hi = 0;
		byte uns_CRC16_low = 0;
		byte cac_uns_CRC16_low = 0;
		byte cac_uns_CRC16_hi = 0;
		int fileNum = 1;
		int fileLen = rawFileData.length;
		byte[] tmpArr = new byte[16];
		int fileOffSet = 0;
		String fileTypeString = null;
		int tempFrameLen = 0;

		userCallback = dlCB;
		// A closed device fails at once with ERR_FRAME_FORMAT, after the download flags are reset.
		if (!deviceOpen) {
			LogUtil2.error(TAG, LogPrefix.getPrefix() + "Device is not open");
			// already close device
			sendList.clear();
			downloading = false;
			awaitingDownloadReply = false;
			downloadedBytes = 0;
			waitDataEnabled = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {

				@Override
				public void run() {
					if (userCallback != null) {
						userCallback.onDownloadError(ERR_FRAME_FORMAT);
					}
				}
			}.start();
			return ERR_FRAME_FORMAT;
		}

		// Refuses a second download while one is running. The flag is set below and cleared by the
		// failure paths and on completion.
		if (downloading) {
			LogUtil2.error(TAG, LogPrefix.getPrefix() + "is downloading state,you cann't download again");
			new Thread() {
				@Override
				public void run() {
					if (userCallback != null) {
						userCallback.onDownloadError(ERR_FRAME_STX);
					}
				}
			}.start();
			return ERR_FRAME_STX;
		}
		// Creates a fresh, closed condition for each download, so an open left on the previous one
		// does not carry over.
		downloadCondition = new ConditionVariable();
		downloadCallback = dlCB;
		downloading = true;
		downloadState = DownloadState.DOWNLOAD_START;
		// The 0x70 request, data chunks and end frame need only an ACK, so the wait-data timer
		// stays off until sendFileData turns it on.
		waitDataEnabled = false;
		awaitingDownloadReply = false;
		downloadedBytes = 0;
		for (i = 0; i < recvBuffer.length; i++) {
			recvBuffer[i] = 0;
		}
		// Needs at least 16 bytes, which both public entry points check. The header text is
		// decoded as UTF-8 and searched for tags in a fixed order, so the first matching tag wins.
		for (i = 0; i < 16; i++) {// judge the file type
			tmpArr[i] = rawFileData[i];
		}
		if (configMode == MODE_NORMAL) {
			try {
				fileTypeString = new String(tmpArr, new String("UTF-8"));
				LogUtil2.debug(TAG, LogPrefix.getPrefix() + "fileTypeString=" + fileTypeString);
				if (fileTypeString.contains("CTRL")) {
					LogUtil2.debug(TAG, LogPrefix.getPrefix() + "file is CTRL file");
					fileType = TYPE_CTRL;
				} else if (fileTypeString.contains("USER")) {
					LogUtil2.debug(TAG, LogPrefix.getPrefix() + "file is USER file");
					fileType = TYPE_USER;
				} else if (fileTypeString.contains("PAR")) {
					LogUtil2.debug(TAG, LogPrefix.getPrefix() + "file is PARA file");
					fileType = TYPE_PARA;
				} else if (fileTypeString.contains("LANDI-UNS")) {
					LogUtil2.debug(TAG, LogPrefix.getPrefix() + "file is UNS file");
					fileType = TYPE_UNS;
				} else if (fileTypeString.contains("FONT")) {
					LogUtil2.debug(TAG, LogPrefix.getPrefix() + "file is FONT file");
					fileType = TYPE_FONT;
				} else if (fileTypeString.contains("USCFG")) {
					LogUtil2.debug(TAG, LogPrefix.getPrefix() + "file is USCFG file");
					fileType = TYPE_USCFG;
				} else if (fileTypeString.contains("DBCFG")) {
					LogUtil2.debug(TAG, LogPrefix.getPrefix() + "file is DBCFG file");
					fileType = TYPE_DBCFG;
				} else if (fileTypeString.contains("PMPT")) {
					LogUtil2.debug(TAG, LogPrefix.getPrefix() + "file is PROMPT file");
					fileType = TYPE_PMPT;
				} else if (fileTypeString.contains("BTFW")) {
					LogUtil2.debug(TAG, LogPrefix.getPrefix() + "file is BTFW file");
					fileType = TYPE_BTFW;
				} else if (fileTypeString.contains("GM")) {
					LogUtil2.debug(TAG, LogPrefix.getPrefix() + "file is GM file");
					fileType = TYPE_GM;
				} else {
					BluetoothLogger.error(TAG, LogPrefix.getPrefix() + "no surport type, set type=NO_SUPPORT, then download it to mPOS directly");
					fileType = TYPE_NO_SUPPORT;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				LogUtil2.error(TAG, LogPrefix.getPrefix() + "UnsupportedEncodingException");
			}
		} else if (configMode == MODE_NLP_FILE) {
			// NLP files skip the header tags and always go out with the letter 'N'.
			fileType = TYPE_NLP;
		}

		// UNS layout as read here: bytes 16 and 17 hold the CRC16 (low, then high) of everything
		// from byte 18 on, bytes 18 and 19 hold the little-endian sub-file count, and one 32-byte
		// directory entry per sub-file follows from byte 128.
		if (fileType == TYPE_UNS) {// is uns file
			unsFile = true;
			uns_CRC16_low = rawFileData[16];
			uns_CRC16_hi = rawFileData[17];

			// Builds the count from signed bytes: byte 19 times 256 masked to 0xFF00, plus byte 18
			// masked to 0xFF. For byte 18 = 0x03 and byte 19 = 0x81 (-127): -127 * 256 = -32512,
			// masked to 0x8100, plus 3 gives 33027.
			int pp_1 = (int) rawFileData[19];
			
			int temp_0 = pp_1 * 256;
			int temp_1 = temp_0 & 0xFF00;
			
			int temp_2 = (int)rawFileData[18] & 0xFF;
			fileNum = temp_1 + temp_2;
			
			LogUtil2.debug(TAG, LogPrefix.getPrefix() + "rawFileData[16]=" + rawFileData[16] + 
					",rawFileData[17]=" + rawFileData[17] +
					",rawFileData[18]=" + rawFileData[18] +
					",rawFileData[19]=" + rawFileData[19]);

			LogUtil2.debug(TAG, LogPrefix.getPrefix() + "((int)rawFileData[18])&0xff=" + (((int) rawFileData[18]) & 0xFF));
			LogUtil2.debug(TAG, LogPrefix.getPrefix() + "fileNum=" + fileNum);
			LogUtil2.debug(TAG, LogPrefix.getPrefix() + "uns_CRC16_hi=" + uns_CRC16_hi + ",uns_CRC16_low=" + uns_CRC16_low);

			// The CRC covers bytes 18 to the end, the same span buildConfigFile uses when it
			// rewrites bytes 16 and 17.
			int unsFileLen = fileLen - 18;

			byte[] temp = new byte[unsFileLen];
			for (k = 18; k < fileLen; k++) {
				temp[k - 18] = rawFileData[k];
			}

			Crc16 crc16 = new Crc16();
			short uns_CRC = crc16.crc16(temp);
			// Splits the 16-bit result into its low and high bytes to compare them with the stored
			// pair.
			cac_uns_CRC16_low = (byte) (uns_CRC & 0xFF);
			cac_uns_CRC16_hi = (byte) ((uns_CRC >> 8) & (0xFF));

			LogUtil2.debug(TAG, LogPrefix.getPrefix() + "cac_uns_CRC16_hi=" + (cac_uns_CRC16_hi & 0xFF) + ",cac_uns_CRC16_low=" + (cac_uns_CRC16_low & 0xFF)
					+ ",cac_uns_CRC16=" + (uns_CRC & 0xFFFF));
			// Any mismatch aborts the download before anything is sent.
			if ((cac_uns_CRC16_low != uns_CRC16_low) || (cac_uns_CRC16_hi != uns_CRC16_hi)) {
				LogUtil2.error(TAG, LogPrefix.getPrefix() + "uns CRC wrong");
				sendList.clear();
				downloading = false;
				awaitingDownloadReply = false;
				downloadedBytes = 0;
				waitDataEnabled = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(ERR_FILE_CRC);
						}
					}
				}.start();
				// 校验失败，直接返回
				return -1;
			}

			// The first pass over the directory only totals the frame count for progress. It also
			// rejects the container if any sub-file header has no known tag.
			totalFrames = 0;
			framesDone = 0;

			for (i = 0; i < fileNum; i++) {
				// Reads a little-endian 32-bit offset from entry bytes 0 to 3. Each product is
				// masked to its own byte lane, so the sign extension of a negative byte does not
				// spill; entry bytes 00 02 00 00 give offset 512.
				fileOffSet = (int) ((rawFileData[128 + i * 32 + 3] * 256 * 256 * 256) & 0xFF000000) + (int) ((rawFileData[128 + i * 32 + 2] * 256 * 256) & 0xFF0000)
						+ (int) ((rawFileData[128 + i * 32 + 1] * 256) & 0xFF00) + (int) (rawFileData[128 + i * 32] & 0xFF);

				// The length is read the same way from entry bytes 4 to 7.
				fileLen = (int) ((rawFileData[128 + i * 32 + 7] * 256 * 256 * 256) & 0xFF000000) + (int) ((rawFileData[128 + i * 32 + 6] * 256 * 256) & 0xFF0000)
						+ (int) ((rawFileData[128 + i * 32 + 5] * 256) & 0xFF00) + (int) (rawFileData[128 + i * 32 + 4] & 0xFF);
				LogUtil2.debug(TAG, LogPrefix.getPrefix() + "k=" + i + ",fileOffSet=" + fileOffSet + ",fileLen=" + fileLen);

				// Reads the sub-file's own 16-byte header at its offset to find its type.
				for (k = 0; k < 16; k++) {
					tmpArr[k] = rawFileData[k + fileOffSet];
				}

				int temp_type = -1;
				try {
					fileTypeString = new String(tmpArr, new String("UTF-8"));
					LogUtil2.debug(TAG, LogPrefix.getPrefix() + "k=" + i + ",fileTypeString=" + fileTypeString);
					if (fileTypeString.contains("CTRL")) {
						LogUtil2.debug(TAG, LogPrefix.getPrefix() + "k=" + i + ",file is CTRL file");
						temp_type = TYPE_CTRL;
					} else if (fileTypeString.contains("USER")) {
						LogUtil2.debug(TAG, LogPrefix.getPrefix() + "k=" + i + ",file is USER file");
						temp_type = TYPE_USER;
					} else if (fileTypeString.contains("PAR")) {
						LogUtil2.debug(TAG, LogPrefix.getPrefix() + "k=" + i + ",file is PARA file");
						temp_type = TYPE_PARA;
						// PARA parts are sent and counted as at most 8192 bytes, which is two
						// 4096-byte frames.
						if (fileLen > 8192) {
							LogUtil2.debug(TAG, LogPrefix.getPrefix() + "k=" + i + ",PARA file--fileLen=" + fileLen + ",set it to 8192");
							fileLen = 8192;
						} else {
							LogUtil2.debug(TAG, LogPrefix.getPrefix() + "k=" + i + ",PARA file--fileLen=" + fileLen);
						}
					} else if (fileTypeString.contains("FONT")) {
						LogUtil2.debug(TAG, LogPrefix.getPrefix() + "k=" + i + ",file is FONT file");
						temp_type = TYPE_FONT;
					} else if (fileTypeString.contains("USCFG")) {
						LogUtil2.debug(TAG, LogPrefix.getPrefix() + "k=" + i + ",file is USCFG file");
						temp_type = TYPE_USCFG;
					} else if (fileTypeString.contains("DBCFG")) {
						LogUtil2.debug(TAG, LogPrefix.getPrefix() + "k=" + i + ",file is DBCFG file");
						temp_type = TYPE_DBCFG;
					} else if (fileTypeString.contains("PMPT")) {
						LogUtil2.debug(TAG, LogPrefix.getPrefix() + "k=" + i + ",file is PROMPT file");
						temp_type = TYPE_PMPT;
					} else if (fileTypeString.contains("BTFW")) {
						LogUtil2.debug(TAG, LogPrefix.getPrefix() + "k=" + i + ",file is BTFW file");
						temp_type = TYPE_BTFW;
					} else if (fileTypeString.contains("GM")) {
						LogUtil2.debug(TAG, LogPrefix.getPrefix() + "k=" + i + ",file is GM file");
						temp_type = TYPE_GM;
					} else {
						LogUtil2.error(TAG, LogPrefix.getPrefix() + "k=" + i + ",no surport type--0");
						sendList.clear();
						downloading = false;
						awaitingDownloadReply = false;
						downloadedBytes = 0;
						waitDataEnabled = true;
						downloadState = DownloadState.DOWNLOAD_END;
						new Thread() {
							@Override
							public void run() {
								if (downloadCallback != null) {
									downloadCallback.onDownloadError(ERR_SEND_FAILED);
								}
							}
						}.start();
						return -1;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					LogUtil2.error(TAG, LogPrefix.getPrefix() + "i=" + startIndex + ",UnsupportedEncodingException--11");
				}
				// Ceiling division into 4096-byte frames: 10000 bytes give (10000 + 4095) / 4096 =
				// 3.
				tempFrameLen = (fileLen + FRAME_SIZE - 1) / FRAME_SIZE;
				totalFrames = totalFrames + tempFrameLen;

				LogUtil2.debug(TAG, LogPrefix.getPrefix() + "k=" + i + ",fileLen=" + fileLen + ",singleFileTotalFrame=" + tempFrameLen);
			}

			LogUtil2.debug(TAG, LogPrefix.getPrefix() + "AllFileTotalFrame=" + totalFrames);

			// The 0x70 request carries the container CRC, high byte first. Because
			// awaitingDownloadReply is set, a correct ACK opens downloadCondition with
			// DOWNLOAD_SEND_OK.
			sendList.clear();
			sendList.add((byte) (0x70 & 0xff));
			sendList.add((byte) (uns_CRC16_hi & 0xFF));
			sendList.add((byte) (uns_CRC16_low & 0xFF));
			awaitingDownloadReply = true;
			waitDataEnabled = false;
			// exchangeData2 returns a negative value only if the device is closed or another frame
			// is outstanding. Otherwise it returns 0 once the frame's outcome is known, and the
			// outcome is read from downloadState.
			if (exchangeData2(sendList, 1000) < 0) {
				LogUtil2.debug(TAG, LogPrefix.getPrefix() + "downloadSendData failed--222222");
				sendList.clear();
				downloading = false;
				awaitingDownloadReply = false;
				downloadedBytes = 0;
				waitDataEnabled = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(ERR_FILE_READ);
						}
					}
				}.start();
				return ERR_SEND_FAILED;
			}
			LogUtil2.debug(TAG, LogPrefix.getPrefix() + "mDownLoadCondition block--3333333");
			// A ConditionVariable stays open until it is closed, so an open that happened before
			// this block is not missed. The close then rearms the condition for the next step.
			downloadCondition.block(10000);
			downloadCondition.close();
			LogUtil2.debug(TAG, LogPrefix.getPrefix() + "mDownLoadCondition close--333333333");
			LogUtil2.debug(TAG, LogPrefix.getPrefix() + "mDownloadState=" + downloadState);
			if (downloadState == DownloadState.DOWNLOAD_SEND_OK) {

			} else {
				// Every state other than SEND_OK ends the download the same way, with no further
				// callback here.
				switch (downloadState) {
				case DOWNLOAD_TIMEOUT:
					LogUtil2.error(TAG, LogPrefix.getPrefix() + "DOWNLOAD_TIMEOUT--3");
					sendList.clear();
					downloading = false;
					awaitingDownloadReply = false;
					downloadedBytes = 0;
					waitDataEnabled = true;
					downloadState = DownloadState.DOWNLOAD_END;
					result = ERR_SEND_FAILED;
					return result;
				case DOWNLOAD_ERROR:
					LogUtil2.error(TAG, LogPrefix.getPrefix() + "DOWNLOAD_ERROR--3");
					sendList.clear();
					downloading = false;
					awaitingDownloadReply = false;
					downloadedBytes = 0;
					waitDataEnabled = true;
					downloadState = DownloadState.DOWNLOAD_END;
					result = ERR_SEND_FAILED;
					return result;
				default:
					LogUtil2.error(TAG, LogPrefix.getPrefix() + "default--DOWNLOAD_ERROR--3");
					sendList.clear();
					downloading = false;
					awaitingDownloadReply = false;
					downloadedBytes = 0;
					waitDataEnabled = true;
					downloadState = DownloadState.DOWNLOAD_END;
					result = ERR_SEND_FAILED;
					return result;
				}
			}

			// The second pass sends each sub-file. A failing sendFileData breaks out and leaves
			// startIndex below fileNum, so the end frame is skipped.
			for (startIndex = 0; startIndex < fileNum; startIndex++) {

				fileOffSet = (int) ((rawFileData[128 + startIndex * 32 + 3] * 256 * 256 * 256) & 0xFF000000) + (int) ((rawFileData[128 + startIndex * 32 + 2] * 256 * 256) & 0xFF0000)
						+ (int) ((rawFileData[128 + startIndex * 32 + 1] * 256) & 0xFF00) + (int) (rawFileData[128 + startIndex * 32] & 0xFF);

				fileLen = (int) ((rawFileData[128 + startIndex * 32 + 7] * 256 * 256 * 256) & 0xFF000000) + (int) ((rawFileData[128 + startIndex * 32 + 6] * 256 * 256) & 0xFF0000)
						+ (int) ((rawFileData[128 + startIndex * 32 + 5] * 256) & 0xFF00) + (int) (rawFileData[128 + startIndex * 32 + 4] & 0xFF);
				LogUtil2.debug(TAG, LogPrefix.getPrefix() + "i=" + startIndex + ",fileOffSet=" + fileOffSet + ",fileLen=" + fileLen);

				// Copies the sub-file out of the container; the first 16 bytes of the copy are its
				// type header.
				temp = new byte[fileLen];
				for (k = fileOffSet; k < (fileOffSet + fileLen); k++) {
					temp[k - fileOffSet] = rawFileData[k];
				}

				for (k = 0; k < 16; k++) {
					tmpArr[k] = temp[k];
				}

				int temp_type = -1;
				try {
					fileTypeString = new String(tmpArr, new String("UTF-8"));

					LogUtil2.debug(TAG, LogPrefix.getPrefix() + "i=" + startIndex + ",fileTypeString=" + fileTypeString);

					if (fileTypeString.contains("CTRL")) {
						LogUtil2.debug(TAG, LogPrefix.getPrefix() + "i=" + startIndex + ",file is CTRL file");
						temp_type = TYPE_CTRL;
					} else if (fileTypeString.contains("USER")) {
						LogUtil2.debug(TAG, LogPrefix.getPrefix() + "i=" + startIndex + ",file is USER file");
						temp_type = TYPE_USER;
					} else if (fileTypeString.contains("PAR")) {
						LogUtil2.debug(TAG, LogPrefix.getPrefix() + "i=" + startIndex + ",file is PARA file");
						temp_type = TYPE_PARA;
						if (fileLen > 8192) {
							LogUtil2.debug(TAG, LogPrefix.getPrefix() + "i=" + startIndex + ",PARA file--fileLen=" + fileLen + ",set it to 8192");
							fileLen = 8192;
						} else {
							LogUtil2.debug(TAG, LogPrefix.getPrefix() + "i=" + startIndex + ",PARA file--fileLen=" + fileLen);
						}
					} else if (fileTypeString.contains("FONT")) {
						LogUtil2.debug(TAG, LogPrefix.getPrefix() + "i=" + startIndex + ",file is FONT file");
						temp_type = TYPE_FONT;
					} else if (fileTypeString.contains("USCFG")) {
						LogUtil2.debug(TAG, LogPrefix.getPrefix() + "i=" + startIndex + ",file is USCFG file");
						temp_type = TYPE_USCFG;
					} else if (fileTypeString.contains("DBCFG")) {
						LogUtil2.debug(TAG, LogPrefix.getPrefix() + "i=" + startIndex + ",file is DBCFG file");
						temp_type = TYPE_DBCFG;
					} else if (fileTypeString.contains("PMPT")) {
						LogUtil2.debug(TAG, LogPrefix.getPrefix() + "i=" + startIndex + ",file is PROMPT file");
						temp_type = TYPE_PMPT;
					} else if (fileTypeString.contains("BTFW")) {
						LogUtil2.debug(TAG, LogPrefix.getPrefix() + "i=" + startIndex + ",file is BTFW file");
						temp_type = TYPE_BTFW;
					} else if (fileTypeString.contains("GM")) {
						LogUtil2.debug(TAG, LogPrefix.getPrefix() + "i=" + startIndex + ",file is GM file");
						temp_type = TYPE_GM;
					} else {
						LogUtil2.error(TAG, LogPrefix.getPrefix() + "i=" + startIndex + ",no surport type--0");
						sendList.clear();
						downloading = false;
						awaitingDownloadReply = false;
						downloadedBytes = 0;
						waitDataEnabled = true;
						downloadState = DownloadState.DOWNLOAD_END;
						new Thread() {
							@Override
							public void run() {
								if (downloadCallback != null) {
									downloadCallback.onDownloadError(ERR_SEND_FAILED);
								}
							}
						}.start();
						return -1;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					LogUtil2.error(TAG, LogPrefix.getPrefix() + "i=" + startIndex + ",UnsupportedEncodingException--11");
				}

				// For PARA, only the first fileLen bytes (at most 8192) are copied and sent.
				if (temp_type == TYPE_PARA) {
					byte[] tmpArr2 = new byte[fileLen];
					for (k = 0; k < fileLen; k++) {
						tmpArr2[k] = temp[k];
					}
					result = sendFileData(tmpArr2, temp_type, fileLen);
					if (result != 0) {
						break;
					}
				} else {
					result = sendFileData(temp, temp_type, fileLen);
					if (result != 0) {
						break;
					}
				}

				// framesDone advances by this part's frame count and becomes the base for the next
				// part's progress.
				tempFrameLen = (fileLen + FRAME_SIZE - 1) / FRAME_SIZE;
				framesDone += tempFrameLen;
			}
		} else {// not uns file
			// A plain file is a single part: its CRC covers the whole file, and setting fileNum to
			// 1 below lets a successful send reach the end frame.
			LogUtil2.debug(TAG, LogPrefix.getPrefix() + "not uns file");

			Crc16 crc16 = new Crc16();
			short datacrc = crc16.crc16(rawFileData);
			byte data_crc16_low = (byte) (datacrc & 0xFF);
			byte data_crc16_hi = (byte) ((datacrc >> 8) & (0xFF));

			LogUtil2.debug(TAG, LogPrefix.getPrefix() + "0x70+crc-- data_CRC16 = " + (datacrc & 0xFFFF) + ",data_CRC16_hi=" + (data_crc16_hi & 0xFF) + ",data_CRC16_low="
					+ (data_crc16_low & 0xFF));
			sendList.clear();
			sendList.add((byte) (0x70 & 0xff));
			sendList.add((byte) (data_crc16_hi & 0xFF));
			sendList.add((byte) (data_crc16_low & 0xFF));

			awaitingDownloadReply = true;
			waitDataEnabled = false;
			if (exchangeData2(sendList, 1000) < 0) {
				LogUtil2.debug(TAG, LogPrefix.getPrefix() + "downloadSendData failed--3333333");
				sendList.clear();
				downloading = false;
				awaitingDownloadReply = false;
				downloadedBytes = 0;
				waitDataEnabled = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(ERR_FILE_READ);
						}
					}
				}.start();
				return ERR_SEND_FAILED;
			}
			LogUtil2.debug(TAG, LogPrefix.getPrefix() + "mDownLoadCondition block--44444444");
			downloadCondition.block(10000);
			downloadCondition.close();
			LogUtil2.debug(TAG, LogPrefix.getPrefix() + "mDownLoadCondition close--44444444444");
			LogUtil2.debug(TAG, LogPrefix.getPrefix() + "mDownloadState=" + downloadState);
			if (downloadState == DownloadState.DOWNLOAD_SEND_OK) {
			} else {
				switch (downloadState) {
				case DOWNLOAD_TIMEOUT:
					LogUtil2.error(TAG, LogPrefix.getPrefix() + "DOWNLOAD_TIMEOUT--3");
					sendList.clear();
					downloading = false;
					awaitingDownloadReply = false;
					downloadedBytes = 0;
					waitDataEnabled = true;
					downloadState = DownloadState.DOWNLOAD_END;
					result = ERR_SEND_FAILED;
					return result;
				case DOWNLOAD_ERROR:
					LogUtil2.error(TAG, LogPrefix.getPrefix() + "DOWNLOAD_ERROR--3");
					sendList.clear();
					downloading = false;
					awaitingDownloadReply = false;
					downloadedBytes = 0;
					waitDataEnabled = true;
					downloadState = DownloadState.DOWNLOAD_END;
					result = ERR_SEND_FAILED;
					return result;
				default:
					LogUtil2.error(TAG, LogPrefix.getPrefix() + "default--DOWNLOAD_ERROR--3");
					sendList.clear();
					downloading = false;
					awaitingDownloadReply = false;
					downloadedBytes = 0;
					waitDataEnabled = true;
					downloadState = DownloadState.DOWNLOAD_END;
					result = ERR_SEND_FAILED;
					return result;
				}
			}
			fileNum = 1;
			startIndex = 0;
			framesDone = 0;
			unsFile = false;

			// PARA files longer than 8192 bytes are cut to their first 8192 bytes before sending.
			if (fileType == TYPE_PARA) {
				if (fileLen > 8192) {
					LogUtil2.debug(TAG, LogPrefix.getPrefix() + "PARA file--size=" + fileLen + ",set it to 8192");
					fileLen = 8192;
				} else {
					LogUtil2.debug(TAG, LogPrefix.getPrefix() + "PARA file--fileLen=" + fileLen);
				}
				tempFrameLen = (fileLen + FRAME_SIZE - 1) / FRAME_SIZE;
				totalFrames = tempFrameLen;
				LogUtil2.debug(TAG, LogPrefix.getPrefix() + "AllFileTotalFrame=" + totalFrames);
				byte[] tmpArr3 = new byte[fileLen];
				for (k = 0; k < fileLen; k++) {
					tmpArr3[k] = rawFileData[k];
				}
				result = sendFileData(tmpArr3, fileType, fileLen);
				if (result == 0) {
					startIndex++;
				}
			} else {
				tempFrameLen = (fileLen + FRAME_SIZE - 1) / FRAME_SIZE;
				totalFrames = tempFrameLen;
				LogUtil2.debug(TAG, LogPrefix.getPrefix() + "AllFileTotalFrame=" + totalFrames);
				result = sendFileData(rawFileData, fileType, fileLen);
				if (result == 0) {
					startIndex++;
				}
			}
		}

		LogUtil2.debug(TAG, LogPrefix.getPrefix() + "fileNum=" + fileNum + ",i=" + startIndex);

		// startIndex equals fileNum here only when every part succeeded. For an UNS container with
		// a count of 0, both are 0, so the end frame is sent with no parts.
		if (startIndex == fileNum) {
			// send the end of file data
			sendList.clear();
			for (i = 0; i < endFrame.length; i++) {
				sendList.add(endFrame[i]);
			}
			// The end frame needs only an ACK, which opens downloadCondition as DOWNLOAD_SEND_OK.
			awaitingDownloadReply = true;
			waitDataEnabled = false;
			if (exchangeData2(sendList, 1000) < 0) {
				LogUtil2.debug(TAG, LogPrefix.getPrefix() + "downloadSendData failed--5");
				sendList.clear();
				downloading = false;
				awaitingDownloadReply = false;
				downloadedBytes = 0;
				waitDataEnabled = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(ERR_UNKNOWN);
						}
					}
				}.start();
				return ERR_FRAME_TYPE;
			}
			LogUtil2.debug(TAG, LogPrefix.getPrefix() + "mDownLoadCondition block--5");
			downloadCondition.block(10000);
			downloadCondition.close();
			LogUtil2.debug(TAG, LogPrefix.getPrefix() + "mDownLoadCondition close--5");
			LogUtil2.debug(TAG, LogPrefix.getPrefix() + "mDownloadState=" + downloadState);
			if (downloadState == DownloadState.DOWNLOAD_SEND_OK) {
			} else {
				switch (downloadState) {
				case DOWNLOAD_TIMEOUT:
					LogUtil2.error(TAG, LogPrefix.getPrefix() + "DOWNLOAD_TIMEOUT--5");
					sendList.clear();
					downloading = false;
					awaitingDownloadReply = false;
					downloadedBytes = 0;
					waitDataEnabled = true;
					downloadState = DownloadState.DOWNLOAD_END;
					result = ERR_FRAME_TYPE;
					return result;
				case DOWNLOAD_ERROR:
					LogUtil2.error(TAG, LogPrefix.getPrefix() + "DOWNLOAD_ERROR--5");
					sendList.clear();
					downloading = false;
					awaitingDownloadReply = false;
					downloadedBytes = 0;
					waitDataEnabled = true;
					downloadState = DownloadState.DOWNLOAD_END;
					result = ERR_FRAME_TYPE;
					return result;
				default:
					LogUtil2.error(TAG, LogPrefix.getPrefix() + "default--DOWNLOAD_ERROR--5");
					sendList.clear();
					downloading = false;
					awaitingDownloadReply = false;
					downloadedBytes = 0;
					waitDataEnabled = true;
					downloadState = DownloadState.DOWNLOAD_END;
					result = ERR_FRAME_TYPE;
					return result;
				}
			}
			// Clearing downloading allows another download to start.
			downloading = false;
			awaitingDownloadReply = false;
			waitDataEnabled = true;
			LogUtil2.debug(TAG, LogPrefix.getPrefix() + "Download successful");
			new Thread() {
				@Override
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadComplete();
					}
				}
			}.start();
			return 0;
		}

		// Reached after a part failed; result holds that part's error code.
		LogUtil2.debug(TAG, LogPrefix.getPrefix() + "Download failed--" + startIndex + " files downloaded");
		return result;
	}

	/**
	 * Sends one part in three stages. First a 'P' request with the type letter, whose reply (0x50,
	 * the device's CRC and frame number) arrives as a data frame. Then a 0x06 message with this
	 * part's CRC and 32-bit length, whose reply must start with 0x06. Then the data in 2048-byte
	 * chunks, each waiting only for its ACK. When the device's CRC equals this part's, frames
	 * below the device's number are skipped so the transfer resumes. Progress is reported after
	 * each frame sent.
	 */
	private int sendFileData(byte[] rawFileData, int fileType, int fileLen) {
		int i = 0;
		int j = 0;
		byte rcv_CRC16_low = 0;
		byte rcv_CRC16_hi = 0;
		int rcvFrameno = 0;
		byte data_crc16_low = 0;
		byte data_crc16_hi = 0;
		int size = 0;
		int remain = 0;
		byte[] ack = new byte[20];
		int totalFrame = 0;
		byte[] data_block = new byte[HALF_FRAME_SIZE];
		int result = -1;
		int h = 0;
		int seq = 0;
		int realsize = 0;
		int sendfifoFlag = 0;
		LogUtil2.warn(TAG, LogPrefix.getPrefix() + "begin,type=" + fileType);
		downloadState = DownloadState.DOWNLOAD_START;
		waitDataEnabled = false;
		// awaitingDownloadReply is cleared so the ACK of the request does not wake this thread.
		// Only the device's data reply, marked DOWNLOAD_RECEIVE, or an error does.
		awaitingDownloadReply = false;
		downloadedBytes = 0;
		for (i = 0; i < recvBuffer.length; i++) {
			recvBuffer[i] = 0;
		}
		// Request payload is 0x50 followed by one letter for the type; TYPE_FONT, for example,
		// sends 0x50 0x44.
		sendList.clear();
		sendList.add((byte) (0x50 & 0xFF));// 'P'
		if (fileType == TYPE_CTRL) {
			sendList.add((byte) (0x43 & 0xFF));// 'C'
		} else if (fileType == TYPE_USER) {
			sendList.add((byte) (0x55 & 0xFF));// 'U'
		} else if (fileType == TYPE_PARA) {
			sendList.add((byte) (0x50 & 0xFF));// 'P'
		} else if (fileType == TYPE_FONT) {
			sendList.add((byte) (0x44 & 0xFF));// 'D'
		} else if (fileType == TYPE_USCFG) {
			sendList.add((byte) (0x47 & 0xFF));// 'G'
		} else if (fileType == TYPE_DBCFG) {
			sendList.add((byte) (0x48 & 0xFF));// 'H'
		} else if (fileType == TYPE_PMPT) {
			sendList.add((byte) (0x4F & 0xFF));// 'O'
		} else if (fileType == TYPE_BTFW) {
			sendList.add((byte) (0x51 & 0xFF));// 'Q'
		} else if (fileType == TYPE_GM) {
			sendList.add((byte) (0x49 & 0xFF));// 'I'
		} else if (fileType == TYPE_NLP) {
			sendList.add((byte) (0x4E & 0xFF));// 'N'
		} else {
			// TYPE_NO_SUPPORT files are still sent, as 'N'; any other unknown type ends the
			// download.
			if (fileType == TYPE_NO_SUPPORT) {
				sendList.add((byte) (0x4E & 0xFF));// 'N'
			} else {
				LogUtil2.error(TAG, LogPrefix.getPrefix() + "no surport type--2");
				sendList.clear();
				downloading = false;
				awaitingDownloadReply = false;
				downloadedBytes = 0;
				waitDataEnabled = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(ERR_UNSUPPORTED_FILE);
						}
					}
				}.start();
				return ERR_UNSUPPORTED_FILE;
			}
		}
		// Arms the wait-data timer with max(5000, 1500) = 5000 ms. If the ACK comes but no data
		// frame follows in that time, CtrlThread reports ERR_HANDSHAKE_TIMEOUT.
		waitDataEnabled = true;
		if (exchangeData2(sendList, 5000) < 0) {
			LogUtil2.error(TAG, LogPrefix.getPrefix() + "downloadSendData failed--1");
			sendList.clear();
			downloading = false;
			awaitingDownloadReply = false;
			downloadedBytes = 0;
			waitDataEnabled = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {

				@Override
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(ERR_FILE_READ);
					}
				}
			}.start();
			return ERR_SEND_FAILED;
		}

		LogUtil2.debug(TAG, LogPrefix.getPrefix() + "mDownLoadCondition block--1");
		downloadCondition.block(10000);
		downloadCondition.close();
		LogUtil2.debug(TAG, LogPrefix.getPrefix() + "mDownLoadCondition close--1");
		LogUtil2.debug(TAG, LogPrefix.getPrefix() + "mDownloadState=" + downloadState);
		// Only DOWNLOAD_RECEIVE, set when a data frame is copied into recvBuffer, lets the part
		// continue.
		if (downloadState == DownloadState.DOWNLOAD_RECEIVE) {
		} else {
			switch (downloadState) {
			case DOWNLOAD_TIMEOUT:
				LogUtil2.error(TAG, LogPrefix.getPrefix() + "DOWNLOAD_TIMEOUT--1");
				sendList.clear();
				downloading = false;
				awaitingDownloadReply = false;
				downloadedBytes = 0;
				waitDataEnabled = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(ERR_FILE_READ);
						}
					}
				}.start();
				return ERR_SEND_FAILED;
			case DOWNLOAD_ERROR:
				LogUtil2.error(TAG, LogPrefix.getPrefix() + "DOWNLOAD_ERROR--1");
				sendList.clear();
				downloading = false;
				awaitingDownloadReply = false;
				downloadedBytes = 0;
				waitDataEnabled = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(ERR_FILE_READ);
						}
					}
				}.start();
				return ERR_SEND_FAILED;
			default:
				LogUtil2.error(TAG, LogPrefix.getPrefix() + "default--DOWNLOAD_ERROR--1");
				sendList.clear();
				downloading = false;
				awaitingDownloadReply = false;
				downloadedBytes = 0;
				waitDataEnabled = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(ERR_FILE_READ);
						}
					}
				}.start();
				return ERR_SEND_FAILED;
			}
		}
		// The reply must echo 0x50 in its first byte.
		if (recvBuffer[0] == 0x50) {
		} else {
			LogUtil2.debug(TAG, LogPrefix.getPrefix() + "hand shake failed,tmprcv!=0x50");
			sendList.clear();
			downloading = false;
			awaitingDownloadReply = false;
			downloadedBytes = 0;
			waitDataEnabled = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(ERR_FILE_READ);
					}
				}
			}.start();
			return ERR_SEND_FAILED;
		}

		// Reply bytes 1 and 2 are the CRC the device holds (high, then low), and bytes 3 and 4 are
		// the big-endian frame number it reports, with 0xFFFF mapped to 0. Bytes 00 03 give 3, so
		// frames 0 to 2 can be skipped.
		rcv_CRC16_hi = recvBuffer[1];
		rcv_CRC16_low = recvBuffer[2];
		rcvFrameno = ((recvBuffer[3] * 256) & 0xFF00) + (recvBuffer[4] & 0xFF);
		if (rcvFrameno == (65536 - 1)) {
			rcvFrameno = 0;
		}
		LogUtil2.debug(TAG, LogPrefix.getPrefix() + "rcv_CRC16_hi = " + rcv_CRC16_hi + ",rcv_CRC16_low=" + rcv_CRC16_low + ",rcvFrameno=" + rcvFrameno);
		sendList.clear();
		ack[0] = 0x06;

		Crc16 crc16 = new Crc16();
		// The CRC is computed over this part's bytes as passed in; for PARA, that is the truncated
		// copy.
		short datacrc = crc16.crc16(rawFileData);
		data_crc16_low = (byte) (datacrc & 0xFF);
		data_crc16_hi = (byte) ((datacrc >> 8) & (0xFF));

		LogUtil2.debug(TAG, LogPrefix.getPrefix() + "data_CRC16 = " + (datacrc & 0xFFFF) + ",data_CRC16_hi=" + (data_crc16_hi & 0xFF) + ",data_CRC16_low="
				+ (data_crc16_low & 0xFF));
		// a CRC mismatch means the terminal has to receive the whole file again
		int sendFlag = 0;
		// On a mismatch, every frame is sent from frame 0; on a match, frames below rcvFrameno are
		// skipped.
		if ((data_crc16_hi != rcv_CRC16_hi) || (data_crc16_low != rcv_CRC16_low)) {
			sendFlag = 1;
		}

		// Reply payload is 0x06, this part's CRC high and low, then fileLen as four big-endian
		// bytes; 5000 bytes give 00 00 13 88.
		ack[1] = data_crc16_hi;
		ack[2] = data_crc16_low;

		totalFrame = (fileLen + FRAME_SIZE - 1) / FRAME_SIZE;
		LogUtil2.debug(TAG, LogPrefix.getPrefix() + "size = " + fileLen + ",totalframe=" + totalFrame + ",rcvFrameno=" + rcvFrameno);

		ack[3] = (byte) ((fileLen >> 24) & 0xFF);
		ack[4] = (byte) ((fileLen >> 16) & 0xFF);
		ack[5] = (byte) ((fileLen >> 8) & 0xFF);
		ack[6] = (byte) (fileLen & 0xFF);

		for (i = 0; i < 7; i++) {
			sendList.add(ack[i]);
		}

		// This message is also answered with a data frame, so the wait-data timer is armed again.
		waitDataEnabled = true;
		if (exchangeData2(sendList, 5000) < 0) {
			sendList.clear();
			downloading = false;
			awaitingDownloadReply = false;
			downloadedBytes = 0;
			waitDataEnabled = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(ERR_FILE_READ);
					}
				}
			}.start();
			return ERR_SEND_FAILED;
		}

		LogUtil2.debug(TAG, LogPrefix.getPrefix() + "mDownLoadCondition block--2");
		downloadCondition.block(10000);
		downloadCondition.close();
		LogUtil2.debug(TAG, LogPrefix.getPrefix() + "mDownLoadCondition close--2");
		LogUtil2.debug(TAG, LogPrefix.getPrefix() + "mDownloadState=" + downloadState);
		if (downloadState == DownloadState.DOWNLOAD_RECEIVE) {
		} else {
			switch (downloadState) {
			case DOWNLOAD_TIMEOUT:
				LogUtil2.error(TAG, LogPrefix.getPrefix() + "DOWNLOAD_TIMEOUT--1");
				sendList.clear();
				downloading = false;
				awaitingDownloadReply = false;
				downloadedBytes = 0;
				waitDataEnabled = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(ERR_FILE_READ);
						}
					}
				}.start();
				return ERR_SEND_FAILED;
			case DOWNLOAD_ERROR:
				LogUtil2.error(TAG, LogPrefix.getPrefix() + "DOWNLOAD_ERROR--1");
				sendList.clear();
				downloading = false;
				awaitingDownloadReply = false;
				downloadedBytes = 0;
				waitDataEnabled = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(ERR_FILE_READ);
						}
					}
				}.start();
				return ERR_SEND_FAILED;
			default:
				LogUtil2.error(TAG, LogPrefix.getPrefix() + "default--DOWNLOAD_ERROR--1");
				sendList.clear();
				downloading = false;
				awaitingDownloadReply = false;
				downloadedBytes = 0;
				waitDataEnabled = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(ERR_FILE_READ);
						}
					}
				}.start();
				return ERR_SEND_FAILED;
			}
		}
		// The second reply must start with 0x06.
		if (recvBuffer[0] == 0x06) {
		} else {
			LogUtil2.debug(TAG, LogPrefix.getPrefix() + "hand shake failed,tmprcv!=0x06");
			sendList.clear();
			downloading = false;
			awaitingDownloadReply = false;
			downloadedBytes = 0;
			waitDataEnabled = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(ERR_FILE_READ);
					}
				}
			}.start();
			return ERR_SEND_FAILED;
		}
		// An interrupt during this pause aborts the part with ERR_FRAME_TYPE.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			LogUtil2.debug(TAG, LogPrefix.getPrefix() + "downLoad IOException--2");
			sendList.clear();
			downloading = false;
			awaitingDownloadReply = false;
			downloadedBytes = 0;
			waitDataEnabled = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(ERR_UNKNOWN);
					}
				}
			}.start();
			return ERR_FRAME_TYPE;
		}

		i = 0;
		// Chunk buffer: a 4-byte header followed by up to 2048 data bytes.
		byte[] sendData2 = new byte[HALF_FRAME_SIZE + 4];
		seq = 0;
		h = 0;
		realsize = 0;
		sendfifoFlag = 0;
		int sendLen = 0;
		int sendLeft = fileLen;

		// Each inner pass takes the next 2048 bytes, or fewer at the end. sendLen and sendLeft
		// advance even for skipped chunks, so later frames start at the right offset. For 5000
		// bytes, totalFrame is 2: frame 0 sends 2048 and 2048 bytes, and frame 1 sends 904 while
		// its second half has 0 bytes.
		for (i = 0; i < totalFrame; i++) {
			LogUtil2.debug(TAG, LogPrefix.getPrefix() + "totalFrame=" + totalFrame + ",rcvFrameno=" + rcvFrameno + ",i=" + i);
			for (h = 0; h < FRAME_SIZE; h = h + HALF_FRAME_SIZE) {
				sendfifoFlag = 0;
				// For chunks, the ACK alone wakes this thread, as DOWNLOAD_SEND_OK.
				awaitingDownloadReply = true;
				if (sendLeft > HALF_FRAME_SIZE) {
					size = HALF_FRAME_SIZE;
					remain = 0;
				} else {
					size = sendLeft;
					remain = 0;
				}
				LogUtil2.debug(TAG, LogPrefix.getPrefix() + " h=" + seq + ",sendLen=" + sendLen + ",sendLeft=" + sendLeft);
				for (j = 0; j < size; j++) {
					data_block[j] = rawFileData[j + sendLen];
				}

				realsize = j;
				sendLen = sendLen + realsize;
				sendLeft = fileLen - sendLen;
				// frames the terminal already holds are skipped when the CRC matched
				if (((sendFlag == 0) && (i < rcvFrameno)) || (realsize <= 0)) {
					// An empty chunk is skipped as well; this happens for the second half of a
					// final frame of 2048 bytes or fewer.
					continue;
				}
				// Header: frame index high and low byte (so up to 65535 frames), a last-half flag
				// and a zero byte.
				sendData2[0] = (byte) (i / 256);
				sendData2[1] = (byte) (i % 256);
				LogUtil2.debug(TAG, LogPrefix.getPrefix() + "sendData[0]=" + sendData2[0] + ",sendData[1]=" + sendData2[1] + ",realsize=" + realsize);

				// Flag 1 marks the second half of a frame, a short chunk or the file's last bytes.
				// For a full 4096-byte frame, the first half carries 0 and the second carries 1.
				if ((h == HALF_FRAME_SIZE) || (realsize < HALF_FRAME_SIZE) || (sendLeft < 1)) {
					sendData2[2] = (byte) 0x01;
				} else {
					sendData2[2] = (byte) 0x00;
				}
				sendData2[3] = (byte) 0x00;
				System.arraycopy(data_block, 0, sendData2, 4, realsize);

				sendList.clear();
				for (j = 0; j < realsize + 4; j++) {
					sendList.add(sendData2[j]);
				}

				// Chunks need only the ACK, so no wait-data timer is armed.
				waitDataEnabled = false;
				if (exchangeData2(sendList, 1000) < 0) {
					LogUtil2.debug(TAG, LogPrefix.getPrefix() + "downloadSendData failed--2");
					sendList.clear();
					downloading = false;
					awaitingDownloadReply = false;
					downloadedBytes = 0;
					waitDataEnabled = true;
					downloadState = DownloadState.DOWNLOAD_END;
					new Thread() {
						@Override
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadError(ERR_UNKNOWN);
							}
						}
					}.start();
					return ERR_SEND_FRAME;
				}

				LogUtil2.debug(TAG, LogPrefix.getPrefix() + "mDownLoadCondition block--3");
				downloadCondition.block(10000);
				downloadCondition.close();
				LogUtil2.debug(TAG, LogPrefix.getPrefix() + "mDownLoadCondition close--3");
				LogUtil2.debug(TAG, LogPrefix.getPrefix() + "mDownloadState=" + downloadState);
				if (downloadState == DownloadState.DOWNLOAD_SEND_OK) {
				} else {
					switch (downloadState) {
					case DOWNLOAD_TIMEOUT:
						LogUtil2.error(TAG, LogPrefix.getPrefix() + "DOWNLOAD_TIMEOUT--3");
						sendList.clear();
						downloading = false;
						awaitingDownloadReply = false;
						downloadedBytes = 0;
						waitDataEnabled = true;
						downloadState = DownloadState.DOWNLOAD_END;
						return ERR_SEND_FRAME;
					case DOWNLOAD_ERROR:
						LogUtil2.error(TAG, LogPrefix.getPrefix() + "DOWNLOAD_ERROR--3");
						sendList.clear();
						downloading = false;
						awaitingDownloadReply = false;
						downloadedBytes = 0;
						waitDataEnabled = true;
						downloadState = DownloadState.DOWNLOAD_END;
						return ERR_SEND_FRAME;
					default:
						LogUtil2.error(TAG, LogPrefix.getPrefix() + "default--DOWNLOAD_ERROR--3");
						sendList.clear();
						downloading = false;
						awaitingDownloadReply = false;
						downloadedBytes = 0;
						waitDataEnabled = true;
						downloadState = DownloadState.DOWNLOAD_END;
						return ERR_SEND_FRAME;
					}
				}
			}

			// Skipped frames report no progress.
			if (((sendFlag == 0) && (i < rcvFrameno))) {
				continue;
			}
			// UNS parts report progress over the whole container as i + 1 + framesDone of
			// totalFrames. Frame 1 of a part, after 3 finished frames, reports 5.
			if (unsFile) {
				progressFrame = i;
				progressBase = framesDone;
				final int doneFrames = progressFrame + 1 + progressBase;
				final int allFrames = totalFrames;
				new Thread() {

					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadProgress(doneFrames, allFrames);
						}
					}
				}.start();

			} else {
				// A plain file reports i + 1 out of this part's own frame count.
				progressFrame = i;
				progressBase = totalFrame;
				final int doneFrames = progressFrame + 1;
				final int allFrames = progressBase;
				new Thread() {

					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadProgress(doneFrames, allFrames);
						}
					}
				}.start();
			}
		}

		// The loop exits normally only with i equal to totalFrame, so this yields 0; errors return
		// from inside the loop.
		if (i == totalFrame) {
			result = 0;
		} else {
			result = ERR_FRAME_TYPE;
		}
		return result;
	}

	/**
	 * Reads the file in one call sized by available(). It returns the bytes, or a one-byte array
	 * holding 1 when the file cannot be opened and 2 when sizing, reading or closing fails or the
	 * read returns fewer bytes than expected. An empty file yields a zero-length array, because
	 * reading into it returns 0.
	 */
	private byte[] readFileBytes(String filePathString) {
		int fileLen = 0;		
		InputStream is = null;		
		byte[] tmpArray = null;		
		String path = filePathString;		
		LogUtil2.warn(TAG, LogPrefix.getPrefix() + "filePath=" + path);

		// read file to byte array
		try {
			is = new FileInputStream(path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			LogUtil2.warn(TAG, LogPrefix.getPrefix() + "downLoad FileNotFoundException--1");
			tmpArray = new byte[1];
			tmpArray[0] = FLAG_FILE_NOT_FOUND;
			return tmpArray;
		}
		try {
			fileLen = is.available();
		}
		// error to read file
		catch (IOException e) {
			e.printStackTrace();
			LogUtil2.warn(TAG, LogPrefix.getPrefix() + "downLoad IOException--1");
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			tmpArray = new byte[1];
			tmpArray[0] = 2;
			return tmpArray;
		}
		tmpArray = new byte[fileLen];
		int readLen = 0;
		try {
			readLen = is.read(tmpArray);
		} catch (IOException e) {
			e.printStackTrace();
			LogUtil2.error(TAG, LogPrefix.getPrefix() + "is.read failed--IOException--");
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			tmpArray = new byte[1];
			tmpArray[0] = 2;
			return tmpArray;
		}

		// A single read must fill the whole buffer; a shorter read counts as a failure and is not
		// retried.
		if (readLen != fileLen) {
			LogUtil2.error(TAG, LogPrefix.getPrefix() + "file size!=readLen,size=" + fileLen + ",readLen=" + readLen);
			try {
				is.close();		
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			tmpArray = new byte[1];
			tmpArray[0] = 2;
			return tmpArray;
		}
		try {
			is.close();			
		} catch (IOException e) {			
			e.printStackTrace();
			LogUtil2.error(TAG, LogPrefix.getPrefix() + " is.close() failed--IOException--");
			tmpArray = new byte[1];
			tmpArray[0] = 2;
			return tmpArray;
		}
		return tmpArray;
	}

	/**
	 * Builds a smaller UNS container holding only the sub-files whose tag matches ssCfg. It copies
	 * the 128-byte header, appends one directory entry and the data of each match, rewrites the
	 * count, turns offsets into absolute positions and recomputes the CRC at bytes 16 and 17.
	 * Returns {1} when the input is under 128 bytes, the config is not recognised or nothing
	 * matches.
	 */
	private byte[] buildConfigFile(byte[] rawFileData, String ssCfg) {
		LogUtil2.debug(TAG, LogPrefix.getPrefix() + "config=" + ssCfg);
		int fileLen = rawFileData.length;
		int fileNum = 0;
		if (fileLen < 128) {
			byte[] tempArr = new byte[1];
			tempArr[0] = 1;
			return tempArr;
		}
		// Sub-file count, little-endian in bytes 18 and 19.
		int di_fileNum = ((int) rawFileData[18] & 0xFF) | (((int) rawFileData[19] & 0xFF) & 0xFF) << 8;		
		LogUtil2.debug(TAG, LogPrefix.getPrefix() + "readLen=" + fileLen + ",fileNum2=" + di_fileNum);
		fileNum = di_fileNum;
		byte[] newFileData = new byte[fileLen];
		int newDataLen = 0;

		byte[] subFileData = new byte[fileLen];
		int subFileLen = 0;
		int subFileNum = 0;
		int strCfgLength = 0;
		String strFileName = "";
		String strcfg;

		System.arraycopy(rawFileData, 0, newFileData, newDataLen, 128);
		newDataLen = newDataLen + 128;

		// H1S1 and H2S2 match a 4-character tag. H3S3 uses the text after the first five
		// characters of ssCfg as a 3-character tag, padding a 2-character one with a space, so
		// "H3S3-AB" gives "AB ".
		if (ssCfg.contains("H1S1")) {
			strcfg = "H1S1";
			strCfgLength = strcfg.length();
		} else if (ssCfg.contains("H2S2")) {
			strcfg = "H2S2";
			strCfgLength = strcfg.length();
		} else if (ssCfg.contains("H3S3")) {
			// Fewer than 7 characters leave fewer than 2 after position 5, so the config is
			// rejected.
			if (ssCfg.length() < 7) {
				LogUtil2.debug(TAG, LogPrefix.getPrefix() + "the parameter config is illegal--config.length()<7");
				byte[] tempArr = new byte[1];
				tempArr[0] = 1;
				return tempArr;
			}
			strcfg = ssCfg.substring(5);
			strCfgLength = 3;
			if (strcfg.length() < 3) {
				strcfg = strcfg + " ";
			}
		} else {
			LogUtil2.debug(TAG, LogPrefix.getPrefix() + "the parameter config is illegal");
			byte[] tempArr = new byte[1];
			tempArr[0] = 1;
			return tempArr;
		}
		LogUtil2.debug(TAG, LogPrefix.getPrefix() + "strcfg=" + strcfg);
		strFileName = "";
		byte[] hardCfg = new byte[strCfgLength];

		for (int i = 0; i < fileNum; i++) {
			int subFileHead = 128 + i * 32;			
			LogUtil2.debug(TAG, LogPrefix.getPrefix() + "subFileHead=" + subFileHead);

			// Little-endian 32-bit offset of the sub-file. The sign bits of byte 3 are shifted out
			// by the final shift, and the lower bytes are masked.
			int addr = ((((((int) rawFileData[subFileHead + 3] | 0)) << 8) | ((int) rawFileData[subFileHead + 2] & 0xFF)) << 8) | ((int) rawFileData[subFileHead + 1] & 0xFF);

			addr = (addr << 8) | ((int) rawFileData[subFileHead] & 0xFF);
			LogUtil2.debug(TAG, LogPrefix.getPrefix() + "addr=" + addr);

			int singleFileLen = ((((((int) rawFileData[subFileHead + 7] | 0)) << 8) | ((int) rawFileData[subFileHead + 6] & 0xFF)) << 8) | ((int) rawFileData[subFileHead + 5] & 0xFF);
			singleFileLen = (singleFileLen << 8) | ((int) rawFileData[subFileHead + 4] & 0xFF);
			LogUtil2.debug(TAG, LogPrefix.getPrefix() + "singleFileLen=" + singleFileLen);

			// A config that is exactly H1S1 or H2S2 reads the tag 5 bytes into the sub-file; any
			// other config reads it 48 bytes in.
			if (ssCfg.compareTo("H1S1") != 0 && ssCfg.compareTo("H2S2") != 0) {
				System.arraycopy(rawFileData, addr + 48, hardCfg, 0, strCfgLength);
			} else {
				System.arraycopy(rawFileData, addr + 5, hardCfg, 0, strCfgLength);
			}
			try {
				strFileName = new String(hardCfg, new String("UTF-8"));
				LogUtil2.debug(TAG, LogPrefix.getPrefix() + "strFileName=" + strFileName + ".");
				if (strFileName.compareTo(strcfg) == 0) {
					// Copies the matching entry, then overwrites its offset field with subFileLen,
					// the sub-file's position within the collected data. The next 28 bytes keep
					// the entry's length and other fields.
					System.arraycopy(rawFileData, subFileHead, newFileData, newDataLen, 32);
					for (int ii = 0; ii < 4; ii++) {
						newFileData[newDataLen] = (byte) ((subFileLen >> (ii * 8)) & 0XFF);
						newDataLen++;
					}
					newDataLen = newDataLen + 28;
					// Appends the sub-file's data to subFileData.
					System.arraycopy(rawFileData, addr, subFileData, subFileLen, singleFileLen);
					subFileLen = subFileLen + singleFileLen;
					subFileNum++;
				}
			} catch (UnsupportedEncodingException e) {
				LogUtil2.debug(TAG, LogPrefix.getPrefix() + "get hardconfig UnsupportedEncodingException");
				e.printStackTrace();
			}
		}

		if (subFileNum < 1) {
			LogUtil2.debug(TAG, LogPrefix.getPrefix() + "not find bin files");
			byte tempArr[] = new byte[1];
			tempArr[0] = 1;
			return tempArr;
		}

		// Records the new count in the same little-endian slot the input used.
		newFileData[18] = (byte) (subFileNum & 0xFF);
		newFileData[19] = (byte) ((subFileNum >> 8) & 0xFF);
		LogUtil2.debug(TAG, LogPrefix.getPrefix() + "subFileNum=" + subFileNum + ",newFileData[18]=" + newFileData[18] + ",newFileData[19]=" + newFileData[19]);

		System.arraycopy(subFileData, 0, newFileData, newDataLen, subFileLen);
		newDataLen = newDataLen + subFileLen;
		LogUtil2.debug(TAG, LogPrefix.getPrefix() + "subFilesLen=" + subFileLen);

		// Turns each relative offset into an absolute one by adding the header and directory size.
		// Two matches of 1000 and 500 bytes first get offsets 0 and 1000, then 192 and 1192, since
		// 128 + 2 * 32 = 192.
		for (int jj = 0; jj < subFileNum; jj++) {
			int subFileHead = 128 + jj * 32;

			int addr = ((((((int) newFileData[subFileHead + 3] | 0)) << 8) | ((int) newFileData[subFileHead + 2] & 0xFF)) << 8) | ((int) newFileData[subFileHead + 1] & 0xFF);
			addr = (addr << 8) | ((int) newFileData[subFileHead] & 0xFF);

			int subfileLen = ((((((int) newFileData[subFileHead + 7] | 0)) << 8) | ((int) newFileData[subFileHead + 6] & 0xFF)) << 8) | ((int) newFileData[subFileHead + 5] & 0xFF);
			subfileLen = (subfileLen << 8) | ((int) newFileData[subFileHead + 4] & 0xFF);
			addr = addr + 128 + subFileNum * 32;
			LogUtil2.debug(TAG, LogPrefix.getPrefix() + "addr=" + addr + ",subfileLen=" + subfileLen);

			newFileData[subFileHead + 3] = (byte) ((addr >> 24) & 0xFF);
			newFileData[subFileHead + 2] = (byte) ((addr >> 16) & 0xFF);
			newFileData[subFileHead + 1] = (byte) ((addr >> 8) & 0xFF);
			newFileData[subFileHead] = (byte) (addr & 0xFF);
		}

		// CRC16 over bytes 18 to the end, stored low then high in bytes 16 and 17, matching the
		// check in downloadBytes.
		byte[] temp3 = new byte[newDataLen - 18];// change the uns file CRC
		System.arraycopy(newFileData, 18, temp3, 0, newDataLen - 18);

		Crc16 crc16 = new Crc16();
		short crcTmp = crc16.crc16(temp3);
		byte cac_uns_CRC16_low = (byte) (crcTmp & 0xFF);
		byte cac_uns_CRC16_hi = (byte) ((crcTmp >> 8) & (0xFF));
		newFileData[16] = cac_uns_CRC16_low;
		newFileData[17] = cac_uns_CRC16_hi;

		// Trims the result to the bytes actually written.
		byte[] returnArr = new byte[newDataLen];
		System.arraycopy(newFileData, 0, returnArr, 0, newDataLen);
		return returnArr;
	}

	/**
	 * Posts message 5 to CtrlThread when the last frame's ACK is late. While sending, that leads
	 * to a resend or, after three resends, a failure.
	 */
	private class AckTimeoutTask extends TimerTask {
		@Override
		public void run() {
			exchangeLock.lock();
			if (ctrlHandler != null) {
				LogUtil2.debug(TAG, "WaitAckTimeoutTask-send ack timeout error handle event");
				Message msg = ctrlHandler.obtainMessage();
				msg.arg1 = 5;
				msg.obj = null;
				msg.sendToTarget();
			}
			exchangeLock.unlock();
		}
	}

	/**
	 * Posts message 14 when no data frame follows in time; in the receiving state, this becomes
	 * DOWNLOAD_TIMEOUT.
	 */
	private class WaitDataTimeoutTask extends TimerTask {
		@Override
		public void run() {
			exchangeLock.lock();
			if (ctrlHandler != null) {
				Message msg = ctrlHandler.obtainMessage();
				msg.arg1 = 14;
				msg.obj = null;
				msg.sendToTarget();
			}
			exchangeLock.unlock();
		}
	}

	/**
	 * Sends one data frame and blocks the caller until it is settled: a correct ACK, retries used
	 * up, a disconnect, endDownload, or a write that hit a NullPointerException. Returns -2 if the
	 * device is closed, -1 if another frame is outstanding, and 0 whatever the outcome otherwise,
	 * so callers read downloadState to learn what happened.
	 */
	private int exchangeData2(List<Byte> withData, long timeout) {
		exchangeLock.lock();
		LogUtil2.error(TAG, "exchange timeout:" + timeout);
		if (!deviceOpen) {
			LogUtil2.error(TAG, "exhangeData Device is not open");
			exchangeLock.unlock();
			return -2;
		}
		// disable simultaneous request
		if (exchanging) {
			LogUtil2.error(TAG, "exchanging data,can't enter exchanging data");
			exchangeLock.unlock();
			return -1;
		}
		LogUtil2.debug(TAG, "Enter Sending!");
		exchanging = true;
		setDeviceState(STATE_SENDING);

		byte[] sendData = new byte[withData.size()];
		for (int i = 0; i < withData.size(); i++) {
			sendData[i] = withData.get(i);
		}


		// ACK timeout is 1500 ms plus one second per whole 3072 bytes of payload. Every payload
		// sent in this class is at most 2052 bytes, so it comes to 1500 ms.
		ackTimeout = ((withData.size() / (3 * 1024)) * 1000) + 1500;
		LogUtil2.debug(TAG, "mAckTimeout = " + ackTimeout);

		if (ackTimer != null) {
			ackTimer.cancel();
			ackTimer = null;
		}
		ackTimer = new Timer();
		ackTimer.schedule(new AckTimeoutTask(), ackTimeout);

		// The wait-data timer uses the larger of the caller's timeout and the ACK timeout, which
		// is 5000 ms for the handshake requests.
		if (timeout > ackTimeout) {
			waitTimeout = timeout;
		} else {
			waitTimeout = ackTimeout;
		}

		if (waitDataEnabled) {

			if (waitDataTimer != null) {
				waitDataTimer.cancel();
				waitDataTimer = null;
			}
			waitDataTimer = new Timer();
			waitDataTimer.schedule(new WaitDataTimeoutTask(), waitTimeout);
		}

		// send data frame
		lastFrame = new ResponseFrame((byte) 68, withData);
		// lastFrame keeps this frame, of type 68 like the data frames CtrlThread receives, for
		// resends.
		sendCommData(lastFrame);

		// sendCondition is closed while exchangeLock is still held. CtrlThread must take that lock
		// before it can open the condition, so an ACK that arrives at once is handled after this
		// close and its open is not lost.
		sendCondition.close();
		exchangeLock.unlock();

		LogUtil2.warn(TAG, "mSendFrameBlockConditione block");
		// Blocks with no time limit; only an open from CtrlThread, endDownload or sendCommData's
		// error thread releases it.
		sendCondition.block();
		LogUtil2.error(TAG, "mSendFrameBlockConditione block and close...");
		return 0;
	}

	private int getDeviceState() {
		return deviceState;
	}

	private void setDeviceState(int ixValue) {
		deviceState = ixValue;
	}

	/**
	 * Returns to idle after a reply or a failure, so the next exchangeData2 is accepted, and
	 * restores the default timeouts.
	 */
	private void resetToConnected() {
		ackTimeout = 1000;
		waitTimeout = 5000;
		setDeviceState(STATE_CONNECTED_IDLE);
		exchanging = false;
	}

	/**
	 * Like resetToConnected, but also marks the device closed so exchangeData2 and downloadBytes
	 * refuse work.
	 */
	private void resetToDisconnected() {
		ackTimeout = 1000;
		waitTimeout = 5000;
		setDeviceState(STATE_DISCONNECTED);
		exchanging = false;
		deviceOpen = false;
	}

	/**
	 * Runs its own looper and handles messages one at a time under exchangeLock. arg1 0 carries a
	 * received frame, arg1 20 reports a failed write, and any other value is an error or timeout
	 * (5 for an ACK timeout, 7 for a parse error, 14 for a wait-data timeout). The reaction
	 * depends on deviceState, and this is the only code that opens downloadCondition.
	 */
	private class CtrlThread extends Thread {
		public CtrlThread() {
		}

		@Override
		public void run() {
			Looper.prepare();
			ctrlHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					LogUtil2.error(TAG, "CtrlThread handleMessage result:" + msg.arg1);
					int nakFrameNo = 0;

					// Every branch below must unlock exactly once; some unlock early so the
					// download thread is woken without the lock held.
					exchangeLock.lock();
					LogUtil2.error(TAG, "CtrlThread  lock 1");
					if (msg.arg1 == 0) {
						ResponseFrame recvCommData = (ResponseFrame) msg.obj;
						if (recvCommData == null) {
							LogUtil2.error(TAG, "recvCommData==null");
						}

						int state = getDeviceState();
						LogUtil2.error(TAG, "Device state:" + state);
						switch (state) {
						case STATE_DISCONNECTED:
							exchangeLock.unlock();
							break;
						case STATE_CONNECTING:
							exchangeLock.unlock();
							break;
						case STATE_CONNECTED_IDLE:
							exchangeLock.unlock();
							break;
						case STATE_SENDING:
							if ((commMode == MODE_DUPLEX) && (recvCommData.getCode() == 68)) {
								LogUtil2.debug(TAG, "in state_sending--MODE_DUPLEX--receive data");
								// if duplex mode,we receive an data packet,we
								// should relay an ACK
								recvFrameNo = recvCommData.getLength();
								int sendFrameNo = recvFrameNo + 1;

								LogUtil2.debug(TAG, "recvData framNum=" + recvFrameNo);

								byte[] recvData = new byte[recvCommData.getData().size()];
								for (int i = 0; i < recvCommData.getData().size(); i++) {
									recvData[i] = (Byte) recvCommData.getData().get(i);
								}

								ResponseFrame sendCommData = new ResponseFrame((byte) 65, null);

								int oldFrameNo = FrameUtil.getSendFrameNumber();
								FrameUtil.setSendFrameNumber((short) sendFrameNo);
								sendCommData(sendCommData);
								FrameUtil.setSendFrameNumber((short) oldFrameNo);

								if (recvFrameNo != lastRecvFrameNo) {
									lastRecvFrameNo = recvFrameNo;
								} else {
									LogUtil2.debug(TAG, "in state_sending--MODE_DUPLEX-received same fram,but we have received it last time,abandon it now");
								}
								exchangeLock.unlock();
								break;
							}
							// ACK check: the frame just sent is taken to be numbered
							// getSendFrameNumber() - 8, and a correct ACK carries that number plus
							// one. A send number of 20 needs an ACK of 13. A send number of 3
							// wraps to 65531 and needs 65532, and with 7 the number is 65535, so
							// an ACK of 0 is accepted.
							if (recvCommData.getCode() == 65) {
								LogUtil2.warn(TAG, "received ACK:" + "FrameNum=" + recvCommData.getLength() + ",last send data framNUM="
										+ (FrameUtil.getSendFrameNumber() - 8));

								boolean right = false;

								if ((FrameUtil.getSendFrameNumber() < 0) || (FrameUtil.getSendFrameNumber() > 7)) {
									nakFrameNo = FrameUtil.getSendFrameNumber() - 8;
									if (recvCommData.getLength() == (nakFrameNo + 1)) {
										right = true;
									}
								} else {
									nakFrameNo = 65536 + FrameUtil.getSendFrameNumber() - 8;
									if ((recvCommData.getLength() == 0) && (nakFrameNo == (65536 - 1))) {
										right = true;
									} else if (recvCommData.getLength() == (nakFrameNo + 1)) {
										right = true;
									}
								}

								// A correct ACK settles the send. The sender is released, the
								// state becomes receiving so a following data frame is handled as
								// a reply, and downloadCondition is opened only when the download
								// thread waits for the ACK itself.
								if (right) {
									nakRetries = 0;
									ackRetries = 0;
									exchanging = false;
									setDeviceState(STATE_RECEIVING);

									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									LogUtil2.warn(TAG, "send open 2");
									sendCondition.open();
									nakRetries = 0;

									if (downloading) {
										downloadState = DownloadState.DOWNLOAD_SEND_OK;
										if (awaitingDownloadReply) {
											downloadCondition.open();
											LogUtil2.debug(TAG, "mDownLoadCondition open--0");
										}
									}
								} else {
									// On a wrong ACK number, lastFrame is sent again with the send
									// number lowered by 8 for that one write (the offset the ACK
									// check treats as the last frame's number), then the counter
									// is restored. A new ACK timer covers the resend.
									if (ackRetries < MAX_RETRIES) {
										LogUtil2.error(TAG, "received wrong ACK, resend data");
										int oldFrameNo = FrameUtil.getSendFrameNumber();
										FrameUtil.setSendFrameNumber((short) (oldFrameNo - 8));
										LogUtil2.error(TAG, "resend data framNumber=" + FrameUtil.getSendFrameNumber());

										if (ackTimer != null) {
											ackTimer.cancel();
											ackTimer = null;
										}
										ackTimer = new Timer();
										ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
										sendCommData(lastFrame);

										FrameUtil.setSendFrameNumber((short) oldFrameNo);
										ackRetries++;
									} else {
										// The fourth wrong ACK gives up: the state returns to
										// idle, the sender is released and a running download
										// fails.
										ackRetries = 0;

										resetToConnected();
										LogUtil2.warn(TAG, "STATE_SEND - Recv wrong ACK SendData Times too many!- stopResolve");

										LogUtil2.warn(TAG, "send open 9");
										sendCondition.open();
										if (ackTimer != null) {
											ackTimer.cancel();
											ackTimer = null;
										}
										if (downloading) {
											downloadState = DownloadState.DOWNLOAD_ERROR;
											downloadCondition.open();
											LogUtil2.debug(TAG, "mDownLoadCondition open--1");

											new Thread() {

												@Override
												public void run() {
													if (downloadCallback != null) {
														downloadCallback.onDownloadError(ERR_FRAME_TYPE);
													}
												}
											}.start();
										}
									}
								}
							} else if (recvCommData.getCode() == 78) {
								// NAK handling mirrors the wrong-ACK path with its own counter;
								// giving up also cancels the wait-data timer.
								if (nakRetries < MAX_RETRIES) {
									LogUtil2.error(TAG, "received NAK, resend data");
									int oldFrameNo = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (oldFrameNo - 8));
									LogUtil2.error(TAG, "resend data framNumber=" + FrameUtil.getSendFrameNumber());

									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									ackTimer = new Timer();
									ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
									sendCommData(lastFrame);

									FrameUtil.setSendFrameNumber((short) oldFrameNo);
									nakRetries++;
								} else {
									nakRetries = 0;
									resetToConnected();
									LogUtil2.warn(TAG, "STATE_SEND - Recv NAK SendData Times too many!- stopResolve");
									LogUtil2.warn(TAG, "send open 3");
									sendCondition.open();

									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									if (waitDataTimer != null) {
										waitDataTimer.cancel();
										waitDataTimer = null;
									}

									if (downloading) {
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										LogUtil2.debug(TAG, "mDownLoadCondition open--2");
										new Thread() {
											@Override
											public void run() {
												if (downloadCallback != null) {
													downloadCallback.onDownloadError(ERR_FRAME_TYPE);
												}
											}
										}.start();
									}
								}
							} else if (recvCommData.getCode() != 68 && recvCommData.getCode() != 77) {
								// Parameter frames and unknown types received while sending are
								// dropped.
								if (recvCommData.getCode() == 80) {
									LogUtil2.debug(TAG, "receive paramater fram in sending state,abandon");
								} else {
									LogUtil2.debug(TAG, "unknoe commond,abandon...");
								}
							} else {
								// A data frame repeating the last one received is acknowledged
								// again with recvFrameNo + 1. Other data or message frames are
								// ignored while a send is outstanding.
								LogUtil2.debug(TAG, "received data or message in sending state");
								if ((recvCommData.getCode() == 68) && (lastRecvFrameNo == recvCommData.getLength())) {
									ResponseFrame sendCommData = new ResponseFrame((byte) 65, null);

									int oldFrameNo = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (recvFrameNo + 1));
									sendCommData(sendCommData);
									FrameUtil.setSendFrameNumber((short) oldFrameNo);
								}
							}
							exchangeLock.unlock();
							break;
						case STATE_RECEIVING:

							if (recvCommData == null) {
								LogUtil2.debug(TAG, "recvCommData==null in ctrl thread");
							}

							if (recvCommData.getData() == null) {
								LogUtil2.debug(TAG, "recvCommData.getData()==null in ctrl thread");
							}

							LogUtil2.debug(TAG, "SUCCESS STATE_RECVING");
							// getLength carries the frame number, since unpackBytes stores it with
							// setLength.
							recvFrameNo = recvCommData.getLength();

							LogUtil2.debug(TAG, "SUCCESS STATE_RECVING,FrameNum= " + recvFrameNo);

		
							// ACK, NAK and parameter frames are not replies here, so they are
							// dropped; a frame that arrived while idle returns the state to idle.
							if (recvCommData.getCode() == 65 || recvCommData.getCode() == 78 || recvCommData.getCode() == 80) {
								LogUtil2.debug(TAG, "COMMAND/NAK/PARAMATER ABANDON");

								if (lastStateConnected) {
									LogUtil2.debug(TAG, "lastStateIsConnected=true,set it false--1");
									lastStateConnected = false;
									setDeviceState(STATE_CONNECTED_IDLE);
								}
								exchangeLock.unlock();
								break;
							} else if (recvCommData.getCode() == 68) {

								if (lastStateConnected) {
									LogUtil2.debug(TAG, "lastStateIsConnected=true,set it false--2");
									lastStateConnected = false;
								}

								// Copies the payload; during a download, its first 512 bytes also
								// go to recvBuffer for sendFileData.
								int msgLength = recvCommData.getData().size();
								byte[] data = new byte[msgLength];
								for (int i = 0; i < recvCommData.getData().size(); i++) {
									data[i] = (Byte) recvCommData.getData().get(i);
									if (downloading && i < recvBuffer.length) {
										recvBuffer[i] = (Byte) recvCommData.getData().get(i);
									}
								}

								// Every data frame is acknowledged with its own number plus one,
								// by setting the send number for this one write only.
								ResponseFrame sendCommData = new ResponseFrame((byte) 65, null);

								{

									int oldFrameNo = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (recvFrameNo + 1));
									sendCommData(sendCommData);
									FrameUtil.setSendFrameNumber((short) oldFrameNo);
								}

								// A repeat of the last frame is acknowledged but not passed on. A
								// new frame is recorded, the wait-data timer stopped and the lock
								// released, and the download thread is woken with
								// DOWNLOAD_RECEIVE.
								if (recvFrameNo == lastRecvFrameNo) {
									LogUtil2.debug(TAG, "received same fram,but we have received it last time,abandon it now");
									resetToConnected();
									exchangeLock.unlock();
								} else {
									lastRecvFrameNo = recvFrameNo;
									resetToConnected();
									if (waitDataTimer != null) {
										waitDataTimer.cancel();
										waitDataTimer = null;
									}
									exchangeLock.unlock();
									LogUtil2.debug(TAG, "downloadFlag=" + downloading + ",commMode=" + commMode);

									if (downloading) {
										downloadedBytes = data.length;
										downloadState = DownloadState.DOWNLOAD_RECEIVE;
										downloadCondition.open();
										LogUtil2.debug(TAG, "mDownLoadCondition open--3");
									}
								}
							} else if (recvCommData.getCode() == 77) {
								// A message frame (77) during a download fails it with
								// ERR_FRAME_LENGTH; outside a download, the state just returns to
								// idle.
								if (lastStateConnected) {
									LogUtil2.debug(TAG, "lastStateIsConnected=true,set it false--3");
									lastStateConnected = false;
								}

								byte[] msgData = new byte[recvCommData.getData().size()];
								for (int i = 0; i < recvCommData.getData().size(); i++) {
									msgData[i] = (Byte) recvCommData.getData().get(i);
								}

								if (downloading) {
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									if (waitDataTimer != null) {
										waitDataTimer.cancel();
										waitDataTimer = null;
									}
									resetToConnected();
									exchangeLock.unlock();

									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									LogUtil2.debug(TAG, "mDownLoadCondition open--333");
									new Thread() {
										@Override
										public void run() {
											if (downloadCallback != null) {
												downloadCallback.onDownloadError(ERR_FRAME_LENGTH);
											}
										}
									}.start();
								} else {
									resetToConnected();
									exchangeLock.unlock();
								}
							} else {
							
								// Any other frame type settles the exchange and fails a running
								// download in the same way.
								if (lastStateConnected) {
									LogUtil2.debug(TAG, "lastStateIsConnected=true,set it false--4");
									lastStateConnected = false;
								}

								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								if (waitDataTimer != null) {
									waitDataTimer.cancel();
									waitDataTimer = null;
								}
								resetToConnected();
								exchangeLock.unlock();

								if (downloading) {
									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									LogUtil2.debug(TAG, "mDownLoadCondition open--4");

									new Thread() {
										@Override
										public void run() {
											if (downloadCallback != null) {
												downloadCallback.onDownloadError(ERR_FRAME_LENGTH);
											}
										}
									}.start();
								}
							}
							break;
						case STATE_EXTRA_5:
							break;
						case STATE_EXTRA_6:
							break;
						}
					} else if (msg.arg1 == 20) {
						// Message 20 comes from a failed socket write. In the three connected
						// states, it tears the session down: the exchange thread is closed, both
						// loopers quit and the handler fields are cleared, so later posts are
						// skipped by their null checks.
						LogUtil2.error(TAG, "ctrl thread--disconnect,deviceState=" + getDeviceState());
						switch (getDeviceState()) {
						case STATE_DISCONNECTED:
							disconnectReason = 0;
							exchangeLock.unlock();
							break;
						case STATE_CONNECTING:
							// While connecting, a failed write counts as a failed connect and
							// wakes connectSocket.
							connected = false;
							exchangeLock.unlock();
							connectCondition.open();
							disconnectReason = 1;
							break;
						case STATE_CONNECTED_IDLE:
							if (!deviceOpen) {
								LogUtil2.error(TAG, "already closed device");
								exchangeLock.unlock();
								break;
							}

							if (connectThread != null) {
								connectThread.cancel();
								connectThread = null;
							}

							if (exchangeThread != null) {
								exchangeThread.close();
								exchangeThread = null;
							}

							ctrlHandler = null;
							ctrlThread = null;

							if (unpackHandler != null) {
								unpackHandler.removeMessages(0);
								unpackHandler.getLooper().quit();
								unpackHandler = null;
								unpackThread = null;
							}

							if (ackTimer != null) {
								ackTimer.cancel();
								ackTimer = null;
							}
							getLooper().quit();

							disconnectReason = 2;
							exchangeLock.unlock();
							break;
						case STATE_SENDING:
							if (!deviceOpen) {
								LogUtil2.error(TAG, "already closed device");
								exchangeLock.unlock();
								break;
							}

							if (connectThread != null) {
								connectThread.cancel();
								connectThread = null;
							}

							if (exchangeThread != null) {
								exchangeThread.close();
								exchangeThread = null;
							}

							ctrlHandler = null;
							ctrlThread = null;

							if (unpackHandler != null) {
								unpackHandler.removeMessages(0);
								unpackHandler.getLooper().quit();
								unpackHandler = null;
								unpackThread = null;
							}

							if (ackTimer != null) {
								ackTimer.cancel();
								ackTimer = null;
							}
							LogUtil2.debug(TAG, "send open 7");
							// A caller blocked in exchangeData2 is released, because with the
							// unpack looper gone no ACK can arrive any more.
							sendCondition.open();
							getLooper().quit();
							exchangeLock.unlock();
							disconnectReason = 3;
							break;
						case STATE_RECEIVING:
							if (!deviceOpen) {
								LogUtil2.error(TAG, "already closed device");
								exchangeLock.unlock();
								break;
							}

							if (connectThread != null) {
								connectThread.cancel();
								connectThread = null;
							}

							if (exchangeThread != null) {
								exchangeThread.close();
								exchangeThread = null;
							}

							ctrlHandler = null;
							ctrlThread = null;

							if (unpackHandler != null) {
								unpackHandler.removeMessages(0);
								unpackHandler.getLooper().quit();
								unpackHandler = null;
								unpackThread = null;
							}

							if (ackTimer != null) {
								ackTimer.cancel();
								ackTimer = null;
							}
							getLooper().quit();
							exchangeLock.unlock();
							disconnectReason = 4;
							break;
						case STATE_EXTRA_5:
							break;
						case STATE_EXTRA_6:
							break;
						}
					} else {
						ErrorInfo errorInfo = new ErrorInfo(8, "Unknown Error, call closeResource and open device again.");
						errorInfo.setCode(msg.arg1);
						errorInfo.setMessageFromCode(msg.arg1);
						
						int frameNo = 0;
						// Parse error from UnpackThread. exchangeLock is released before
						// unpackLock is taken because unpackBytes takes exchangeLock while holding
						// unpackLock, and holding both in the opposite order could deadlock. The
						// parser is reset, and the broken frame's number is kept for the NAK.
						if (msg.arg1 == 7) {
							LogUtil2.error(TAG, "ctrlThead--FRAMEFORMAT ERROR,code=" + msg.arg1);
							exchangeLock.unlock();
							synchronized (unpackLock) {
								unpackState = UnpackState.STX;
								rawDataList.clear();
								frameDataList.clear();
								frameNo = frameBuffer.getLength();
								LogUtil2.error(TAG, "ctrlThead--FRAMEFORMAT ERROR,frameNum =" + frameNo);
								frameBuffer = new ProtocolMessage();
								lrc = 0;
							}
							exchangeLock.lock();
						}

						int curState = getDeviceState();
						LogUtil2.warn(TAG, "DeviceState=" + curState);
						switch (curState) {
						case STATE_DISCONNECTED:
							exchangeLock.unlock();
							break;
						case STATE_CONNECTING:
							exchangeLock.unlock();
							break;
						case STATE_CONNECTED_IDLE:
							// While idle, only an LRC error is answered, with a NAK numbered
							// frameNo + 1; other parse errors are dropped.
							if (msg.arg1 == 7) {
								LogUtil2.debug(TAG, "STATE_CONNECTED--lrcError=" + lrcError);
								if (lrcError) {
									LogUtil2.debug(TAG, "STATE_CONNECTED--LRC ERROR,send NAK");
									ResponseFrame sendCommData = new ResponseFrame((byte) 78, null);
									int oldFrameNo = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (frameNo + 1));
									sendCommData(sendCommData);
									FrameUtil.setSendFrameNumber((short) oldFrameNo);

									lrcError = false;
								}
								exchangeLock.unlock();
							} else {
								// A timeout while idle cancels the ACK timer and fails a running
								// download without a callback.
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								exchangeLock.unlock();
								if (downloading) {
									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									LogUtil2.debug(TAG, "mDownLoadCondition open--9");
								}
							}
							break;
						case STATE_SENDING:
							// While sending, any timeout or parse error resends lastFrame up to
							// three times, counted in nakRetries; after that, the send is
							// abandoned with ERR_RETRY_EXCEEDED.
							if (msg.arg1 == 14) {
								LogUtil2.debug(TAG, "wait data timeout--state=STATE_SENDING");
							}
							if (nakRetries < MAX_RETRIES) {
								LogUtil2.error(TAG, "timeout, resend data");
								int oldFrameNo = FrameUtil.getSendFrameNumber();
								FrameUtil.setSendFrameNumber((short) (oldFrameNo - 8));
								LogUtil2.error(TAG, "resend data framNumber=" + FrameUtil.getSendFrameNumber());

								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								ackTimer = new Timer();
								ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
								sendCommData(lastFrame);

								FrameUtil.setSendFrameNumber((short) oldFrameNo);
								nakRetries++;
							} else {
								resetToConnected();
								LogUtil2.debug(TAG, "STATE_SEND-reconnect--send reach max 2");
								sendCondition.open();

								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								if (waitDataTimer != null) {
									waitDataTimer.cancel();
									waitDataTimer = null;
								}

								LogUtil2.error(TAG, "reconnect--send reach max 2, set STATE_DISCONNECT");
								if (downloading) {
									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									LogUtil2.debug(TAG, "mDownLoadCondition open--11");
									new Thread() {
										@Override
										public void run() {
											if (downloadCallback != null) {
												downloadCallback.onDownloadError(ERR_RETRY_EXCEEDED);
											}
										}
									}.start();
								}
							}
							exchangeLock.unlock();
							break;
						case STATE_RECEIVING:
							// LRC errors while receiving are answered with a NAK, as they are
							// while idle.
							if (msg.arg1 == 7) {
								LogUtil2.debug(TAG, "STATE_RECVING--lrcError=" + lrcError);
								if (lrcError) {
									LogUtil2.debug(TAG, "STATE_RECVING--LRC ERROR,send NAK");
									ResponseFrame sendCommData = new ResponseFrame((byte) 78, null);
									int oldFrameNo = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (frameNo + 1));
									sendCommData(sendCommData);
									FrameUtil.setSendFrameNumber((short) oldFrameNo);
									lrcError = false;
								}
								exchangeLock.unlock();
							} else {
								resetToConnected();

								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								if (waitDataTimer != null) {
									waitDataTimer.cancel();
									waitDataTimer = null;
								}
								exchangeLock.unlock();
								// A wait-data timeout here means the ACK came but the reply did
								// not, and it is reported as ERR_HANDSHAKE_TIMEOUT; any other
								// error is reported as ERR_UNKNOWN.
								if (msg.arg1 == 14) {
									LogUtil2.debug(TAG, "wait data timeout--state=STATE_RECVING");
									if (downloading) {
										downloadState = DownloadState.DOWNLOAD_TIMEOUT;
										downloadCondition.open();
										LogUtil2.debug(TAG, "mDownLoadCondition open--12");
										new Thread() {
											@Override
											public void run() {
												if (downloadCallback != null) {
													LogUtil2.debug(TAG, "call download callback--DOWNLOAD_ERROR_HANDSHARK_TIMEOUT");
													downloadCallback.onDownloadError(ERR_HANDSHAKE_TIMEOUT);
												} else {
													LogUtil2.debug(TAG, "dlCallback==null");
												}
											}
										}.start();
									}
								} else {
									if (downloading) {
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										LogUtil2.debug(TAG, "mDownLoadCondition open--13");
										new Thread() {
											@Override
											public void run() {
												if (downloadCallback != null) {
													downloadCallback.onDownloadError(ERR_UNKNOWN);
												}
											}
										}.start();
									}
								}
							}
							break;
						case STATE_EXTRA_5:
							break;
						case STATE_EXTRA_6:
							break;
						}
					}
				}
			};
			Looper.loop();
		}
	}

	/**
	 * Connects a socket on its own thread after a 3-second pause and reports through connected and
	 * connectCondition. Any failure, including a null socket, counts as not connected.
	 */
	private class ConnectThread extends Thread {

		private BluetoothSocket mmSocket;

		@SuppressLint("NewApi")
		public ConnectThread(BluetoothSocket socket) {

			mmSocket = socket;
		}

		@SuppressLint("NewApi")
		@Override
		public void run() {
			LogUtil2.info(TAG, "BEGIN ConnectThread ");
			boolean flag = true;
			try {
				if (mmSocket == null) {
					LogUtil2.error(TAG, "mmSocket == null--1--");
					flag = false;
				} else {
					Thread.sleep(3000);
					LogUtil2.debug(TAG, "BEGIN mmSocket.connect()");
					mmSocket.connect();
				}
			} catch (IOException e1) {
				LogUtil2.error(TAG, "connect failed--1--IOException--" + "message=" + e1.getMessage());
				flag = false;
			} catch (InterruptedException e) {
				e.printStackTrace();
				LogUtil2.error(TAG, "connect failed--1--InterruptedException");
				flag = false;
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
				flag = false;
			} catch (NullPointerException e1) {
				e1.printStackTrace();
				LogUtil2.error(TAG, "connect failed--2--NullPointerException");
				flag = false;
			}

			if (!flag) {
				LogUtil2.error(TAG, "connect failed");
				if (connectThread != null) {
					connectThread.cancel();
				}
				connectThread = null;
				connected = false;
				connectCondition.open();
				return;
			}

			LogUtil2.error(TAG, "connect ok");
			connected = true;
			connectCondition.open();
		}

		/**
		 * Closes the socket while holding socketLock if the lock can be had within one second. The
		 * socket is closed either way, and the lock is released only if it was taken.
		 */
		public void cancel() {
			try {

				LogUtil2.debug(TAG, "SetupConnectionThread--cancel()");
				boolean socketObjectLock = false;
				try {
					socketObjectLock = socketLock.tryLock(1, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				LogUtil2.debug(TAG, "SetupConnectionThread--cancel()--get socketObjectLock");
				if (mmSocket != null) {
					mmSocket.close();
					mmSocket = null;
				}
				if (socketObjectLock) {
					socketLock.unlock();
				}
			} catch (IOException e) {
				LogUtil2.errorWithThrowable(TAG, "unable to close socket,socket during connection failure", e);
			}

		}
	}

	/**
	 * Starts a ConnectThread and waits up to 60 seconds for it. Returns 0 when connected and -2
	 * otherwise, after marking the device disconnected and closing the socket.
	 */
	private int connectSocket(BluetoothSocket source) {
		int connectRe = 0;

		connected = false;
		connectCondition = new ConditionVariable();
		connectThread = new ConnectThread(source);
		connectThread.start();

		connectCondition.block(60000);
		connectCondition.close();
		connectCondition = null;

		if (connected) {
			LogUtil2.error(TAG, "connecting bluetooth success");
		} else {
			setDeviceState(STATE_DISCONNECTED);

			if (connectThread != null) {
				connectThread.cancel();
				connectThread = null;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			LogUtil2.error(TAG, "connecting bluetooth failed");
			connectRe = -2;
		}
		return connectRe;
	}

	/**
	 * Frames commData through FrameUtil and writes it with ExchangeThread. A NullPointerException,
	 * for example when exchangeThread has been cleared, still returns 0, and a new thread then
	 * opens sendCondition and reports ERR_UNKNOWN.
	 */
	private int sendCommData(ResponseFrame commData) {
		int sendCommDataRe;
		try {
			ProtocolMessage btFrame = FrameUtil.packBluetoothFrame(commData);
			exchangeThread.write(btFrame.toBytes());
			sendCommDataRe = 0;
		} catch (NullPointerException e1) {
			LogUtil2.error(TAG, "exchangeData(CommData commdata)--NullPointerException");
			sendCommDataRe = 0;
			new Thread() {
				@Override
				public void run() {
					try {
						// exchangeData2 closes sendCondition right after this call returns, so an
						// immediate open would be undone; the 200 ms delay lets that close happen
						// first.
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					sendCondition.open();
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(ERR_UNKNOWN);
					}
				}
			}.start();
		}
		return sendCommDataRe;
	}

	
	/**
	 * Appends len bytes to rawDataList and advances the parser one field per pass until the bytes
	 * run out, keeping a partial frame for the next call. Layout: STX 0x02, type, 2-byte
	 * big-endian frame number, 2-byte big-endian payload length, payload, LRC, ETX 0x03. The LRC
	 * XORs the type through the last payload byte, so type 65, number 00 05 and length 00 00 give
	 * 0x41 ^ 0x05 = 0x44. A complete frame goes to CtrlThread; a bad byte throws TransferException
	 * and leaves the reset to CtrlThread's message 7.
	 */
	public void unpackBytes(byte[] arrayOfByte, int len) throws TransferException {
		synchronized (unpackLock) {
			for (int i = 0; i < len; i++) {
				rawDataList.add(arrayOfByte[i]);
			}

			LogUtil2.debug(TAG, "UnPackBluetoothFrame, rawDataList.size=" + rawDataList.size() + ",curUnpackState=" + unpackState);
			while (true) {
				if (rawDataList.size() == 0) {
					break;
				}

				switch (unpackState) {
				case STX:
					LogUtil2.debug(TAG, "STX");
					if (rawDataList.get(0) != FRAME_STX) {
						LogUtil2.debug(TAG, "STX is wrong!");
						TransferException exception1 = new TransferException("STX is wrong!");
						exception1.setErrorCode(-1);
						throw exception1;
					}
					frameBuffer.setHeader(rawDataList.get(0));
					rawDataList.remove(0);
					unpackState = UnpackState.FRAMETYPE;
					break;
				case FRAMETYPE:
					LogUtil2.debug(TAG, "FRAMETYPE");
					LogUtil2.debug(TAG, "FRAMETYPE=" + rawDataList.get(0));
					// Accepted types are 80, 83, 65, 78, 77, 68 and 67. CtrlThread handles 65 as
					// ACK, 78 as NAK, 68 as data, 77 as message and 80 as parameter.
					if ((rawDataList.get(0) != 80) 
							&& (rawDataList.get(0) != 83) 
							&& (rawDataList.get(0) != 65) 
							&& (rawDataList.get(0) != 78) 
							&& (rawDataList.get(0) != 77) 
							&& (rawDataList.get(0) != 68) 
							&& (rawDataList.get(0) != 67)) {
						
						LogUtil2.debug(TAG, "FrameType is wrong!");
						TransferException exception2 = new TransferException("FrameType is wrong!");
						exception2.setErrorCode(-3);
						throw exception2;
					}
					lrc = (byte) (lrc ^ rawDataList.get(0));
					frameBuffer.setType(rawDataList.get(0));
					rawDataList.remove(0);
					unpackState = UnpackState.FRAMENUMBER_HI;
					break;
				case FRAMENUMBER_HI:
					LogUtil2.debug(TAG, "FRAMENUMBER_HI,FRAMENUMBER_HI=" + (rawDataList.get(0) & 0xff));
					lrc = (byte) (lrc ^ rawDataList.get(0));
					rcvFrameNumber = 0;
					// The Byte is unboxed with sign extension before the shift, so the mask keeps
					// only bits 8 to 15; 0x81 gives 0x8100.
					rcvFrameNumber = (int) (rawDataList.get(0) << 8) & 0xff00;
					rawDataList.remove(0);
					unpackState = UnpackState.FRAMENUMBER_LO;
					break;
				case FRAMENUMBER_LO:
					LogUtil2.debug(TAG, "FRAMENUMBER_LO,FRAMENUMBER_LO=" + (rawDataList.get(0) & 0xff));
					rcvFrameNumber |= (rawDataList.get(0) & 0xff);
					LogUtil2.debug(TAG, "RcvFrameNumber=" + rcvFrameNumber);
					lrc = (byte) (lrc ^ rawDataList.get(0));
					rawDataList.remove(0);
					// setLength stores the frame number; the payload length is stored with
					// setSequence.
					frameBuffer.setLength(rcvFrameNumber);
					unpackState = UnpackState.FRAMELENGTH_HI;
					break;
				case FRAMELENGTH_HI:
					LogUtil2.debug(TAG, "FRAMELENGTH_HI");
					lrc = (byte) (lrc ^ rawDataList.get(0));
					frameLength = 0;
					// frameLength is a short, so a high byte of 0x80 or more makes it negative,
					// and the check below rejects it; bytes 80 00 give -32768.
					frameLength = (short) (rawDataList.get(0) << 8);
					rawDataList.remove(0);
					unpackState = UnpackState.FRAMELENGTH_LO;
					break;
				case FRAMELENGTH_LO:
					LogUtil2.debug(TAG, "FRAMELENGTH_LO");
					frameLength |= (rawDataList.get(0) & 0xff);
					LogUtil2.debug(TAG, "frameLength=" + frameLength);
					if (frameLength < 0 || frameLength > ((64 * 1024) - 2)) {
						LogUtil2.debug(TAG, "FrameLength is wrong!");
						TransferException exception3 = new TransferException("FrameLength is wrong!");
						exception3.setErrorCode(-2);
						throw exception3;
					}
					lrc = (byte) (lrc ^ rawDataList.get(0));
					rawDataList.remove(0);
					frameBuffer.setSequence(frameLength);
					unpackState = UnpackState.FRAMEDATA;
					break;
				case FRAMEDATA:
					// Takes one payload byte per pass; a length of 0 moves straight to FRAMELRC on
					// the first pass.
					if (frameDataList.size() < frameBuffer.getSequence()) {
						lrc = (byte) (lrc ^ rawDataList.get(0));
						frameDataList.add(rawDataList.get(0));
						rawDataList.remove(0);
					}
					if (frameDataList.size() == frameBuffer.getSequence()) {
						LogUtil2.debug(TAG, "FRAMEDATA--read all data=" + frameDataList.size());
						frameBuffer.setPayload(frameDataList);
						unpackState = UnpackState.FRAMELRC;
					}
					break;
				case FRAMELRC:
					LogUtil2.debug(TAG, "FRAMELRC");
					byte compareCRC = rawDataList.get(0);
					rawDataList.remove(0);
					LogUtil2.debug(TAG, " calcLRC:" + (lrc & 0xFF) + " compareLRC:" + (compareCRC & 0xFF));
					if (lrc != compareCRC) {
						TransferException exception4 = new TransferException("FrameLRC is wrong! calcLRC:" + (lrc & 0xFF) + " compareLRC:" + (compareCRC & 0xFF));

						// lrcError is set under exchangeLock so that CtrlThread sees it when
						// handling the message 7 that UnpackThread posts for this exception.
						exchangeLock.lock();
						lrcError = true;
						exchangeLock.unlock();
						exception4.setErrorCode(-4);
						throw exception4;
					}
					frameBuffer.setChecksum(compareCRC);
					// lrc restarts at 0 once the checksum matches, ready for the next frame's type
					// byte.
					lrc = 0;
					unpackState = UnpackState.FRAMEETX;
					break;
				case FRAMEETX:
					LogUtil2.debug(TAG, "FRAMEETX");
					if (rawDataList.get(0) != FRAME_ETX) {
						LogUtil2.debug(TAG, "ETX is wrong!");
						TransferException exception5 = new TransferException("ETX is wrong!");
						exception5.setErrorCode(-5);
						throw exception5;
					}
					frameBuffer.setTrailer(rawDataList.get(0));
					rawDataList.remove(0);

					LogUtil2.debug(TAG, "rawDataList size=" + rawDataList.size());
					// The payload is copied because frameDataList is cleared and reused for the
					// next frame.
					ArrayList<Byte> tmp = new ArrayList<Byte>();
					for (int i = 0; i < frameDataList.size(); i++) {
						tmp.add(frameDataList.get(i));
					}
					ResponseFrame commData = new ResponseFrame(frameBuffer.getType(), tmp);
					commData.setLength(frameBuffer.getLength());
					frameDataList.clear();
					unpackState = UnpackState.STX;
					frameBuffer = new ProtocolMessage();

					exchangeLock.lock();
					if (ctrlHandler != null) {
						int state = getDeviceState();
						// A frame arriving while idle moves the state to receiving so CtrlThread
						// handles it there, and lastStateConnected records that it arrived while
						// idle.
						if (state == STATE_CONNECTED_IDLE) {
							setDeviceState(STATE_RECEIVING);
							lastStateConnected = true;
						}

						LogUtil2.debug(TAG, "UnPackBluetoothFrame-send data handle event");
						Message msg = ctrlHandler.obtainMessage();
						msg.arg1 = 0;
						msg.obj = commData;
						msg.sendToTarget();
					}
					exchangeLock.unlock();
					break;
				}
			}
		}
	}

	/**
	 * Runs a looper for unpackHandler so parsing happens away from the sender's and CtrlThread's
	 * threads; a parse exception becomes message 7 for CtrlThread.
	 */
	private class UnpackThread extends Thread {
		public UnpackThread() {
		}

		@Override
		public void run() {
			Looper.prepare();
			unpackHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					LogUtil2.debug(TAG, "UnpackDataThread handleMessage data len=:" + msg.arg1);

					// Only messages with what 2 and a byte[] in obj are handled; all others are
					// ignored.
					switch (msg.what) {
					case 2:
						byte[] arrayOfByte = (byte[]) msg.obj;
						LogUtil2.debug(TAG, "data len=" + arrayOfByte.length);
						try {
							unpackBytes(arrayOfByte, arrayOfByte.length);
						} catch (TransferException e) {
							LogUtil2.error(TAG, e.toString());

							if (ctrlHandler != null) {
								Message message = ctrlHandler.obtainMessage();
								message.arg1 = 7;
								message.obj = null;
								message.sendToTarget();
							}
						}
						break;
					}
				}
			};
			Looper.loop();
		}
	}

	/**
	 * Writes outgoing data to the connected socket.
	 */
	private class ExchangeThread extends Thread {

		/**
		 * Streams taken from the socket at construction. Either may stay null if getting it
		 * throws, and a null output stream makes write raise a NullPointerException.
		 */
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		private BluetoothSocket socket;

		public ExchangeThread(BluetoothSocket socket) {
			LogUtil2.debug(TAG, "create ExchangeThread");

			this.socket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				LogUtil2.errorWithThrowable(TAG, "temp sockets not created", e);
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;

		}

		@Override
		public void run() {
			byte[] dataBuffer = new byte[4096];
		}

		/**
		 * Write to the connected OutStream.
		 * 
		 * @param buffer
		 *            The dataBuffer to write
		 */
		public void write(byte[] buffer) {
			// A write failure posts message 20 to CtrlThread, which tears the session down. A
			// NullPointerException from a null stream is not caught here and reaches sendCommData.
			try {
				mmOutStream.write(buffer);
			} catch (IOException e) {
				LogUtil2.errorWithThrowable(TAG, "Exception during write", e);

				if (ctrlHandler != null) {
					Message msg = ctrlHandler.obtainMessage();
					msg.arg1 = 20;
					msg.obj = null;
					msg.sendToTarget();
				}
			}
		}

		public void close() {

		}
	}
}
