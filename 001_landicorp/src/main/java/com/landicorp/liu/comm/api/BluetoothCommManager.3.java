package com.landicorp.liu.comm.api;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.TimerTask;

public class BluetoothCommManager extends CommunicationManagerBase {
	private enum OpenState {
		NOTSTART, START, FINISHED
	}

	private static BluetoothCommManager instance;
	private ConditionVariable pairCondition = null;
	private static ConditionVariable aclDisconnectSignal = new ConditionVariable();
	private static Handler ctrlHandler = null;

	private String pinCode = "0000";
	private boolean needSetpin = false;
	private boolean connected = false;
	private static boolean abortFlag = false;
	private BluetoothDevice remoteDevice = null;
	private static BluetoothDevice currentDevice = null;

	private int bondAttempts = 0;
	private boolean userBreak = false;
	private boolean pairing = false;
	private boolean adapterEnabled = false;
	private ConditionVariable enableCondition = null;

	private class ScanTimeoutTask extends TimerTask {
		public void run() {
			BluetoothLogger.error("BluetoothCommManager_raw", "ScanTimeoutTask--run()");
			BluetoothCommManager.this.stopSearch();
		}
	}

	private class CallbackThread extends Thread {
		public void run() {
			Looper.prepare();
			BluetoothCommManager.this.callbackHandler = new Handler() {
				public void handleMessage(Message msg) {
					Log.d("BluetoothCommManager_raw", "CallbackThread handleMessage msg.what=:" + msg.what);
					switch (msg.what) {
					case 1: {
						byte[] data_temp = (byte[]) msg.obj;
						Log.d("BluetoothCommManager_raw", "Callback data len=" + data_temp.length);

						if (callback != null) {
							callback.onReceive(data_temp);
						}
					}
						break;
					}
				}
			};
			Looper.loop();
		}
	}

