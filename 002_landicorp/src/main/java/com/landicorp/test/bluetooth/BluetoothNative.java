/*
 * Bridges the abstract link interface onto the Bluetooth library through BluetoothNativeUtils,
 * turning the library's callbacks into blocking send and receive results. One instance is built on
 * first use and reused, and later lookups only change the static mode, which picks between
 * callback and plain opens and exchanges. sendWithMode clears two event queues, starts an
 * exchange, then polls the send queue while the callback methods fill the queues. Call send before
 * receive: send empties any pending reply events, and receive drains only what arrived since.
 * getLastData and getLastError expose the payload or error recorded by the latest callbacks.
 */
package com.landicorp.test.bluetooth;

import android.content.Context;
import android.util.Log;

import com.landicorp.codec.HexUtil;
import com.landicorp.liu.comm.api.BluetoothCommManager;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.test.common.AudioMessage;
import com.landicorp.test.common.ByteUtils;
import com.landicorp.test.error.AudioException;
import com.landicorp.util.ThreadUtil;

import java.util.ArrayDeque;
import java.util.List;

public class BluetoothNative extends BluetoothNativeBase implements CommunicationCallBack {

	private final static String TAG = "landi_tag_mpaylib_BluetoothNative";

	private static BluetoothNative instance = null;
	Context context;
	/**
	 * Static so that updateMode and BluetoothNativeBase.setMode can change it without an instance;
	 * each method reads it at call time, so a change affects the next open or send.
	 */
	private static int mode;
	BluetoothNativeUtils nativeUtils;

	private BluetoothNative(Context context, int mode) {
		this.context = context;
		Log.i(TAG, "BluetoothNative 构造函数");
		nativeUtils = new BluetoothNativeUtils(context);
		BluetoothNative.mode = mode;
	}

	/**
	 * Only the first call constructs the object, so its Context is kept for good; later calls
	 * ignore their context and only overwrite the mode, e.g. getInstance(ctx2, MODE_2) after
	 * getInstance(ctx1, MODE_1) returns the same object, now in MODE_2.
	 */
	public static BluetoothNative getInstance(Context context, int mode) {
		if (instance == null) {
			instance = new BluetoothNative(context, mode);
		} else {
			updateMode(mode);
		}
		return instance;
	}

	public static void updateMode(int mode) {
		BluetoothNative.mode = mode;
	}

	@Override
	public int getLibStatus() {
			return BluetoothCommManager.getLibStatus();
	}

	@Override
	public int getLibState() {
			return BluetoothCommManager.getLibState();

	}

	@Override
	public void reset() {

	}

	/**
	 * Written by onReceive, onProgress and onError, and reset to null at the start of each send,
	 * so after a send they hold only what that exchange produced.
	 */
	private byte[] lastData = null;
	private AudioException lastError = null;


	@Override
	public int openDevice(String deviceName) {
		// In MODE_1 the open registers this object as the library callback, so events for the link
		// are delivered to the methods below; other modes open without a callback.
		if (mode == MODE_1) {
			return instance.openDeviceCallback(deviceName);
		} else {
			return nativeUtils.openDevice(deviceName);
		}
	}

	@Override
	public int openDeviceWithObject(String deviceName, Object callback) {
		return 0;
	}

	@Override
	public int openDeviceWithPin(String address, String pin) {
		if (mode == MODE_1) {
			return instance.openDeviceWithPinCallback(address, pin);
		} else {
			Log.i(TAG, "call back == null");
			// Outside MODE_1 the pairing open is made with a null callback.
			return nativeUtils.openDeviceWithSetpin(address, pin, null);
		}
	}

	private int openDeviceCallback(String deviceName) {
			return nativeUtils.openDeviceWithCallback(deviceName, this);

	}

	private int openDeviceWithPinCallback(String deviceName, String pin) {
			return nativeUtils.openDeviceWithSetpin(deviceName, pin, this);
	}


	@Override
	public int cancelExchange() {
			return nativeUtils.cancelExchange();

	}

	@Override
	public void closeResource() {
		nativeUtils.closeResource();
	}

	/**
	 * Same effect as closeResource, offered on the concrete class.
	 */
	public void release() {
		nativeUtils.closeResource();
	}

	@Override
	public void closeDevice() {
		nativeUtils.closeDevice();
	}

	@Override
	public int send(List<Byte> data, long timeout) {
		return sendWithMode(data, timeout, mode);
	}

