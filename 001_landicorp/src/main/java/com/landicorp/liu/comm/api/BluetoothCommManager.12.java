package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.landicorp.robert.comm.api.CommunicationManagerBase;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.TimerTask;
import java.util.UUID;

// This file holds one section of the BluetoothCommManager class: the timeout
// tasks, the callback thread, parameter save and load, and the socket creation
// of the connection thread. Members used below that are declared elsewhere in the class:
//   private Lock openLock
//   private CommunicationCallBack callback
//   private static Handler ctrlHandler
//   private Handler callbackHandler
//   private Object timeoutLock
//   public synchronized void stopSearch()
public class BluetoothCommManager extends CommunicationManagerBase {

	private static String VERSION = "btRaw_1.1.4.0804";

	private static BluetoothCommManager instance;
	private BluetoothAdapter bluetoothAdapter;
	private static Context appContext2 = null;

	private static final int CONNECT_CTRL_TIMEOUT = 0x0e;

	private static final int CB_READ_COMPLETED = 0x01;

	private boolean scanning = false;
	/**
	 * Standard Serial Port Profile UUID, used by methods 1 and 3.
	 */
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private enum OpenState {
		NOTSTART, START, FINISHED
	}

	/**
	 * -1 marks a value not yet loaded; SetupConnectionThread fills these in.
	 */
	private short rfCommMethod = -1;
	private short sleepTime = -1;
	private short needPair = -1;

	private BluetoothCommParam commParam = null;
	private static boolean testMode = false;
	private static short testRfCommMethod = -1;
	private static short testNeedPair = -1;
	private static short testSleepTime = -1;

	private class BondTimeoutTask extends TimerTask {

		@Override
		public void run() {
			// Locks are taken timeoutLock first, then openLock; any code holding both must use the
			// same order or the two threads can deadlock.
			synchronized (timeoutLock) {
				openLock.lock();
				if (ctrlHandler != null) {
					Message message = ctrlHandler.obtainMessage();
					// The control code travels in arg1, not in what, so the ctrlHandler must
					// switch on arg1.
					message.arg1 = CONNECT_CTRL_TIMEOUT;
					message.obj = null;
					message.sendToTarget();
				}
				openLock.unlock();
			}
		}

	}

	private class ScanTimeoutTask extends TimerTask {

		@Override
		public void run() {
			BluetoothLogger.error("BluetoothCommManager_raw", "ScanTimeoutTask--run()");
			// Runs on the Timer thread, not the main thread; stopSearch is synchronized on this
			// manager.
			BluetoothCommManager.this.stopSearch();
		}

	}

