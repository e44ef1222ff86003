/*
 * Wraps one shared BasicReader into a process-wide singleton that connects to a card terminal over
 * audio jack or Bluetooth, loads keys, computes MACs and PIN blocks, and reads cards. Key loading,
 * table clearing, MAC and PIN encryption are blocking: each starts an asynchronous reader call,
 * parks the calling thread on a CountDownLatch, and returns whatever the callback stored in flag,
 * macOut or pinBlockString. Card reading is asynchronous: readCard waits for a card, then hands
 * off by card type to the magnetic, contact EMV or contactless qPBOC flow, each of which may
 * collect a PIN before reporting through readCardDelegate. emvSecondIssuance finishes an EMV
 * transaction that ended in an online request, and reports through the same delegate. The device
 * info cached on connect (glbDevInfo) decides whether the PIN is entered on the terminal or
 * requested from the app.
 */
package com.landicorp.android.mpos.newReader;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.landicorp.android.mpos.reader.factory.ParamFactory;
import com.landicorp.mpos.reader.AbstractReader;
import com.landicorp.mpos.reader.BasicReader;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.CardHolderValidationStep;
import com.landicorp.mpos.reader.model.EncryptPinData;
import com.landicorp.mpos.reader.model.LoadKeyParameter;
import com.landicorp.mpos.reader.model.MPocCalculateMacDataIn;
import com.landicorp.mpos.reader.model.MPosCardHolderValidResult;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVCompleteResult;
import com.landicorp.mpos.reader.model.MPosEMVContinueTradeResult;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.mpos.reader.model.MPosEMVStartParameter;
import com.landicorp.mpos.reader.model.MPosInputPinDataIn;
import com.landicorp.mpos.reader.model.MPosPBOCOnlineData;
import com.landicorp.mpos.reader.model.MPosQPBOCStartTradeParameter;
import com.landicorp.mpos.reader.model.MPosSelectApplicationResult;
import com.landicorp.mpos.reader.model.MPosTrackParameter;
import com.landicorp.mpos.reader.model.PANParameter;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.StringUtil;
import com.landicorp.mpos.util.TlvUtils;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;

/**
 * Holds all per-connection state in instance fields, so every public method works on the single
 * instance returned by getInstance.
 */
public class LandiReader {
	/**
	 * 用于统一管理中间件内所有操作，
	 */
	private static LandiReader mBasicSimpleReader = null;

	/**
	 * 中间件对外功能集合入口
	 */
	private BasicReader basicReader = null;

	/**
	 * 当前sdk的版本号
	 */
	private static final String sdkVersion = "V2.0.1_20160328";

	/**
	 * 固定的主密钥索引
	 */
	private static final byte LOAD_KEY_INDEX = 0x00;

	/**
	 * 连接设备回调监听
	 */
	private PublicInterface.ConnectDeviceListener connectDeviceListener = null;

	/**
	 * 终端信息
	 */
	private MPosDeviceInfo glbDevInfo = null;

	/**
	 * 用于其他函数里获取到回调里的结果，进行处理
	 */
	private boolean flag = false;

	/**
	 * 密码密文
	 */
	private String pinBlockString = null;

	/**
	 * 计算MAC返回结果
	 */
	private byte[] macOut;

	/**
	 * 读卡回调
	 */
	private PublicInterface.ReadCardListener readCardDelegate = null;

	/**
	 * 读取卡号的回调
	 */
	private PublicInterface.ReadCardListener readPanDelegate = null;

	/**
	 * Runs only from getInstance, which keeps the instance, so the disconnect receiver is
	 * registered at most once per successful construction.
	 */
	private LandiReader(Context context) {
		basicReader = BasicReader.getInstance();
		((AbstractReader) basicReader).initReader(context);
        //注册设备断开连接的broadcast
        context.registerReceiver(new DisconnectReceiver(), new IntentFilter("com.landicorp.bleBroadcast"));
    }

    //设备断开连接的broadcast
    public class DisconnectReceiver extends BroadcastReceiver{

        /**
         * Forwards every matching broadcast to the listener stored by the most recent
         * connectDeviceWithAudio or connectDeviceWithBluetooth call, on the thread the broadcast
         * is delivered on.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("deviceDisconnect", "设备断开了连接xxx");
            connectDeviceListener.deviceDisconnect();
        }
    }

	/**
	 * 获取单例模式类LandiReader的实例
	 * 
	 * @param context
	 *            相应的安卓Context信息
	 * @return 类LandiReader的实例或实例为空
	 */
	public static synchronized LandiReader getInstance(Context context) {
		// Later calls return the cached instance and ignore the context they pass.
		if (mBasicSimpleReader != null) {
			return mBasicSimpleReader;
		}
		// If initialising the reader or registering the receiver throws, the field stays null and
		// null is returned, so the next call tries again from scratch.
		try {
			mBasicSimpleReader = new LandiReader(context);
		} catch (Exception exception) {
			mBasicSimpleReader = null;
		}
		return mBasicSimpleReader;
	}

	/**
	 * 获取版本号
	 * 
	 * @return 版本号字符串
	 */
	public String getLibVersion() {
		// Appends the underlying BasicReader version directly after the wrapper's fixed version
		// text, with no separator.
		return "V2.0.1_20160328" + BasicReader.getVersion();
	}

	/**
	 * 搜索蓝牙、音频设备
	 * 
	 * @param timeout
	 *            超时时间
	 * @param deviceSearchListener
	 *            搜索设备的回调接口
	 */
	public void startSearchDev(int timeout, CommunicationManagerBase.DeviceSearchListener deviceSearchListener) {
		((AbstractReader) basicReader).searchDevices(deviceSearchListener, true, true, timeout);
	}