	/**
	 * The mode argument chooses the exchange call: MODE_1 uses the exchange with no callback
	 * argument, and any other mode passes this object as the callback for that exchange. A nonzero
	 * return means the exchange did not start, and sendWithMode returns it without waiting.
	 */
	private int sendInternal(List<Byte> data, long timeout, int mode) {
		int ret = 0;
		if (mode == MODE_1) {
			ret = nativeUtils.exchangeData(data, timeout);
		} else {
			ret = nativeUtils.exchangeDataWithCallback(data, timeout, this);
		}
		return ret;
	}

	/**
	 * Outcomes are queued as AudioMessage states: -15 send done, -16 reply received, 4 partial
	 * data, 3 error, 2 timeout. Each queue is locked on itself because callback methods add to it
	 * while send or receive polls.
	 */
	private final ArrayDeque<AudioMessage> sendEvents = new ArrayDeque<AudioMessage>();
	private final ArrayDeque<AudioMessage> receiveEvents = new ArrayDeque<AudioMessage>();

	/**
	 * Checks the queue every 5 ms and gives up after timeout plus a 3000 ms margin, e.g. timeout
	 * 10000 waits up to about 13000 ms before returning null. The lock is released during the
	 * sleep so callbacks can enqueue meanwhile.
	 */
	private AudioMessage pollSendEvent(long timeout) {
		long start = System.currentTimeMillis();
		do {
			synchronized (sendEvents) {
				AudioMessage m = sendEvents.poll();
				if (m != null) {
					return m;
				}
			}
			ThreadUtil.sleep(5);
		} while (System.currentTimeMillis() - start < timeout + 3000);
		return null;
	}

	/**
	 * Same polling as pollSendEvent, but on the reply queue; a message already queued before the
	 * call is returned at once.
	 */
	private AudioMessage pollReceiveEvent(long timeout) {
		long start = System.currentTimeMillis();
		do {
			synchronized (receiveEvents) {
				AudioMessage m = receiveEvents.poll();
				if (m != null) {
					return m;
				}
			}
			ThreadUtil.sleep(5);
		} while (System.currentTimeMillis() - start < timeout + 3000);
		return null;
	}

	/**
	 * Maps an event to a result code: no event within the wait gives 5, the expected state gives
	 * 0, and any other state is returned as is, e.g. a queued timeout (2) makes send or receive
	 * return 2.
	 */
	private int toResultCode(AudioMessage m, int match) {
		if (m == null) {
			return 5;
		} else if (m.state == match) {
			return 0;
		}
		return m.state;
	}

	/**
	 * While true, onError and onTimeout report to the send queue, otherwise to the receive queue,
	 * so this flag decides which wait sees a failure.
	 */
	boolean sending = false;

	public int sendWithMode(List<Byte> data, long timeout, int mode) {
		Log.i(TAG, "send...");
		sending = true;
		long start = System.currentTimeMillis();
		startTime = start;

		// Both queues are emptied before the exchange so that events from an earlier exchange
		// cannot satisfy this wait; reply events arriving after this point stay queued for the
		// following receive.
		synchronized (sendEvents) {
			sendEvents.clear();
		}
		synchronized (receiveEvents) {
			receiveEvents.clear();
		}
		lastData = null;
		lastError = null;

		int ret = sendInternal(data, timeout, mode);

		if (ret == 0) {
			long blockStart = System.currentTimeMillis();
			// Waits only for the send outcome and leaves the reply for receive, so send can return
			// 0 while the response is still pending.
			AudioMessage m = pollSendEvent(timeout);
			ret = toResultCode(m, -15);

			long end = System.currentTimeMillis();
			Log.i(TAG, "send ret:" + ret + ";send cost time:" + (end - start) + " ;block time:" + (end - blockStart));
		}
		// Cleared on every path, so errors after this point are routed to the receive queue.
		sending = false;
		return ret;
	}

	public void onSendOK() {
		Log.i(TAG, "onSendOK");
		synchronized (sendEvents) {
			// -15 is the state that sendWithMode treats as success.
			sendEvents.add(new AudioMessage(-15, null));
		}
	}

	/**
	 * Set by each send and used only for the elapsed-time logs in the callbacks.
	 */
	long startTime;

	@Override
	public int sendBytes(byte[] data, long timeout) {
		return sendWithMode(ByteUtils.toByteList(data), timeout, mode);
	}

	@Override
	public byte[] getLastData() {
		return lastData;
	}

