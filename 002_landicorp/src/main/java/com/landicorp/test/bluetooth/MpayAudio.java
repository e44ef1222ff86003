/*
 * A singleton CommunicationCallBack that wraps AudioNativeDriver and gives blocking send and
 * receive calls. send resets the queues and the last data and error, asks the driver to send, then
 * polls sendQueue until a callback posts a result. receive polls receiveQueue for what onProgress,
 * onReceive, onTimeout or onError posted afterwards. The sending flag decides which queue timeouts
 * and errors go to. The static mode field, shared by all callers, chooses between the driver's
 * callback-based opens and its callback-based send.
 */
package com.landicorp.test.bluetooth;

import android.content.Context;
import android.util.Log;

import com.landicorp.liu.comm.api.BluetoothCommManager;
import com.landicorp.robert.comm.api.CalibrateParamCallback;
import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.test.error.AudioException;
import com.landicorp.test.common.AudioMessage;
import com.landicorp.test.common.ByteUtils;
import com.landicorp.util.ThreadUtil;
import com.landicorp.codec.HexUtil;

import java.util.ArrayDeque;
import java.util.List;

public class MpayAudio extends BluetoothNativeBase implements
		CommunicationCallBack {
	private static final String TAG = "landi_tag_mpaylib_MpayAudio";

	/**
	 * Created on the first getInstance call. Later calls reuse it with the first Context and only
	 * change mode.
	 */
	private static MpayAudio instance = null;
	AudioNativeDriver driver;
	Context context;

	/**
	 * Holds the last payload from onProgress or onReceive. Reset to null when a send starts.
	 */
	private byte[] responseData = null;
	/**
	 * Set by onError and cleared at the start of each send.
	 */
	private AudioException error = null;
	long sendStartTime;
	/**
	 * Static, so one value serves every caller. With 1, the opens pass this object as the callback
	 * and sends use plain driver.send. Any other value uses the plain opens and sendWithCallback.
	 */
	static int mode;
	/**
	 * Written by the callbacks and read by the polling loops, always while holding the queue's own
	 * lock.
	 */
	private final ArrayDeque<AudioMessage> sendQueue = new ArrayDeque<AudioMessage>();
	private final ArrayDeque<AudioMessage> receiveQueue = new ArrayDeque<AudioMessage>();

	private MpayAudio(Context context, int mode) {
		this.context = context;
		Log.i(TAG, "AudioEmv 构造函数");
		driver = new AudioNativeDriver(context);
		MpayAudio.mode = mode;
	}

	public static MpayAudio getInstance(Context context, int mode) {
		if (instance == null) {
			instance = new MpayAudio(context, mode);
		} else {
			// Changing mode here affects every holder of the singleton.
			setMode(mode);
		}
		return instance;
	}

	public static void setMode(int mode) {
		MpayAudio.mode = mode;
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
			// instance is this object, so it becomes the driver's callback.
			return (instance.connectWithCallback(address));
		} else {
			return driver.open(address);
		}
	}

	@Override
	public int openDeviceWithObject(String addresss, Object object) {
		// The object must be the robert.comm.adapter CommParameter, or the cast throws.
		CommParameter parameter = (CommParameter) object;
		// The cast in the line above throws ClassCastException for any other object type.
		return connect(addresss, parameter);
	}

	@Override
	public int openDeviceWithPin(String address, String pin) {
		// Returns 0 without using the PIN or the driver.
		return 0;
	}

	public int connect(String address,
			CommParameter parameter) {
		if (mode == 1) {
			// Duplex open with this object receiving the callbacks.
			return (instance.connectWithMode(address, parameter,
					CommunicationManagerBase.CommunicationMode.MODE_DUPLEX));
		} else {
			return driver.openWithParameter(address,
					parameter);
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
		// This and the five methods below return a fixed false and do not use the driver.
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
		// The driver's result comes back directly. The queues are neither cleared nor waited on.
		return driver.send(dataToSend, timeout);
	}

	@Override
	public int executeCommand(String deviceID, Object param, Object callBack,
			Object mode) {
		// Here the driver receives the caller's callback, not this object. Each of the three casts
		// throws ClassCastException on a mismatched argument.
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
		// Checks the queue every 5 ms for up to timeout plus 3000 ms. A timeout of 1000 gives up
		// after about 4000 ms and returns null, and at least one poll always happens.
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
	 * Returns 5 when nothing arrived, 0 when the state equals desState, and otherwise the raw
	 * state, such as 2 from onTimeout or 3 from onError.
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
		// Must be true before the driver starts so that early timeout or error callbacks reach
		// sendQueue.
		sending = true;
		long sendStartTime = System.currentTimeMillis();
		// Stored in the field for the elapsed-time logs in the callbacks.
		this.sendStartTime = sendStartTime;
		// Leftover messages from a previous exchange are discarded, so a later receive only sees
		// newer ones.
		synchronized (this.sendQueue) {
			this.sendQueue.clear();
		}
		synchronized (this.receiveQueue) {
			this.receiveQueue.clear();
		}
		this.responseData = null;
		this.error = null;
		ret = this.sendWithMode(dataToSend, timeout, mode);
		// A nonzero driver code skips the wait and is returned unchanged.
		if (ret == 0) {
			long blockStartTime = System.currentTimeMillis();
			// Waits for onSendOK, whose -15 maps to 0.
			ret = this.toResultCode(this.waitForSendResult(timeout), -15);
			long endTime = System.currentTimeMillis();
			Log.i(TAG, "send ret:" + ret + ";send cost time:"
					+ (endTime - sendStartTime) + " ;block time:"
					+ (endTime - blockStartTime));
		}

		// From here on, timeouts and errors are queued for receive.
		sending = false;
		return ret;
	}

	@Override
	public int sendBytes(byte[] data, long timeout) {
		// Uses the shared static mode in effect at call time.
		return this.send(ByteUtils.toByteList(data), timeout, mode);
	}

	@Override
	public int receive(long timeout) {
		int ret = 0;
		Log.i(TAG, "receive...");
		// receiveQueue is not cleared here, so queued messages are consumed oldest first. A
		// progress message gives 4, and the final reply stays queued for another call.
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
	public void onProgress(byte[] b) {		
		Log.i(TAG, "onProgress:" + HexUtil.toHexString(b));
		synchronized (this.receiveQueue) {
			// Stored in the same locked block as the queued message.
			this.responseData = b;
			this.receiveQueue.add(new AudioMessage(4, b));
		}
	}

	@Override
	public void onReceive(byte[] b) {		
		Log.i(TAG, "exchange~onReceive cost time:"
				+ (System.currentTimeMillis() - sendStartTime));

		Log.i(TAG, "onReceive length:" + b.length + " ;data:" + HexUtil.toHexString(b));
		synchronized (this.receiveQueue) {
			this.responseData = b;
			// receive treats -16 as success.
			this.receiveQueue.add(new AudioMessage(-16, b));
		}
	}

	@Override
	public void onTimeout() {
		Log.i(TAG, "onTimeout");
		Log.i(TAG, "exchange~onTimeout cost time:"
				+ (System.currentTimeMillis() - sendStartTime));
		// Whether a send is still waiting decides the queue: a send wait ends with 2, otherwise
		// the 2 goes to receive.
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
				// Set before queuing state 3 under the same lock, so getLastError is already
				// filled when a waiter takes the 3.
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