	/**
	 * 搜索蓝牙设备
	 * 
	 * @param timeout
	 *            超时时间
	 * @param blueToothSearchListener
	 *            搜索设备的回调接口
	 */
	public void searchBluetoothDev(int timeout, CommunicationManagerBase.DeviceSearchListener blueToothSearchListener) {
		((AbstractReader) basicReader).searchDevices(blueToothSearchListener, false, true, timeout);
	}

	/**
	 * 结束搜索蓝牙、音频设备
	 */
	public void stopSearchDev() {
		// Stops a search started by startSearchDev or searchBluetoothDev.
		basicReader.stopSearchDevices();
	}

	/**
	 * 判断设备是否已经连接状态
	 */
	public boolean isConnect() {
		// Asks the reader directly and does not consult glbDevInfo, which keeps its last value
		// after a disconnect.
		return basicReader.isConnected();
	}

	/**
	 * 连接音频设备
	 * 
	 * @param connectDeviceListener
	 *            连接音频设备回调接口
	 */
	public void connectDeviceWithAudio(final PublicInterface.ConnectDeviceListener connectDeviceListener) {
		// Storing the listener here also makes it the target of DisconnectReceiver.
		this.connectDeviceListener = connectDeviceListener;
		DeviceInfo device = new DeviceInfo();
		// The audio path opens with the reader's default mode, while the Bluetooth path below asks
		// for duplex mode explicitly.
		device.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK);
		((AbstractReader) basicReader).openDevice(device, new BasicReaderListeners.OpenDeviceListener() {
			@Override
			public void openSucc() {
				// Success is reported only after device info is read, so glbDevInfo is set before
				// the app can start a read that checks productModel.
				basicReader.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {
					@Override
					public void onGetDeviceInfoSucc(MPosDeviceInfo result) {
						glbDevInfo = result;
						// Results of the info lookup are posted to the main looper, so
						// connectSuccess and this connectFailed run on the UI thread.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								connectDeviceListener.connectSuccess();
							}
						});
					}

					@Override
					public void onError(int ret, String msg) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								connectDeviceListener.connectFailed(null);
							}
						});
					}
				}, (byte) 0x00);
			}

			@Override
			public void openFail() {
                // Unlike the info-lookup failure above, this connectFailed is not posted and runs
                // on whatever thread the reader calls openFail on.
                connectDeviceListener.connectFailed(null);
			}
		});
	}

	/**
	 * 连接蓝牙设备
	 * 
	 * @param address
	 *            蓝牙设备地址
	 * @param connectDeviceListener
	 *            连接蓝牙设备回调接口
	 */
	public void connectDeviceWithBluetooth(String address, final PublicInterface.ConnectDeviceListener connectDeviceListener) {
		this.connectDeviceListener = connectDeviceListener;
		DeviceInfo device = new DeviceInfo();
		device.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
		// The Bluetooth address passed by the caller is the device identifier the reader opens.
		device.setIdentifier(address);
		((AbstractReader) basicReader).openDeviceWithMode(CommunicationManagerBase.CommunicationMode.MODE_DUPLEX, device, new BasicReaderListeners.OpenDeviceListener() {
			@Override
			public void openSucc() {
				basicReader.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {
					@Override
					public void onGetDeviceInfoSucc(MPosDeviceInfo result) {
						// Overwrites the reported MAC with the address used to connect, so
						// getDeviceInfo returns the caller's address; the audio path keeps
						// whatever the reader reported.
						result.macAddress = address;
						glbDevInfo = result;
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								connectDeviceListener.connectSuccess();
							}
						});
					}

					@Override
					public void onError(int ret, String msg) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								connectDeviceListener.connectFailed(null);
							}
						});
					}
				}, (byte) 0x00);
			}

			@Override
			public void openFail() {
				// Called directly on the reader's callback thread, not posted to the main looper.
				connectDeviceListener.connectFailed(null);
			}
		});
	}

	/**
	 * 获取设备信息
	 * 
	 * @return MposDeviceInfo类response --
	 *         参阅{@link MposDeviceInfo}
	 */
	public MposDeviceInfo getDeviceInfo() {
		new MposDeviceInfo();
		MposDeviceInfo response = new MposDeviceInfo();
		// Copies the snapshot taken at the last successful connect; no device call is made, so
		// battery percent reflects the moment of connecting.
		MPosDeviceInfo mPosDeviceInfo = glbDevInfo;
		response.setCSN(mPosDeviceInfo.clientSN);
		response.setLandiSn(mPosDeviceInfo.deviceSN);
		// Integer.parseInt throws NumberFormatException if the reported percent is not a plain
		// decimal integer.
		response.setBatteryPercent(Integer.parseInt(mPosDeviceInfo.electPercent));
		response.setBootVer(mPosDeviceInfo.bootSoftVer);
		response.setCtrlVer(mPosDeviceInfo.ctrlSoftVer);
		response.setUserVer(mPosDeviceInfo.userSoftVer);
		response.setBtMac(mPosDeviceInfo.macAddress);
		response.setDevTyoe(mPosDeviceInfo.productModel);
		return response;
	}

	/**
	 * 加载相应的密钥
	 * 
	 * @param keyType
	 *            密钥类型
	 * @param keyData
	 *            密钥数据
	 * @param kcv
	 *            密钥校验值
	 * @return 成功或失败
	 */
	public boolean loadKey(PublicInterface.KeyType keyType, byte[] keyData, byte[] kcv) {
		boolean res = false;

		// Resets the success field the callbacks below set; clearAids and clearPuks share the same
		// field, so these blocking calls must not run at the same time.
		flag = false;

		// Only 8, 16 or 24 byte keys are accepted; any other length returns false before the
		// device is contacted.
		if (keyData.length != 8 && keyData.length != 16 && keyData.length != 24) {
			return false;
		}

		// Only the first four bytes of kcv are used; extra bytes are ignored.
		if (kcv.length < 4) {
			return false;
		}

		byte[] tempKey;
		// Buffer is key, optional padding, then four check-value bytes: an 8-byte key gives 8+8+4
		// = 20 bytes, a 16-byte key 16+4 = 20, a 24-byte key 24+4 = 28.
		if (keyData.length == 8) {
			tempKey = new byte[8 + 8 + 4];
		} else {
			tempKey = new byte[keyData.length + 4];
		}

		System.arraycopy(keyData, 0, tempKey, 0, keyData.length);

		if (keyData.length == 8) {
			// An 8-byte key is padded to 16 bytes with the eight bytes decoded from this hex
			// literal, and the check value then goes at offset 16 instead of 8.
			byte[] tmpData = StringUtil.hexStringToBytes("0000000000000000");
			System.arraycopy(tmpData, 0, tempKey, 8, 8);
			System.arraycopy(kcv, 0, tempKey, keyData.length + 8, 4);
		} else {
			System.arraycopy(kcv, 0, tempKey, keyData.length, 4);
		}

		// Every key uses LOAD_KEY_INDEX as both key ID and master key index, the same index
		// calMac, encClearPin and the encrypted track read use.
		LoadKeyParameter loadKeyParameter = new LoadKeyParameter();
		loadKeyParameter.setKey(tempKey);
		loadKeyParameter.setKeyID(LOAD_KEY_INDEX);
		loadKeyParameter.setMasterKeyIndex(LOAD_KEY_INDEX);

		// Each branch's success and error callbacks count down exactly once, releasing the await
		// below.
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		if (keyType == PublicInterface.KeyType.PIN_KEY) {
			basicReader.loadPinKey(loadKeyParameter, new BasicReaderListeners.LoadPinKeyListener() {
				@Override
				public void onError(int ret, String msg) {
					countDownLatch.countDown();
				}

				@Override
				public void onLoadPinKeySucc() {
					flag = true;
					countDownLatch.countDown();
				}
			});
		} else if (keyType == PublicInterface.KeyType.MAC_KEY) {
			basicReader.loadMacKey(loadKeyParameter, new BasicReaderListeners.LoadMacKeyListener() {
				@Override
				public void onError(int ret, String msg) {
					countDownLatch.countDown();
				}

				@Override
				public void onLoadMacKeySucc() {
					flag = true;
					countDownLatch.countDown();
				}
			});
		} else if (keyType == PublicInterface.KeyType.TDK_KEY) {
			basicReader.loadTrackKey(loadKeyParameter, new BasicReaderListeners.LoadTrackKeyListener() {
				@Override
				public void onError(int ret, String msg) {
					countDownLatch.countDown();
				}

				@Override
				public void onLoadTrackKeySucc() {
					flag = true;
					countDownLatch.countDown();
				}
			});
		} else if (keyType == PublicInterface.KeyType.MASTER_KEY) {
			// The master key is sent as the raw padded buffer with the fixed index, not through
			// LoadKeyParameter.
			basicReader.loadMasterKey(LOAD_KEY_INDEX, tempKey,
					new BasicReaderListeners.LoadMasterKeyListener() {
						@Override
						public void onError(int ret, String msg) {
							countDownLatch.countDown();
						}

						@Override
						public void onLoadMasterKeySucc() {
							flag = true;
							countDownLatch.countDown();
						}
					});
		} else {
			// An unhandled key type releases the latch at once, so the method returns false
			// without a device call.
			countDownLatch.countDown();
		}
		try {
			// Blocks the calling thread with no timeout until one of the callbacks above fires.
			countDownLatch.await();
		} catch (InterruptedException e) {
			// On interruption the method stops waiting and returns whatever flag holds at that
			// moment.
			e.printStackTrace();
		}
		res = flag;
		return res;
	}

	/**
	 * 重置sam卡中的AID表
	 * 
	 * @return 成功或失败
	 */
	public boolean clearAids() {
		boolean res = false;

		flag = false;

		// Same blocking pattern as loadKey: flag is set only by the success callback, and both
		// callbacks release the latch.
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		basicReader.clearAids(new BasicReaderListeners.ClearAidsListener() {
			@Override
			public void onError(int ret, String msg) {
				countDownLatch.countDown();
			}

			@Override
			public void onClearAidsSucc() {
				flag = true;
				countDownLatch.countDown();
			}
		});
		try {
			countDownLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		res = flag;
		return res;
	}

	/**
	 * 清除sam中的PUK密钥
	 * 
	 * @return 成功或失败
	 */
	public boolean clearPuks() {
		boolean res = false;

		flag = false;

		// Same blocking pattern; the result is true only if onClearPubKeysSucc ran before await
		// returned.
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		basicReader.clearPubKeys((byte) 0x00, new BasicReaderListeners.ClearPubKeysListener() {
			@Override
			public void onError(int ret, String msg) {
				countDownLatch.countDown();
			}

			@Override
			public void onClearPubKeysSucc() {
				flag = true;
				countDownLatch.countDown();
			}
		});

		try {
			countDownLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		res = flag;
		return res;
	}

	/**
	 * 计算mac
	 * 
	 * @param data
	 *            计算MAC数据信息
	 * @return MAC信息
	 */
	public byte[] calMac(byte[] data) {
		MPocCalculateMacDataIn mPocCalculateMacDataIn = new MPocCalculateMacDataIn();
		// Uses the MAC key loaded by loadKey at the fixed index.
		mPocCalculateMacDataIn.setMacKeyIndex(LOAD_KEY_INDEX);
		mPocCalculateMacDataIn.setMacDataIn(data);
		// Cleared first so that an error or interruption returns null rather than a MAC from an
		// earlier call.
		macOut = null;
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		basicReader.calcMac(mPocCalculateMacDataIn,
				new BasicReaderListeners.CalcMacListener() {
					@Override
					public void onError(int ret, String msg) {
						countDownLatch.countDown();
					}

					@Override
					public void onCalcMacSucc(byte[] mac) {
						macOut = mac;
						countDownLatch.countDown();
					}
				});
		try {
			// Blocks without a timeout until either callback releases the latch.
			countDownLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return macOut;
	}

	/**
	 * 加密输入的密码
	 * 
	 * @param pin
	 *            密码信息
	 * @param cardNum
	 *            银行卡号
	 * @return 加密后的密码信息
	 */
	public String encClearPin(String pin, String cardNum) {
		EncryptPinData encryptPinData = new EncryptPinData();
		encryptPinData.setPinKeyIndex(LOAD_KEY_INDEX);
		// The clear PIN and card number are handed to the reader, which builds and encrypts the
		// block with the PIN key at the fixed index.
		encryptPinData.setPinData(pin);
		encryptPinData.setCardNO(cardNum);
		// Cleared first so the method returns null on error or interruption instead of a stale
		// block.
		pinBlockString = null;
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		basicReader.encryptPin(encryptPinData,
				new BasicReaderListeners.EncryptPinDataListener() {
					@Override
					public void onError(int ret, String msg) {
						countDownLatch.countDown();
					}

					@Override
					public void onEncryptPinSucc(String pinBlock) {
						pinBlockString = pinBlock;
						countDownLatch.countDown();
					}
				});
		try {
			countDownLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return pinBlockString;
	}

	/**
	 * 读卡数据
	 * 
	 * @param amount
	 *            交易的金额
	 * @param timeOut
	 *            刷卡超时时间
	 * @param specialInfo
	 *            按键收费特有信息
	 * @param isEncrypt
	 *            磁条卡是否读取加密磁道数据
	 * @param needInputPIN
	 *            是否需要输入密码
	 * @param readCardListener
	 *            刷卡回调
	 */
	public void readCard(final long amount, final int timeOut, String specialInfo, final boolean isEncrypt, final boolean needInputPIN, PublicInterface.ReadCardListener readCardListener) {
		// Amount in minor units becomes a 12-digit zero-padded decimal string, e.g. 1234 gives
		// "000000001234".
		final String amountStr = String.format("%012d", amount);
		// The card-type flows and emvSecondIssuance all report through this field, so a later
		// readCard call redirects their callbacks to the new listener.
		readCardDelegate = readCardListener;

		// One wait accepts a swipe, an inserted chip card or a contactless tap.
		basicReader.waitingCard(BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD_RFCARD, amountStr, specialInfo, timeOut, new BasicReaderListeners.WaitingCardListener() {
			@Override
			public void onError(int ret, String msg) {
				// Error codes 36369 and 36370 both map to cancelReadCard, 36368 to operaTimeOut,
				// and any other code to failReadCard.
				if (ret == 36369) {
					readCardDelegate.cancelReadCard();
				} else if (ret == 36370) {
					readCardDelegate.cancelReadCard();
				} else if (ret == 36368) {
					readCardDelegate.operaTimeOut();
				} else {
					readCardDelegate.failReadCard();
				}
			}

			@Override
			public void onWaitingCardSucc(BasicReaderListeners.CardType cardtype) {
				// The original amount, encryption, PIN and timeout arguments are passed on
				// unchanged to the chosen flow.
				if (cardtype == BasicReaderListeners.CardType.MAGNETIC_CARD) {
					proMagCard(amount, isEncrypt, needInputPIN, timeOut);
				} else if (cardtype == BasicReaderListeners.CardType.IC_CARD) {
					proIcCard(amount, isEncrypt, needInputPIN, timeOut);
				} else if (cardtype == BasicReaderListeners.CardType.RF_CARD) {
					proRfCard(amount, isEncrypt, needInputPIN, timeOut);
				} else {
					readCardDelegate.failReadCard();
				}
			}

			@Override
			public void onProgressMsg(String progressMsg) {
				// Progress texts are matched against four fixed strings ignoring case; any other
				// message is dropped without notifying the listener.
				if (progressMsg.equalsIgnoreCase("请刷卡或插入IC卡")) {
					readCardDelegate.notifyReadCard();
				} else if (progressMsg.equalsIgnoreCase("请插入IC卡")) {
					readCardDelegate.insertICcard();
				} else if (progressMsg.equalsIgnoreCase("请重刷")) {
					readCardDelegate.reswipeCard();
				} else if (progressMsg.equalsIgnoreCase("请刷卡或插入IC卡,设备电量低,请及时充电!")) {
					readCardDelegate.notifyReadCardAndLowPower();
				}
			}
		});
	}

	/**
	 * 请求输入密码
	 * 
	 * @param amount
	 *            交易金额
	 * @param timeOut
	 *            超时时间
	 * @param cardNumber
	 *            银行卡号
	 * @param readCardListener
	 *            输入密码回调接口
	 */
	public void inputPin(long amount, int timeOut, String cardNumber, final PublicInterface.ReadCardListener readCardListener) {
		// The 12-digit decimal amount is decoded as hex, giving six BCD bytes (1234 becomes 00 00
		// 00 00 12 34); timeOut is cast to byte, so values above 127 wrap negative, e.g. 200
		// becomes -56.
		final MPosInputPinDataIn mPosInputPinDataIn = ParamFactory.createInputPinDataIn((byte) 1, (byte) 0,
				(byte) timeOut, StringUtil.hexStringToBytes(String.format("%012d", amount)), cardNumber);
		basicReader.inputPin(mPosInputPinDataIn,
				new BasicReaderListeners.InputPinListener() {
					@Override
					public void onError(int ret, String msg) {
						// Same code mapping as readCard, except that 36369 and 36370 report
						// cancelInputPin.
						if (ret == 36368) {
							readCardListener.operaTimeOut();
						} else if (ret == 36369) {
							readCardListener.cancelInputPin();
						} else if (ret == 36370) {
							readCardListener.cancelInputPin();
						} else {
							readCardListener.failReadPin();
						}
					}

					@Override
					public void onInputPinSucc(byte[] pinOut) {
						// The result carries only the encrypted PIN; no account or track data is
						// filled in.
						MposCardInfo cardInfo = new MposCardInfo();
						cardInfo.setEncrypPin(pinOut);
						readCardListener.readCardSuccess(cardInfo);
					}
				});
	}

	/**
	 * Reads the PAN first, then either encrypted or plain track data, then optionally a PIN on the
	 * terminal, and reports one outcome through readCardDelegate.
	 */
	private void proMagCard(final long amount, final boolean isEncrypt, final boolean needInputPIN, final int timeOut) {
		PANParameter panParameter = new PANParameter();
		basicReader.getPAN(panParameter, new BasicReaderListeners.GetPANListener() {
			@Override
			public void onError(int ret, String msg) {
				readCardDelegate.failReadCard();
			}

			@Override
			public void onGetPANSucc(final String cardNumber) {
				if (isEncrypt) {
					MPosTrackParameter mPosTrackParameter = new MPosTrackParameter();
					mPosTrackParameter.setTrackKeyIndex(LOAD_KEY_INDEX);
					// Encrypted tracks use the track key loaded by loadKey at the fixed index.
					basicReader.getTrackDataCipher(mPosTrackParameter, new BasicReaderListeners.GetTrackDataCipherListener() {
						@Override
						public void onError(int ret, String msg) {
							readCardDelegate.failReadCard();
						}

						@Override
						public void onGetTrackDataCipherSucc(String track1EncrypData, String track2EncrypData, String track3EncrypData, String tdIV) {
							final MposCardInfo info = new MposCardInfo();
							info.setAccount(cardNumber);
							info.setTrack1Data(track1EncrypData);
							info.setTrack2Data(track2EncrypData);
							info.setTrack3Data(track3EncrypData);
							// The fourth value returned with the encrypted tracks is stored
							// through setCardExpDate; this path does not parse an expiry from the
							// track data.
							info.setCardExpDate(tdIV);
							info.setCardType(BasicReaderListeners.CardType.MAGNETIC_CARD);
							// PIN entry happens on the terminal only when a PIN is needed and the
							// model name starts with M3 in any case; substring(0, 2) throws if the
							// model name is shorter than two characters.
							if (needInputPIN && glbDevInfo.productModel.substring(0, 2).equalsIgnoreCase("M3")) {
								readCardDelegate.notifyInputPin();
								final MPosInputPinDataIn mPosInputPinDataIn = ParamFactory.createInputPinDataIn((byte) 1, (byte) 0,
										(byte) timeOut, StringUtil.hexStringToBytes(String.format("%012d", amount)), cardNumber);
								basicReader.inputPin(mPosInputPinDataIn, new BasicReaderListeners.InputPinListener() {
									@Override
									public void onError(int ret, String msg) {
										// Code 36355 still reports success, with the card info but
										// no encrypted PIN; the other codes map as in inputPin.
										if (ret == 36355) {
											readCardDelegate.readCardSuccess(info);
										} else if (ret == 36368) {
											readCardDelegate.operaTimeOut();
										} else if (ret == 36369) {
											readCardDelegate.cancelInputPin();
										} else if (ret == 36370) {
											readCardDelegate.cancelInputPin();
										} else {
											readCardDelegate.failReadPin();
										}
									}

									@Override
									public void onInputPinSucc(byte[] pinOut) {
										info.setEncrypPin(pinOut);
										readCardDelegate.readCardSuccess(info);
									}
								});
							} else {
								readCardDelegate.readCardSuccess(info);
							}
						}
					});
				} else {
					MPosTrackParameter mPosTrackParameter = new MPosTrackParameter();
					// Plain tracks are read without a key index.
					basicReader.getTrackDataPlain(mPosTrackParameter, new BasicReaderListeners.GetTrackDataPlainListener() {
						@Override
						public void onError(int ret, String msg) {
						}

						@Override
						public void onGetTrackDataPlainSucc(String track1DataOut, String track2DataOut, String track3DataOut) {
							final MposCardInfo info = new MposCardInfo();
							info.setAccount(cardNumber);
							info.setTrack1Data(track1DataOut);
							info.setTrack2Data(track2DataOut);
							info.setTrack3Data(track3DataOut);
							info.setCardType(BasicReaderListeners.CardType.MAGNETIC_CARD);
							// Expiry is the four characters after the first 'D', 'd' or '=' in
							// track 2, e.g. "1234=5678999" gives "5678"; with no separator it
							// stays unset, and substring throws if fewer than four characters
							// follow.
							for (int i = 0; i < track2DataOut.length(); i++) {
								if (track2DataOut.charAt(i) == 'D' || track2DataOut.charAt(i) == 'd' || track2DataOut.charAt(i) == '=') {
									String tempStr = track2DataOut.substring(i + 1, i + 1 + 4);
									info.setCardExpDate(tempStr);
									break;
								}
							}
							// Same terminal PIN rule and error mapping as the encrypted branch.
							if (needInputPIN && glbDevInfo.productModel.substring(0, 2).equalsIgnoreCase("M3")) {
								readCardDelegate.notifyInputPin();
								final MPosInputPinDataIn mPosInputPinDataIn = ParamFactory.createInputPinDataIn((byte) 1, (byte) 0,
										(byte) timeOut, StringUtil.hexStringToBytes(String.format("%012d", amount)), cardNumber);
								basicReader.inputPin(mPosInputPinDataIn, new BasicReaderListeners.InputPinListener() {
									@Override
									public void onError(int ret, String msg) {
										if (ret == 36355) {
											readCardDelegate.readCardSuccess(info);
										} else if (ret == 36368) {
											readCardDelegate.operaTimeOut();
										} else if (ret == 36369) {
											readCardDelegate.cancelInputPin();
										} else if (ret == 36370) {
											readCardDelegate.cancelInputPin();
										} else {
											readCardDelegate.failReadPin();
										}
									}

									@Override
									public void onInputPinSucc(byte[] pinOut) {
										info.setEncrypPin(pinOut);
										readCardDelegate.readCardSuccess(info);
									}
								});
							} else {
								readCardDelegate.readCardSuccess(info);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Runs the contact EMV sequence start, process, then continue with verification marked
	 * complete; only an online request becomes card info, and every failure or other outcome
	 * reports failReadCard.
	 */
	@SuppressLint("SimpleDateFormat")
	private void proIcCard(final long amount, final boolean isEncrypt, final boolean needInputPIN, final int timeOut) {
		// 设置EMV启动参数
		MPosEMVStartParameter mPosEMVStartParameter = new MPosEMVStartParameter();
		// Authorized amount uses the 12-digit format; the other amount is fixed at twelve zeros.
		mPosEMVStartParameter.setAuthorizedAmount(String.format("%012d", amount));
		mPosEMVStartParameter.setOtherAmount("000000000000");
		mPosEMVStartParameter.setTransactionType((byte) 0x00);
		// Forcing online is what lets the continue step below end in an online request.
		mPosEMVStartParameter.setForceOnline(true);
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		// yyyyMMddHHmmss is sliced: characters 2 to 8 give yyMMdd for the date and 8 to 14 give
		// HHmmss for the time.
		mPosEMVStartParameter.setDate(dateTimeFormat.format(new Date()).substring(2, 8));
		mPosEMVStartParameter.setTime(dateTimeFormat.format(new Date()).substring(8, 14));

		basicReader.startEmvTrade(mPosEMVStartParameter, new BasicReaderListeners.StartEmvTradeListener() {
			@Override
			public void onError(int ret, String msg) {
				readCardDelegate.failReadCard();
			}

			@Override
			public void onStartEmvTradeSucc(MPosSelectApplicationResult selectResult) {
				// On models not starting with M3 the app is asked for the PIN via requestInputPin
				// with the selected PAN; the EMV process starts right after without waiting for
				// that PIN.
				if (needInputPIN && !glbDevInfo.productModel.substring(0, 2).equalsIgnoreCase("M3")) {
					MposCardInfo info = new MposCardInfo();
					info.setAccount(selectResult.getPan());
					readCardDelegate.requestInputPin(info);
				}
				basicReader.emvProcess(null, new BasicReaderListeners.EMVProcessListener() {
					@Override
					public void onError(int ret, String msg) {
						readCardDelegate.failReadCard();
					}

					@Override
					public void onEMVProcessSucc(final MPosEMVProcessResult processResult) {
						// Tells the reader cardholder verification is complete, since any PIN is
						// collected outside the EMV kernel.
						MPosCardHolderValidResult mPosCardHolderValidResult = new MPosCardHolderValidResult();
						mPosCardHolderValidResult.setStep(CardHolderValidationStep.COMPLETE);
						basicReader.emvContinueTrade(mPosCardHolderValidResult, new BasicReaderListeners.EMVContinueTradeListener() {
							@Override
							public void onError(int ret, String msg) {
								readCardDelegate.failReadCard();
							}

							@Override
							public void onEMVContinueTradeSucc(MPosEMVContinueTradeResult continueResult) {
								// Any option other than ONLINE_REQUEST ends the read with
								// failReadCard.
								if (continueResult.getOption() == MPosEMVContinueTradeResult.EMVContinueTradeOption.ONLINE_REQUEST) {
									final MposCardInfo info = new MposCardInfo();
									info.setAccount(processResult.getPan());
									info.setTrack2Data(processResult.getTrack2());
									info.setIcCardSeqNumber(processResult.getPanSerial());
									// The data to send online comes from the continue result; PAN,
									// track 2, sequence number and expiry come from the process
									// result.
									info.setIcTag55Data(continueResult.getDol());
									info.setCardType(BasicReaderListeners.CardType.IC_CARD);
									info.setCardExpDate(processResult.getExpireData());
									// Same terminal PIN rule and error mapping as the magnetic
									// flow, using the PAN from the process result.
									if (needInputPIN && glbDevInfo.productModel.substring(0, 2).equalsIgnoreCase("M3")) {
										readCardDelegate.notifyInputPin();
										final MPosInputPinDataIn mPosInputPinDataIn = ParamFactory.createInputPinDataIn((byte) 1, (byte) 0,
												(byte) timeOut, StringUtil.hexStringToBytes(String.format("%012d", amount)), processResult.getPan());
										basicReader.inputPin(mPosInputPinDataIn, new BasicReaderListeners.InputPinListener() {
											@Override
											public void onError(int ret, String msg) {
												if (ret == 36355) {
													readCardDelegate.readCardSuccess(info);
												} else if (ret == 36368) {
													readCardDelegate.operaTimeOut();
												} else if (ret == 36369) {
													readCardDelegate.cancelInputPin();
												} else if (ret == 36370) {
													readCardDelegate.cancelInputPin();
												} else {
													readCardDelegate.failReadPin();
												}
											}

											@Override
											public void onInputPinSucc(byte[] pinOut) {
												info.setEncrypPin(pinOut);
												readCardDelegate.readCardSuccess(info);
											}
										});
									} else {
										readCardDelegate.readCardSuccess(info);
									}
								} else {
									readCardDelegate.failReadCard();
								}
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Runs contactless qPBOC in one reader call that returns all card data at once, then
	 * optionally collects a PIN on the terminal.
	 */
	@SuppressLint("SimpleDateFormat")
	private void proRfCard(final long amount, final boolean isEncrypt, final boolean needInputPIN, final int timeOut) {
		MPosQPBOCStartTradeParameter mPosQPBOCStartTradeParameter = new MPosQPBOCStartTradeParameter();
		// Amount and date/time are formatted as in the contact EMV flow.
		mPosQPBOCStartTradeParameter.setTradeAmount(String.format("%012d", amount));
		mPosQPBOCStartTradeParameter.setOtherAmount("000000000000");
		mPosQPBOCStartTradeParameter.setTradeType((byte) 0x00);

		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		mPosQPBOCStartTradeParameter.setDate(dateTimeFormat.format(new Date()).substring(2, 8));
		mPosQPBOCStartTradeParameter.setTime(dateTimeFormat.format(new Date()).substring(8, 14));

		mPosQPBOCStartTradeParameter.setOnlineFlag((byte) 0x01);
		basicReader.startQpboc(mPosQPBOCStartTradeParameter, new BasicReaderListeners.QpbocStartListener() {
			@Override
			public void onError(int ret, String msg) {
				readCardDelegate.failReadCard();
			}

			@Override
			public void onQpbocStartSucc(BasicReaderListeners.QpbocStartTrade trade, String icData, final String pan, String plainTrack2Data, String panSerial, String cardExpDate) {
				final MposCardInfo info = new MposCardInfo();
				info.setAccount(pan);
				info.setTrack2Data(plainTrack2Data);
				info.setIcCardSeqNumber(panSerial);
				// Contactless chip data arrives as a hex string and is decoded to bytes, while the
				// contact path stores the continue result's data directly.
				info.setIcTag55Data(StringUtil.hexStringToBytes(icData));
				info.setCardType(BasicReaderListeners.CardType.RF_CARD);
				info.setCardExpDate(cardExpDate);
				// Same terminal PIN rule and error mapping as the other card flows, using the PAN
				// from the start result.
				if (needInputPIN && glbDevInfo.productModel.substring(0, 2).equalsIgnoreCase("M3")) {
					readCardDelegate.notifyInputPin();
					final MPosInputPinDataIn mPosInputPinDataIn = ParamFactory.createInputPinDataIn((byte) 1, (byte) 0,
							(byte) timeOut, StringUtil.hexStringToBytes(String.format("%012d", amount)), pan);
					basicReader.inputPin(mPosInputPinDataIn, new BasicReaderListeners.InputPinListener() {
						@Override
						public void onError(int ret, String msg) {
							if (ret == 36355) {
								readCardDelegate.readCardSuccess(info);
							} else if (ret == 36368) {
								readCardDelegate.operaTimeOut();
							} else if (ret == 36369) {
								readCardDelegate.cancelInputPin();
							} else if (ret == 36370) {
								readCardDelegate.cancelInputPin();
							} else {
								readCardDelegate.failReadPin();
							}
						}

						@Override
						public void onInputPinSucc(byte[] pinOut) {
							info.setEncrypPin(pinOut);
							readCardDelegate.readCardSuccess(info);
						}
					});
				} else {
					readCardDelegate.readCardSuccess(info);
				}
			}
		});
	}

	/**
	 * 获取用户卡号
	 * 
	 * @param timeOut
	 *            超时时间
	 * @param specialInfo
	 *            按键收费特有信息
	 * @param readPanListener
	 *            读卡号回调
	 */
	public void getCardNo(final int timeOut, String specialInfo, PublicInterface.ReadCardListener readPanListener) {

		// Uses its own delegate field, so a card-number read does not replace readCardDelegate
		// used by readCard and emvSecondIssuance.
		readPanDelegate = readPanListener;

		// Waits with a zero amount since no transaction is started.
		basicReader.waitingCard(BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD_RFCARD, "000000000000", specialInfo, timeOut, new BasicReaderListeners.WaitingCardListener() {

			@Override
			public void onError(int ret, String msg) {
				if (ret == 36369) {
					readPanDelegate.cancelReadCard();
				} else if (ret == 36370) {
					readPanDelegate.cancelReadCard();
				} else if (ret == 36368) {
					readPanDelegate.operaTimeOut();
				} else {
					readPanDelegate.failReadCard();
				}
			}

			@Override
			public void onWaitingCardSucc(BasicReaderListeners.CardType cardtype) {
				// For every card type only the PAN is fetched; no track, EMV or PIN step follows.
				PANParameter panParameter = new PANParameter();
				basicReader.getPAN(panParameter, new BasicReaderListeners.GetPANListener() {
					@Override
					public void onError(int ret, String msg) {
						readPanDelegate.failReadCard();
					}

					@Override
					public void onGetPANSucc(String cardNumber) {
						final MposCardInfo info = new MposCardInfo();
						info.setAccount(cardNumber);
						readPanDelegate.readCardSuccess(info);
					}
				});
			}

			@Override
			public void onProgressMsg(String progressMsg) {
				// Same progress-text matching as readCard, reported to readPanDelegate.
				if (progressMsg.equalsIgnoreCase("请刷卡或插入IC卡")) {
					readPanDelegate.notifyReadCard();
				} else if (progressMsg.equalsIgnoreCase("请插入IC卡")) {
					readPanDelegate.insertICcard();
				} else if (progressMsg.equalsIgnoreCase("请重刷")) {
					readPanDelegate.reswipeCard();
				} else if (progressMsg.equalsIgnoreCase("请刷卡或插入IC卡,设备电量低,请及时充电!")) {
					readPanDelegate.notifyReadCardAndLowPower();
				}
			}
		});// 将监听器传递到Sdk底层
	}

	/**
	 * 交易过程中，二次授权后的交易数据
	 * 
	 * @param authCode
	 *            授权后返回码
	 * @param ic55
	 *            返回的交易小三息
	 */
	public void emvSecondIssuance(String authCode, String ic55) {
		// Feeds the host's online response back into the EMV transaction left open by proIcCard.
		MPosPBOCOnlineData mPosPBOCOnlineData = new MPosPBOCOnlineData();
		// The response code must be exactly two characters; otherwise failure is reported with
		// null info and the reader is not called.
		if (authCode != null && authCode.length() == 2) {
			mPosPBOCOnlineData.setAuthorizationRespCode(authCode.getBytes());
		} else {
			readCardDelegate.emvSecondIssuanceFail(null);
			return;
		}

		// Parses the hex TLV string and copies EMV tags 91 (issuer authentication data), 71 and 72
		// (issuer scripts); tags that are absent are left unset.
		byte[] byteIc55 = StringUtil.hexStringToBytes(ic55);
		Hashtable<String, BERTLV> hashtable = TlvUtils.parseTLV(byteIc55);

		BERTLV bertlv = hashtable.get("91");
		if (bertlv != null)
			mPosPBOCOnlineData.setIssuerAuthentication(bertlv.getValueBytes());

		bertlv = hashtable.get("71");
		if (bertlv != null)
			mPosPBOCOnlineData.setScript71(bertlv.getValueBytes());

		bertlv = hashtable.get("72");
		if (bertlv != null)
			mPosPBOCOnlineData.setScript72(bertlv.getValueBytes());

		// Both outcomes end with emvStop, whose result is ignored.
		basicReader.emvComplete(mPosPBOCOnlineData, new BasicReaderListeners.EMVCompleteListener() {
			@Override
			public void onError(int ret, String msg) {
				// Failure is reported before the stop request is sent.
				readCardDelegate.emvSecondIssuanceFail(null);
				basicReader.emvStop(new BasicReaderListeners.EMVStopListener() {
					@Override
					public void onError(int ret, String msg) {
					}

					@Override
					public void onEMVStopSucc() {
					}
				});
			}

			@Override
			public void onEMVCompleteSucc(MPosEMVCompleteResult completeResult) {
				MposCardInfo info = new MposCardInfo();
				info.setIcTag55Data(completeResult.getResponDOL());
				// Only AC_APPROVE counts as success; any other cryptogram decision reports
				// failure, still carrying the card's response data.
				if (completeResult.getAc() == MPosEMVCompleteResult.AC.AC_APPROVE) {
					readCardDelegate.emvSecondIssuanceSuccess(info);
				} else {
					readCardDelegate.emvSecondIssuanceFail(info);
				}

				basicReader.emvStop(new BasicReaderListeners.EMVStopListener() {
					@Override
					public void onError(int ret, String msg) {
					}

					@Override
					public void onEMVStopSucc() {
					}
				});

			}
		});

	}

	/**
	 * 交易过程中取消交易
	 */
	public void cancelTrade() {
		((AbstractReader) basicReader).cancelTrade(new BasicReaderListeners.CancelTradeListener() {
			// Both outcomes are ignored, so cancelTrade gives the caller no result of its own.
			@Override
			public void onError(int ret, String msg) {

			}

			@Override
			public void onCancelTradeSucc() {
			}
		});
	}

	/**
	 * 断开音频或者断开蓝牙
	 */
	public void closeDevice() {
		((AbstractReader) basicReader).closeDevice(new BasicReaderListeners.CloseDeviceListener() {
			// Completion is not forwarded to the app; disconnects reach ConnectDeviceListener only
			// through DisconnectReceiver.
			@Override
			public void closeSucc() {

			}
		});
	}
}