	@Override
	public AudioException getLastError() {
		return lastError;
	}

	public void onReceive(byte[] data) {
		Log.i(TAG, "exchange~onReceive cost time:" + (System.currentTimeMillis() - startTime));
		Log.i(TAG, "onReceive length:" + data.length + " ;data:" + HexUtil.toHexString(data));

		// lastData is set under the same lock and before the -16 event is queued, so it is already
		// updated when receive takes that event.
		synchronized (receiveEvents) {
			lastData = data;
			receiveEvents.add(new AudioMessage(-16, data));
		}
	}

	public void onError(int i, String s) {
		Log.i(TAG, "onError.i = " + i + " ; s = " + s);
		Log.i(TAG, "exchange~onError cost time:" + (System.currentTimeMillis() - startTime));

		// The error is recorded before the state-3 event is queued, so a caller that gets 3 can
		// read it through getLastError.
		if (sending) {
			synchronized (sendEvents) {
				lastError = new AudioException(i, s);
				sendEvents.add(new AudioMessage(3, null));
			}
		} else {
			synchronized (receiveEvents) {
				lastError = new AudioException(i, s);
				receiveEvents.add(new AudioMessage(3, null));
			}
		}
	}

	public void onTimeout() {
		Log.i(TAG, "onTimeout");
		Log.i(TAG, "exchange~onTimeout cost time:" + (System.currentTimeMillis() - startTime));
		// Unlike onError, this leaves lastError unchanged, so after a timeout result getLastError
		// stays null unless an error was already recorded since the last send.
		if (sending) {
			synchronized (sendEvents) {
				sendEvents.add(new AudioMessage(2, null));
			}
		} else {
			synchronized (receiveEvents) {
				receiveEvents.add(new AudioMessage(2, null));
			}
		}
	}

	public void onProgress(byte[] data) {
		Log.i(TAG, "onProgress:" + HexUtil.toHexString(data));
		synchronized (receiveEvents) {
			lastData = data;
			// Partial data is queued with state 4, so a receive that takes it returns 4 rather
			// than 0, with lastData holding the partial bytes; a further receive picks up later
			// events.
			receiveEvents.add(new AudioMessage(4, data));
		}
	}

	/**
	 * Does not clear the queue, so it returns the oldest event since the last send; calling it
	 * twice reads successive events, e.g. progress (4) then reply (0).
	 */
	@Override
	public int receive(long timeout) {

		Log.i(TAG, "receive...");
		int ret = 0;

		AudioMessage m = pollReceiveEvent(timeout);
		ret = toResultCode(m, -16);

		Log.i(TAG, "receive ret:" + ret);
		return ret;
	}

	@Override
	public int getRfCommMethodNum() {
		return nativeUtils.getRfCommMethodNum();
	}

	@Override
	public boolean verifyDevice(String address, Object callback) {
		return false;
	}

	@Override
	public boolean configureBluetooth(boolean open, boolean strictly) {
		return nativeUtils.configureBluetooth(open, strictly);
	}

	@Override
	public boolean isDeviceAvailable(String deviceName) {
		return nativeUtils.isDeviceAvailable(deviceName);
	}

	@Override
	public boolean setDeviceOption(String deviceName, boolean available) {
		return nativeUtils.setDeviceOption(deviceName, available);
	}

	@Override
	public boolean applyDeviceOption(String deviceName, boolean available) {
		return nativeUtils.applyDeviceOption(deviceName, available);
	}

	@Override
	public boolean isBluetoothEnabled() {

		return nativeUtils.isBluetoothEnabled();

	}


	@Override
	public int sendAsync(List<Byte> data, long timeout) {
		return 0;
	}

	@Override
	public int executeCommand(String commandId, Object param1, Object param2, Object callback) {

		return 0;
	}

	public int searchDevices(CommunicationManagerBase.DeviceSearchListener listener, long timeout,
			Context context) {
		return nativeUtils.searchDevices(listener, timeout, context);
	}

	public int searchDevicesWithOptions(CommunicationManagerBase.DeviceSearchListener listener,
			boolean printClassicDevice, boolean printBleDevice, long timeout,
			Context context) {
		return nativeUtils.searchDevicesWithOptions(listener, printClassicDevice, printBleDevice, timeout, context);
	}

	@Override
	public boolean searchBluetooth(Context context, long timeout, String address) {
		return nativeUtils.searchBluetooth(context, timeout, address);
	}

}