	private class CallbackThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			// Created after Looper.prepare, so this Handler and every onReceive call run on this
			// thread; callbackHandler stays null until the thread has started.
			callbackHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Log.d("BluetoothCommManager_raw", "CallbackThread handleMessage msg.what=:"
							+ msg.what);
					switch (msg.what) {
					case CB_READ_COMPLETED:
						// Senders of CB_READ_COMPLETED must put a non-null byte[] in obj, or
						// data.length throws on this thread.
						byte[] data = (byte[]) msg.obj;
						Log.d("BluetoothCommManager_raw", "Callback data len=" + data.length);
						if (callback != null) {
							callback.onReceive(data);
						}
						break;
					default:
						break;
					}
				}

			};
			Looper.loop();
		}
	}

	private boolean saveCommParam(Context context, BluetoothCommParam btCommPar) {
		CommParamStore store = new CommParamStore(btCommPar);

		BluetoothLogger.warn("BluetoothCommManager_raw",
				"save par to filesystem,BluetoothCommParam.rfCommMethod="
						+ btCommPar.XCP_getRfCommMethod()
						+ ",BluetoothCommParam.sleepTime="
						+ btCommPar.XCP_getSleepTime()
						+ ",BluetoothCommParam.needPair="
						+ btCommPar.XCP_getNeedPair());
		File filesDir = context.getFilesDir();
		File btComParDir = new File(filesDir.getPath() + File.separator
				+ "btCommParam");
		File btComParFile = new File(filesDir.getPath() + File.separator
				+ "btCommParam" + File.separator + "btCommParams.xml");
		// The empty file is only created together with a new directory; if the directory already
		// exists, the store is handed the path as is.
		if (!btComParDir.exists()) {
			btComParDir.mkdirs();
			try {
				btComParFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				BluetoothLogger
						.warn("BluetoothCommManager_raw",
								"save--btComParFile.createNewFile() failure!---IOException");
				return false;
			}
		}
		BluetoothLogger.warn("BluetoothCommManager_raw",
				"save path = " + btComParFile.getAbsolutePath());
		if (store.save(btComParFile.getAbsolutePath())) {
			BluetoothLogger.warn("BluetoothCommManager_raw", "save path success!");
			return true;
		} else {
			BluetoothLogger.warn("BluetoothCommManager_raw", "save path failure!");
			return false;
		}
	}

	private BluetoothCommParam loadCommParam(Context context) {
		CommParamStore store = new CommParamStore();
		File filesDir = context.getFilesDir();
		File btComParDir = new File(filesDir.getPath() + File.separator
				+ "btCommParam");
		File btComParFile = new File(filesDir.getPath() + File.separator
				+ "btCommParam" + File.separator + "btCommParams.xml");
		// Null means "no saved parameters", whether the file is absent or fails to parse; callers
		// fall back to the built-in table.
		if (!btComParFile.exists()) {
			BluetoothLogger.warn("BluetoothCommManager_raw",
					"load-- " + btComParFile.toString() + ",not exist ");
			return null;
		} else {
			BluetoothLogger.warn("BluetoothCommManager_raw",
					"Load path = " + btComParFile.getAbsolutePath());
			if (store.load(btComParFile.getAbsolutePath())) {
				BluetoothLogger.warn("BluetoothCommManager_raw", "load path success!");
				BluetoothLogger.warn("BluetoothCommManager_raw",
						"load--commparams = " + store.getCommParam().toString());
				return store.getCommParam();
			} else {
				BluetoothLogger.warn("BluetoothCommManager_raw", "load--load path failure!");
				return null;
			}

		}
	}

	private class SetupConnectionThread extends Thread {
		private BluetoothSocket socket;
		private final BluetoothDevice device;
		private int method1Used;
		private int method2Used;
		private int method3Used;

		@SuppressLint("NewApi")
		public SetupConnectionThread(BluetoothDevice device) {
			this.device = device;
			method1Used = 0;
			method2Used = 0;
			method3Used = 0;
			BluetoothSocket tmp = null;
			// appContext2 and commParam must be set before this thread is built; a missing or
			// unreadable saved file makes commParam the source.
			BluetoothCommParam param = loadCommParam(appContext2);
			if (param == null) {
				BluetoothLogger.warn("BluetoothCommManager_raw",
						"load par from FileSystem failed, load it from base table");
				rfCommMethod = commParam.XCP_getRfCommMethod();
				sleepTime = commParam.XCP_getSleepTime();
				needPair = commParam.XCP_getNeedPair();
				BluetoothLogger.warn("BluetoothCommManager_raw", "phone model=" + Build.MODEL
						+ ",RfCommMethod=" + rfCommMethod + ",sleepTime="
						+ sleepTime + ",needPair=" + needPair);
			} else {
				BluetoothLogger.warn("BluetoothCommManager_raw",
						"load par from FileSystem successful");
				rfCommMethod = param.XCP_getRfCommMethod();
				sleepTime = param.XCP_getSleepTime();
				needPair = param.XCP_getNeedPair();
				BluetoothLogger.warn("BluetoothCommManager_raw", "phone model=" + Build.MODEL
						+ ",RfCommMethod=" + rfCommMethod + ",sleepTime="
						+ sleepTime + ",needPair=" + needPair);
			}
			if (testMode) {
				BluetoothLogger.warn("BluetoothCommManager_raw",
						"isTestMode-user parameter:needPair=" + testNeedPair
								+ ",rfCommMethod=" + testRfCommMethod
								+ ",sleepTime=" + testSleepTime);
				needPair = testNeedPair;
				rfCommMethod = testRfCommMethod;
				sleepTime = testSleepTime;
			} else
				BluetoothLogger.warn("BluetoothCommManager_raw", "is not in TestMode");

			// Test overrides apply to one connection only; afterwards the test fields mirror the
			// values actually chosen, so a later test run starts from the last effective settings.
			testMode = false;
			testNeedPair = needPair;
			testSleepTime = sleepTime;
			testRfCommMethod = rfCommMethod;

			BluetoothLogger.warn("BluetoothCommManager_raw",
					"Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);

			// Below API 10 method 3 is forced whatever was loaded or set for test; the test fields
			// were copied above, so they can still read 1 or 2 while 3 is used.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
				BluetoothLogger.warn("BluetoothCommManager_raw",
						"Build.VERSION.SDK_INT<10,use RfCommMethod 3");
				rfCommMethod = 3;
			}

			// Get a BluetoothSocket to connect with the given BluetoothDevice
			try {
				if (rfCommMethod == 1) {
					BluetoothLogger.warn("BluetoothCommManager_raw", "RfCommMethod=" + 1
							+ ",phone model=" + Build.MODEL);
					method1Used = 1;
					tmp = BluetoothReflector.createInsecureSocket(
							device.getClass(), device, SPP_UUID);
				} else if (rfCommMethod == 2) {
					BluetoothLogger.warn("BluetoothCommManager_raw", "RfCommMethod=" + 2
							+ ",phone model=" + Build.MODEL);
					method2Used = 1;
					tmp = BluetoothReflector.createInsecureSocketByChannel(
							device.getClass(), device, 6);
				} else if (rfCommMethod == 3) {
					BluetoothLogger.warn("BluetoothCommManager_raw", "RfCommMethod=" + 3
							+ ",phone model=" + Build.MODEL);
					method3Used = 1;
					tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
				} else {
					BluetoothLogger.warn("BluetoothCommManager_raw",
							"RfCommMethod is default,phone model="
									+ Build.MODEL);
					method3Used = 1;
					rfCommMethod = 3;
					tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
				}

			} catch (IOException e) {
				BluetoothLogger.errorWithException("BluetoothCommManager_raw",
						"create() failed", e);
			} catch (IllegalArgumentException e) {
				BluetoothLogger.errorWithException("BluetoothCommManager_raw",
						"IllegalArgumentException-", e);
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				BluetoothLogger.errorWithException("BluetoothCommManager_raw",
						"NoSuchMethodException-", e);
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				BluetoothLogger.errorWithException("BluetoothCommManager_raw",
						"IllegalAccessException-", e);
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				BluetoothLogger.errorWithException("BluetoothCommManager_raw",
						"InvocationTargetException-", e);
				e.printStackTrace();
			}
			// If creation threw, tmp is still null, so socket is null here; the methodNUsed flag
			// for the chosen branch is already 1 even though no socket was created.
			socket = tmp;
		}

	}

}
