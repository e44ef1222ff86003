/*
 * A singleton that turns the callback-driven AudioNativeDriver into blocking send and receive
 * calls. send clears both queues, starts the driver, then polls sendQueue until a callback posts a
 * result, and receive polls receiveQueue the same way. The CommunicationCallBack methods post
 * AudioMessage objects to the queue chosen by the sending flag, and record the last payload or
 * error for getLastData and getLastError. The static mode field, shared by every caller, decides
 * which driver open and send methods are used.
 */
package com.landicorp.test.bluetooth;

import android.content.Context;
import android.util.Log;

import com.landicorp.liu.comm.api.BluetoothCommManager;
import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.api.CalibrateParamCallback;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.test.error.AudioException;
import com.landicorp.test.common.AudioMessage;
import com.landicorp.test.common.ByteUtils;
import com.landicorp.util.ThreadUtil;
import com.landicorp.codec.HexUtil;

import java.util.ArrayDeque;
import java.util.List;

public class AudioNative extends BluetoothNativeBase implements
		CommunicationCallBack {
	private static final String TAG = "landi_tag_mpaylib_AudioNative";

	/**
	 * Built once by getInstance. Later calls keep the first Context and driver and only update
	 * mode.
	 */
	private static AudioNative instance = null;
	AudioNativeDriver driver;
	Context context;

	/**
	 * Last payload from onProgress or onReceive. Each send resets it to null.
	 */
	private byte[] responseData = null;
	private AudioException error = null;
	long sendStartTime;
	/**
	 * Static and shared. A value of 1 selects the opens that pass this object as callback,
	 * together with plain driver.send. Any other value selects the plain opens together with
	 * sendWithCallback.
	 */
	static int mode;
	/**
	 * Filled by the callbacks and drained by the polling loops. Every access locks the queue
	 * object itself.
	 */
	private final ArrayDeque<AudioMessage> sendQueue = new ArrayDeque<AudioMessage>();
	private final ArrayDeque<AudioMessage> receiveQueue = new ArrayDeque<AudioMessage>();

	private AudioNative(Context context, int mode) {
		this.context = context;
		Log.i(TAG, "AudioNative 构造函数");
		driver = new AudioNativeDriver(context);
		AudioNative.mode = mode;
	}

	public static AudioNative getInstance(Context context, int mode) {
		if (instance == null) {
			instance = new AudioNative(context, mode);
		} else {
			// A second call with a different mode switches the mode for every holder of the
			// instance.
			setMode(mode);
		}
		return instance;
	}

	public static void setMode(int mode) {
		AudioNative.mode = mode;
	}

	@Override
	public AudioException getLastError() {
		return error;
	}

	@Override
	public byte[] getLastData() {
		return responseData;
	}

	@Override
	public int openDevice(String address) {
		if (mode == 1) {
			// instance is this same singleton, so this object is passed to the driver as the
			// callback.
			return (instance.connectWithCallback(address));
		} else {
			return driver.open(address);
		}
	}

	@Override
	public int openDeviceWithObject(String address, Object param) {
		// The object must be the robert.comm.adapter CommParameter.
		CommParameter param_BTTcp = (CommParameter) param;
		// A param of any other type throws ClassCastException.
		return connect(address, param_BTTcp);
	}

	@Override
	public int openDeviceWithPin(String address, String pin) {
		// Ignores the PIN and returns 0 without touching the driver.
		return 0;
	}

	private int connect(String address,
			CommParameter param_BTTcp) {
		if (mode == 1) {
			// Opens in duplex mode with this object as the callback.
			return (instance.connectWithMode(address, param_BTTcp,
					CommunicationManagerBase.CommunicationMode.MODE_DUPLEX));
		} else {
			return driver.openWithParameter(address, param_BTTcp);
		}
	}

	private int connectWithMode(String deviceID,
			CommParameter param,
			CommunicationManagerBase.CommunicationMode mode) {
		return driver.openWithMode(deviceID, param, this, mode);
	}

	private int connectWithCallback(String deviceID) {
		return driver.openWithCallback(deviceID, this);
	}

	@Override
	public int cancelExchange() {
		return driver.cancelExchange();
	}

	@Override
	public void closeResource() {
		driver.closeResource();
	}

	public void disconnect() {
		driver.closeResource();
	};

	@Override
	public void closeDevice() {
		driver.close();
	}

	@Override
	public int send(List<Byte> dataToSend, long timeout) {
		return send(dataToSend, timeout, mode);
	}

	private boolean calibrate(String deviceID, CalibrateParamCallback callBack) {
		return driver.calibrate(deviceID, callBack);
	}

	@Override
	public void reset() {
		driver.reset();
	}

	@Override
	public boolean configureBluetooth(boolean reset, boolean save) {
		// Returns a fixed false, as do the five methods after it, none of which use the driver.
		return false;
	}

	@Override
	public boolean isDeviceAvailable(String p_oBTDevice) {
		return false;
	}

	@Override
	public boolean setDeviceOption(String deviceID, boolean force) {
		return false;
	}

	@Override
	public boolean applyDeviceOption(String deviceID, boolean force) {
		return false;
	}

	@Override
	public boolean isBluetoothEnabled() {
		return false;
	}

	@Override
	public boolean searchBluetooth(Context context, long timeout,
			String searchName) {
		return false;
	}

	@Override
	public int sendAsync(List<Byte> dataToSend, long timeout) {
		// Returns the driver's code directly, without clearing the queues or waiting for a
		// callback.
		return driver.send(dataToSend, timeout);
	}

	@Override
	public int executeCommand(String deviceID, Object param, Object callBack,
			Object mode) {
		// Unlike connect, this passes the caller's callback rather than this object. Each cast
		// throws ClassCastException on a mismatched type.
		CommParameter param_BTTcp = (CommParameter) param;
		CommunicationCallBack callBack2 = (CommunicationCallBack) callBack;
		CommunicationManagerBase.CommunicationMode _mode = (CommunicationManagerBase.CommunicationMode) mode;
		return driver.openWithMode(deviceID, param_BTTcp, callBack2,
				_mode);
	}

	@Override
	public int getLibStatus() {
		return 0;
	}

	@Override
	public int getLibState() {
		return 0;
	}

	private int sendWithMode(List<Byte> dataToSend, long timeout, int mode) {
		int result = 0;
		if (mode == 1) {
			result = driver.send(dataToSend, timeout);
		} else {			
			result = driver.sendWithCallback(dataToSend, timeout, this);
		}
		return result;
	}

	private AudioMessage waitForSendResult(long timeout) {
		long startTime = System.currentTimeMillis();
		AudioMessage msg = null;
		// Polls every 5 ms and allows 3000 ms beyond timeout, so with timeout 2000 it returns null
		// after about 5000 ms. The do-while polls at least once even when timeout is 0 or
		// negative.
		do {
			synchronized (this.sendQueue) {
				if ((msg = this.sendQueue.poll()) != null) {
					break;
				}
			}
			ThreadUtil.sleep(5);
		} while ((System.currentTimeMillis() - startTime) < (timeout + 3000));
		return msg;
	}

	private AudioMessage waitForReceiveResult(long timeout) {
		long startTime = System.currentTimeMillis();
		AudioMessage msg = null;
		do {
			synchronized (this.receiveQueue) {
				if ((msg = this.receiveQueue.poll()) != null) {
					break;
				}
			}
			ThreadUtil.sleep(5);
		} while ((System.currentTimeMillis() - startTime) < (timeout + 3000));
		return msg;
	}

	/**
	 * A null message, meaning the wait ran out, gives 5. The expected state gives 0. Any other
	 * state is returned as is, for example 2 after onTimeout or 3 after onError.
	 */
	private int toResultCode(AudioMessage msg, int desState) {
		if (msg == null) {
			return 5;
		} else if (msg.state == desState) {
			return 0;
		} else {
			return msg.state;
		}
	}

	public int send(List<Byte> dataToSend, long timeout, int mode) {
		Log.i(TAG, "send...");

		int ret = 0;
		// Set before the driver starts, so that onTimeout and onError during the send go to
		// sendQueue.
		sending = true;
		long sendStartTime = System.currentTimeMillis();
		// The field copy lets the callbacks log the time elapsed since this send began.
		this.sendStartTime = sendStartTime;
		// Clearing both queues drops leftovers from an earlier exchange, so the next receive sees
		// only what arrives after this point.
		synchronized (this.sendQueue) {
			this.sendQueue.clear();
		}
		synchronized (this.receiveQueue) {
			this.receiveQueue.clear();
		}
		this.responseData = null;
		this.error = null;
		ret = this.sendWithMode(dataToSend, timeout, mode);
		// A nonzero code from the driver is returned at once, with no wait.
		if (ret == 0) {
			long blockStartTime = System.currentTimeMillis();
			// Only the -15 posted by onSendOK counts as success.
			ret = this.toResultCode(this.waitForSendResult(timeout), -15);
			long endTime = System.currentTimeMillis();
			Log.i(TAG, "send ret:" + ret + ";send cost time:"
					+ (endTime - sendStartTime) + " ;block time:"
					+ (endTime - blockStartTime));
		}

		// Cleared after the wait, so later timeouts and errors go to receiveQueue for receive to
		// pick up.
		sending = false;
		return ret;
	}

	@Override
	public int sendBytes(byte[] data, long timeout) {
		// Converts the bytes to a list and sends with the current static mode.
		return this.send(ByteUtils.toByteList(data), timeout, mode);
	}

	@Override
	public int receive(long timeout) {
		int ret = 0;
		Log.i(TAG, "receive...");
		// Does not clear the queue, so messages that arrived since send are taken in order. A
		// progress message yields 4 rather than 0 and leaves any later reply queued for the next
		// call.
		ret = this.toResultCode(this.waitForReceiveResult(timeout), -16);
		Log.i(TAG, "receive ret:" + ret);
		return ret;
	}

	@Override
	public int getRfCommMethodNum() {
		return BluetoothCommManager.getTestRfCommMethod();
	}

	@Override
	public boolean verifyDevice(String deviceID, Object callBack) {
		return calibrate(deviceID, (CalibrateParamCallback) callBack);
	}

	// 说明：正在发送标记
	// 发送过程中，onTimeout将不会立即上层，而通过sendQueue阻塞上层
	boolean sending = false;

	@Override
	public void onSendOK() {
		Log.i(TAG, "onSendOK");
		synchronized (this.sendQueue) {
			this.sendQueue.add(new AudioMessage(-15, null));
		}
	}

	@Override
	public void onProgress(byte[] buffer) {
		Log.i(TAG, "onProgress:" + HexUtil.toHexString(buffer));
		synchronized (this.receiveQueue) {
			// The payload is stored inside the same lock that queues the message.
			this.responseData = buffer;
			this.receiveQueue.add(new AudioMessage(4, buffer));
		}
	}

	@Override
	public void onReceive(byte[] buffer) {
		Log.i(TAG, "exchange~onReceive cost time:"
				+ (System.currentTimeMillis() - sendStartTime));

		Log.i(TAG, "onReceive length:" + buffer.length + " ;data:"
				+ HexUtil.toHexString(buffer));
		synchronized (this.receiveQueue) {
			this.responseData = buffer;
			// -16 is the state that receive maps to 0.
			this.receiveQueue.add(new AudioMessage(-16, buffer));
		}
	}

	@Override
	public void onTimeout() {
		Log.i(TAG, "onTimeout");
		Log.i(TAG, "exchange~onTimeout cost time:"
				+ (System.currentTimeMillis() - sendStartTime));
		// During a send, a timeout ends the send wait with state 2. Otherwise it is queued for
		// receive.
		if (sending) {
			synchronized (this.sendQueue) {
				this.sendQueue.add(new AudioMessage(2, null));
			}
		} else {
			synchronized (this.receiveQueue) {
				this.receiveQueue.add(new AudioMessage(2, null));
			}
		}
	}

	@Override
	public void onError(int i, String s) {
		Log.i(TAG, "onError.i = " + i + " ; s = " + s);
		Log.i(TAG, "exchange~onError cost time:"
				+ (System.currentTimeMillis() - sendStartTime));
		if (sending) {
			synchronized (this.sendQueue) {
				// The error is set before state 3 is queued, under the same lock, so a waiter that
				// takes the 3 can already read it through getLastError.
				this.error = new AudioException(i, s);
				this.sendQueue.add(new AudioMessage(3, null));
			}
		} else {
			synchronized (this.receiveQueue) {
				this.error = new AudioException(i, s);
				this.receiveQueue.add(new AudioMessage(3, null));
			}
		}
	}
}