	private final BroadcastReceiver mAdapterStateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					BluetoothLogger.error("BluetoothCommManager_raw", "STATE_OFF");
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					BluetoothLogger.error("BluetoothCommManager_raw", "STATE_TURNING_OFF");
					break;
				case BluetoothAdapter.STATE_ON:
					BluetoothLogger.error("BluetoothCommManager_raw", "STATE_ON");
					adapterEnabled = true;
					enableCondition.open();
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					BluetoothLogger.error("BluetoothCommManager_raw", "STATE_TURNING_ON");
					break;
				}
			}
		}
	};

	private static BroadcastReceiver mDisconnectReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			BluetoothLogger.error("BluetoothCommManager_raw", "receive disconnect state change broadcast:" + intent.getAction());

			BluetoothDevice btDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");

			if (btDevice == null) {
				BluetoothLogger.warn("BluetoothCommManager_raw", "device is null");
				return;
			}
			BluetoothLogger.error("BluetoothCommManager_raw", "BluetoothDevice=" + btDevice);
			BluetoothLogger.error("BluetoothCommManager_raw", "btDeviceCmp=" + currentDevice);
			if (!currentDevice.equals(btDevice)) {
				BluetoothLogger.error("BluetoothCommManager_raw", "BluetoothDevice is not equal last,exit");
				return;
			}
			BluetoothLogger.warn("BluetoothCommManager_raw", "BluetoothDevice equal last,coutinue...");

			if (intent.getAction().equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR);

				BluetoothLogger.warn("BluetoothCommManager_raw", "ACTION_CONNECTION_STATE_CHANGED state =" + state);

				switch (state) {
				case BluetoothAdapter.STATE_CONNECTING:
					BluetoothLogger.error("BluetoothCommManager_raw", "STATE_CONNECTING");
					break;

				case BluetoothAdapter.STATE_CONNECTED:
					BluetoothLogger.error("BluetoothCommManager_raw", "STATE_CONNECTED");
					break;

				case BluetoothAdapter.STATE_DISCONNECTING:
					BluetoothLogger.error("BluetoothCommManager_raw", "STATE_DISCONNECTING");
					break;

				case BluetoothAdapter.STATE_DISCONNECTED:
					BluetoothLogger.error("BluetoothCommManager_raw", "disconnect state change--STATE_DISCONNECTED");
					if (ctrlHandler != null) {
						Message msg = ctrlHandler.obtainMessage();
						msg.arg1 = 20;
						msg.obj = null;
						msg.sendToTarget();
					}
					break;
				}
			}

			if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				BluetoothLogger.warn("BluetoothCommManager_raw", "receive disconnect state change broadcast:android.bluetooth.device.action.ACL_DISCONNECTED");

				if (ctrlHandler != null) {
					Message msg = ctrlHandler.obtainMessage();
					msg.arg1 = 20;
					msg.obj = null;
					msg.sendToTarget();
				}

				if ((abortFlag) && (aclDisconnectSignal != null)) {
					BluetoothLogger.warn("BluetoothCommManager_raw", "ACTION_ACL_DISCONNECTED--closeDevice,open mCloseDeviceCondition block");
					aclDisconnectSignal.open();
				}
			}
		}
	};

	private BroadcastReceiver mPairingReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			BluetoothLogger.error("BluetoothCommManager_raw", "receive PairingRequest Broadcast:" + intent.getAction());

			BluetoothDevice btDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");

			if (btDevice == null) {
				BluetoothLogger.warn("BluetoothCommManager_raw", "device is null");
				return;
			}
			BluetoothLogger.error("BluetoothCommManager_raw", "BluetoothDevice=" + btDevice);
			BluetoothLogger.error("BluetoothCommManager_raw", "btDeviceCmp=" + currentDevice);
			if (!currentDevice.equals(btDevice)) {
				BluetoothLogger.error("BluetoothCommManager_raw", "BluetoothDevice is not equal last,exit");
				return;
			}
			BluetoothLogger.warn("BluetoothCommManager_raw", "BluetoothDevice equal last,coutinue...");

			if (intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
				BluetoothLogger.warn("BluetoothCommManager_raw", "PairingRequest");
				pairing = true;
				int pairType = intent.getIntExtra("android.bluetooth.device.extra.PAIRING_VARIANT", BluetoothDevice.ERROR);
				BluetoothLogger.warn("BluetoothCommManager_raw", "Pair type=" + pairType);
				try {

					if (needSetpin) {
						String newPin = pinCode;
						BluetoothLogger.warn("BluetoothCommManager_raw", "needSetpin=true--user ready setpin");

						if (pairType == 0) {
							if (!BluetoothReflector.setPinCode(btDevice.getClass(), btDevice, newPin))
								BluetoothLogger.error("BluetoothCommManager_raw", "setPin fail");

						} else if (pairType == 1) {
							if (!BluetoothReflector.setPasskey(btDevice.getClass(), btDevice, newPin)) {
								BluetoothLogger.error("BluetoothCommManager_raw", "setPasskey fail");
							}
						} else if (pairType == 2) {
							if (!BluetoothReflector.confirmPairing(btDevice.getClass(), btDevice, true)) {
								BluetoothLogger.error("BluetoothCommManager_raw", "setPairingConfirmation fail");
							}
						} else if (pairType == 3) {
							if (!BluetoothReflector.confirmPairing(btDevice.getClass(), btDevice, true)) {
								BluetoothLogger.error("BluetoothCommManager_raw", "setPairingConfirmation fail");
							}
						} else if (pairType == 4) {
							// nothing to do for this pairing variant
						} else if (pairType == 5) {
							if (!BluetoothReflector.setOutOfBandData(btDevice.getClass(), btDevice, newPin)) {
								BluetoothLogger.error("BluetoothCommManager_raw", "setRemoteOutOfBandData fail");
							}
						} else {
							BluetoothLogger.error("BluetoothCommManager_raw", "Incorrect pairing type received");
						}
					} else if (connected) {
						// default PIN: the last four characters of the device name
						String newPin = btDevice.getName().substring(btDevice.getName().length() - 4);
						BluetoothLogger.warn("BluetoothCommManager_raw", "defaultNeedSetpin=true--ready setpin");

						if (pairType == 0) {
							if (!BluetoothReflector.setPinCode(btDevice.getClass(), btDevice, newPin))
								BluetoothLogger.error("BluetoothCommManager_raw", "setPin fail");

						} else if (pairType == 1) {
							if (!BluetoothReflector.setPasskey(btDevice.getClass(), btDevice, newPin)) {
								BluetoothLogger.error("BluetoothCommManager_raw", "setPasskey fail");
							}
						} else if (pairType == 2) {
							if (!BluetoothReflector.confirmPairing(btDevice.getClass(), btDevice, true)) {
								BluetoothLogger.error("BluetoothCommManager_raw", "setPairingConfirmation fail");
							}
						} else if (pairType == 3) {
							if (!BluetoothReflector.confirmPairing(btDevice.getClass(), btDevice, true)) {
								BluetoothLogger.error("BluetoothCommManager_raw", "setPairingConfirmation fail");
							}
						} else if (pairType == 4) {
							// nothing to do for this pairing variant
						} else if (pairType == 5) {
							if (!BluetoothReflector.setOutOfBandData(btDevice.getClass(), btDevice, newPin)) {
								BluetoothLogger.error("BluetoothCommManager_raw", "setRemoteOutOfBandData fail");
							}
						} else {
							BluetoothLogger.error("BluetoothCommManager_raw", "Incorrect pairing type received");
						}
					} else {
						BluetoothLogger.warn("BluetoothCommManager_raw", "defaultNeedSetpin=false--not setpin");
					}

				} catch (Exception e) {
					BluetoothLogger.warn("BluetoothCommManager_raw", "PAIRING failed");
					e.printStackTrace();
				}

			} else if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				BluetoothLogger.warn("BluetoothCommManager_raw", "ACTION_BOND_STATE_CHANGED--device.getBondState()=" + btDevice.getBondState());

				switch (btDevice.getBondState()) {
				case BluetoothDevice.BOND_NONE:
					BluetoothLogger.warn("BluetoothCommManager_raw", "BOND_NONE--no bonded");

					if (userBreak) {
						BluetoothLogger.warn("BluetoothCommManager_raw", "BOND_NONE--no bonded--isBreakOpenProcess=" + userBreak);
						if (pairCondition != null) {
							pairCondition.open();
							BluetoothLogger.warn("BluetoothCommManager_raw", "BOND_NONE--mSetupBondCondition.open");
						}

						return;
					}

					BluetoothLogger.warn("BluetoothCommManager_raw", "BOND_NONE--no bonded--isBreakOpenProcess=" + userBreak);

					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					BluetoothLogger.warn("BluetoothCommManager_raw", "BOND_NONE--no bonded--pairing=" + pairing);
					if (!pairing) {
						BluetoothLogger.warn("BluetoothCommManager_raw", "BOND_NONE--no bonded--creatBondCount=" + bondAttempts);

						if (bondAttempts < 6) {
							try {
								BluetoothLogger.warn("BluetoothCommManager_raw", "BOND_NONE--no bonded--createBond again...");
								bondAttempts += 1;

								if (!BluetoothReflector.createBond(remoteDevice.getClass(), remoteDevice))
									BluetoothLogger.error("BluetoothCommManager_raw", "ClsUtils.createBond fail in bluetoothPairingRequest BroadcastReceiver()");

							} catch (Exception e) {
								e.printStackTrace();
								BluetoothLogger.error("BluetoothCommManager_raw", "BOND_NONE--no bonded--ClsUtils.createBond Exception e");
							}
						} else if (pairCondition != null) {
							pairCondition.open();
							BluetoothLogger.warn("BluetoothCommManager_raw", "BOND_NONE--mSetupBondCondition.open");
						}
					} else {
						BluetoothLogger.warn("BluetoothCommManager_raw", "BOND_NONE--no bonded--pairing, no createBond again");
						if (pairCondition != null) {
							pairCondition.open();
							BluetoothLogger.warn("BluetoothCommManager_raw", "BOND_NONE--mSetupBondCondition.open");
						}
					}
					break;

				case BluetoothDevice.BOND_BONDING:
					BluetoothLogger.warn("BluetoothCommManager_raw", "BOND_BONDING--is bonding......");
					break;

				case BluetoothDevice.BOND_BONDED:
					BluetoothLogger.warn("BluetoothCommManager_raw", "BOND_BONDED--finish bonding");

					if (pairCondition != null) {
						pairCondition.open();
						BluetoothLogger.warn("BluetoothCommManager_raw", "BOND_BONDED--mSetupBondCondition.open");
					}
					break;
				}
			}
		}
	};

	public static final int DEFAULT_FLAG = 1;
}
