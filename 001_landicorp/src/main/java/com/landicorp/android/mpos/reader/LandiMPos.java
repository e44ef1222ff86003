/*
 * Wraps one card-reader driver object in a single process-wide instance and turns app requests
 * into reader commands with fixed indexes, defaults and tag lists, reporting results through
 * listener callbacks. Most methods forward straight to basicReader. The PBOC methods chain
 * configDol, startEmvTrade, emvProcess, emvContinueTrade, inputPin and emvComplete, starting each
 * step from the previous step's success callback, so the order is fixed and a later step does not
 * run after an earlier error. The batch AID and public-key loaders, putRSAKey and getCurKeyFlag
 * block a thread on a CountDownLatch until a callback fires, and pass the outcome back through
 * instance fields. openDevice stores the device name and identifier in shared preferences,
 * getDeviceInfo copies them into the info it returns, closeDevice erases them, and destroyDevice
 * drops the instance so the next getInstance builds a new one.
 */
package com.landicorp.android.mpos.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.landicorp.android.mpos.reader.factory.ParamFactory;
import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.landicorp.android.mpos.reader.model.StartPBOCResult;
import com.landicorp.bluetooth.comm.api.DownloadCallback;
import com.landicorp.mpos.reader.AbstractReader;
import com.landicorp.mpos.reader.BasicReader;
import com.landicorp.mpos.reader.BasicReaderListeners.ActiveM1CardListener;
import com.landicorp.mpos.reader.BasicReaderListeners.AddAidListener;
import com.landicorp.mpos.reader.BasicReaderListeners.AddDataToM1CardListener;
import com.landicorp.mpos.reader.BasicReaderListeners.AddPubKeyListener;
import com.landicorp.mpos.reader.BasicReaderListeners.AudioAdapterListener;
import com.landicorp.mpos.reader.BasicReaderListeners.AuthM1CardListener;
import com.landicorp.mpos.reader.BasicReaderListeners.CalcMacListener;
import com.landicorp.mpos.reader.BasicReaderListeners.CardType;
import com.landicorp.mpos.reader.BasicReaderListeners.CilpRetrunListener;
import com.landicorp.mpos.reader.BasicReaderListeners.ClearAidsListener;
import com.landicorp.mpos.reader.BasicReaderListeners.ClearPubKeysListener;
import com.landicorp.mpos.reader.BasicReaderListeners.CloseDeviceListener;
import com.landicorp.mpos.reader.BasicReaderListeners.ConfigDolListener;
import com.landicorp.mpos.reader.BasicReaderListeners.CopyDataFromM1CardListener;
import com.landicorp.mpos.reader.BasicReaderListeners.CreateQrCodeImageListener;
import com.landicorp.mpos.reader.BasicReaderListeners.DeleteAllOfflineFlowListener;
import com.landicorp.mpos.reader.BasicReaderListeners.DeleteOfflineFlowListener;
import com.landicorp.mpos.reader.BasicReaderListeners.DestroyDeviceListener;
import com.landicorp.mpos.reader.BasicReaderListeners.DisplayLinesListener;
import com.landicorp.mpos.reader.BasicReaderListeners.EMVCompleteListener;
import com.landicorp.mpos.reader.BasicReaderListeners.EMVContinueTradeListener;
import com.landicorp.mpos.reader.BasicReaderListeners.EMVProcessListener;
import com.landicorp.mpos.reader.BasicReaderListeners.EMVStopListener;
import com.landicorp.mpos.reader.BasicReaderListeners.EnctyprDataByMposListener;
import com.landicorp.mpos.reader.BasicReaderListeners.EncryptPinDataListener;
import com.landicorp.mpos.reader.BasicReaderListeners.EnterFirmwareUpdateModeListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetCipherDataListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetDateTimeListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetDeviceCapabilityListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetDeviceElectricityListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetDeviceInfoListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetOfflineFlowNumListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetPANCipherListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetPANListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetRandomCodeListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetSignImageListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetTaximeterDataListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetTrackDataCipherListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetTrackDataListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetTrackDataPlainListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetUserDataListener;
import com.landicorp.mpos.reader.BasicReaderListeners.InputPinLengthListener;
import com.landicorp.mpos.reader.BasicReaderListeners.InputPinListener;
import com.landicorp.mpos.reader.BasicReaderListeners.LoadMacKeyListener;
import com.landicorp.mpos.reader.BasicReaderListeners.LoadMasterKeyListener;
import com.landicorp.mpos.reader.BasicReaderListeners.LoadPinKeyListener;
import com.landicorp.mpos.reader.BasicReaderListeners.LoadQrCodePublicKeyListener;
import com.landicorp.mpos.reader.BasicReaderListeners.LoadSessionKeyListener;
import com.landicorp.mpos.reader.BasicReaderListeners.LoadTrackKeyListener;
import com.landicorp.mpos.reader.BasicReaderListeners.LoadX509CrtListener;
import com.landicorp.mpos.reader.BasicReaderListeners.OpenDeviceListener;
import com.landicorp.mpos.reader.BasicReaderListeners.PowerDownICCardListener;
import com.landicorp.mpos.reader.BasicReaderListeners.PowerOffW1CardListener;
import com.landicorp.mpos.reader.BasicReaderListeners.PowerUpICCardListener;
import com.landicorp.mpos.reader.BasicReaderListeners.PrintListener;
import com.landicorp.mpos.reader.BasicReaderListeners.QpbocStartListener;
import com.landicorp.mpos.reader.BasicReaderListeners.QuerryKeyInfoListener;
import com.landicorp.mpos.reader.BasicReaderListeners.ReadM1CardDataListener;
import com.landicorp.mpos.reader.BasicReaderListeners.ReadOfflineFlowListener;
import com.landicorp.mpos.reader.BasicReaderListeners.ReadX509CrtListener;
import com.landicorp.mpos.reader.BasicReaderListeners.RequestRSAPinListener;
import com.landicorp.mpos.reader.BasicReaderListeners.SecureReadM1CardDataListener;
import com.landicorp.mpos.reader.BasicReaderListeners.SecureWriteM1CardDataListener;
import com.landicorp.mpos.reader.BasicReaderListeners.SendAPDUListener;
import com.landicorp.mpos.reader.BasicReaderListeners.SetUserDataListener;
import com.landicorp.mpos.reader.BasicReaderListeners.StartEmvTradeListener;
import com.landicorp.mpos.reader.BasicReaderListeners.SubDataFromM1CardListener;
import com.landicorp.mpos.reader.BasicReaderListeners.WaitCardType;
import com.landicorp.mpos.reader.BasicReaderListeners.WaitingCardListener;
import com.landicorp.mpos.reader.BasicReaderListeners.WriteM1CardDataListener;
import com.landicorp.mpos.reader.model.CardHolderValidationStep;
import com.landicorp.mpos.reader.model.DOLType;
import com.landicorp.mpos.reader.model.EncryptPinData;
import com.landicorp.mpos.reader.model.LoadKeyParameter;
import com.landicorp.mpos.reader.model.M1CardAuthModel;
import com.landicorp.mpos.reader.model.MPocCalculateMacDataIn;
import com.landicorp.mpos.reader.model.MPosAID;
import com.landicorp.mpos.reader.model.MPosAddPublicKeyParameter;
import com.landicorp.mpos.reader.model.MPosCardHolderValidResult;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVCompleteResult;
import com.landicorp.mpos.reader.model.MPosEMVContinueTradeResult;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.mpos.reader.model.MPosEMVStartParameter;
import com.landicorp.mpos.reader.model.MPosInputPinDataIn;
import com.landicorp.mpos.reader.model.MPosPBOCOnlineData;
import com.landicorp.mpos.reader.model.MPosPrintLine;
import com.landicorp.mpos.reader.model.MPosQPBOCStartTradeParameter;
import com.landicorp.mpos.reader.model.MPosSelectApplicationResult;
import com.landicorp.mpos.reader.model.MPosTrackParameter;
import com.landicorp.mpos.reader.model.PANParameter;
import com.landicorp.mpos.reader.model.UserData;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.ByteUtils;
import com.landicorp.mpos.util.TlvUtils;
import com.landicorp.robert.comm.api.CommunicationManagerBase.CommunicationMode;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceSearchListener;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.robert.comm.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the lint check on SharedPreferences.edit() calls without a nearby commit; in
 * openDevice the commit happens later, inside the open callback.
 */
@SuppressLint("CommitPrefEdits")
public class LandiMPos {
	/*
	 * 内部变量
	 */
	private static LandiMPos mBasicSimpleReader;

	/**
	 * Context from the first successful getInstance call. Later getInstance calls return the
	 * existing instance and ignore their argument, and openDevice uses this context to open the
	 * preferences file.
	 */
	private Context mContext;
	/**
	 * Version string of this wrapper; getLibVersion reports the underlying library's version
	 * instead.
	 */
	private static final String sdkVersion = "V1.0.9";
	/**
	 * The reader every method forwards to. Several methods cast it to AbstractReader for calls
	 * BasicReader lacks, so the object BasicReader.getInstance returns must be one. destroyDevice
	 * sets it to null.
	 */
	protected BasicReader basicReader;
	/**
	 * Key ID set by each of loadMacKey, loadPinKey, loadTrackKey and loadSessionKey; calculateMac
	 * passes the same value 0x00 as its MAC key index.
	 */
	private static final byte LOAD_KEY_INDEX = 0x00;
	protected long mCommandId;
	/**
	 * Outcome slot shared by the blocking addAid(String) and addPupkey helpers. The listener
	 * writes it before counting the latch down and the helper reads it after await, and the latch
	 * orders the two. Because both helpers use the same field, an AID batch and a key batch should
	 * not run at the same time.
	 */
	private boolean isOperationSucc;
	
	/**
	 * Null until openDevice runs on this instance; closeDevice and getDeviceInfo check for null
	 * before using it.
	 */
	private SharedPreferences shPreferenece ;

	/**
	 * Private, so instances come only from getInstance. If the reader is not an AbstractReader,
	 * the cast throws ClassCastException, which getInstance catches.
	 */
	private LandiMPos(Context context) {
		this.mContext = context;
		basicReader = BasicReader.getInstance();
		((AbstractReader) basicReader).initReader(context);
	}

	/**
	 * Synchronized, so two threads calling at once cannot both build an instance. A failed
	 * construction returns null and leaves the field null, so a later call tries again instead of
	 * caching the failure.
	 */
	public static synchronized LandiMPos getInstance(Context mContext) {
		if(mBasicSimpleReader != null){
			return mBasicSimpleReader;
		}
		try {
			mBasicSimpleReader = new LandiMPos(mContext);
		} catch (Exception e) {
			mBasicSimpleReader = null;
		}
		
		return mBasicSimpleReader;
	}
	
	/**
	 * The charset is set statically on BasicReader, so it applies to the reader class as a whole
	 * and not just to this wrapper.
	 */
	public void setCharset(String charset){
		BasicReader.setCharset(charset);
	}

	/*
	 * 开启搜索
	 */
	public void startSearchDev(DeviceSearchListener listener,
			boolean includeBleDevice, boolean includeSerialPort,
			long searchTimeout) {
		((AbstractReader) basicReader).searchDevices(listener, includeBleDevice, includeSerialPort,
				searchTimeout);
	}

	/*
	 * 停止搜索
	 */
	public void stopSearchDev() {
		// Unlike startSearchDev, this needs no cast, because stopSearchDevices is declared on
		// BasicReader itself.
		basicReader.stopSearchDevices();

	}

	/**
	 * 打开设备
	 * 
	 * @param deviceInfo
	 *            设备列表信息
	 * @param listener
	 *            打开设备回调
	 */

	public void openDevice(DeviceInfo deviceInfo, final OpenDeviceListener listener) {
		
		// Mode 0 is Context.MODE_PRIVATE. Both openDevice overloads open the same preferences
		// file, and closeDevice clears it.
		shPreferenece = mContext.getSharedPreferences("com.landicorp.com", 0);
		// The puts below are only staged. They reach storage when openSucc calls commit, so a
		// failed open leaves the stored name and identifier as they were.
		final Editor editor =  shPreferenece.edit();
		// compareTo on the channel enum returns 0 only for AUDIOJACK, so name and identifier are
		// staged for every other channel. For an audio-jack open nothing is staged and the later
		// commit changes nothing, so values from an earlier open stay until closeDevice clears
		// them.
		if (deviceInfo.getDevChannel().compareTo(DeviceCommunicationChannel.AUDIOJACK) != 0) {
			editor.putString("MacName", deviceInfo.getName());
			editor.putString("MacAddress", deviceInfo.getIdentifier());
		}
		((AbstractReader) basicReader).openDevice(deviceInfo, new OpenDeviceListener() {
			
			@Override
			public void openSucc() {
				// commit writes synchronously before the caller is told, so a getDeviceInfo issued
				// from the caller's openSucc already finds MacName.
				editor.commit();
				listener.openSucc();
			}
			
			@Override
			public void openFail() {
				// The staged editor is never committed on this path and is simply dropped.
				listener.openFail();
			}
		});

		
	}

	/**
	 * 打开设备
	 * 
	 * @param communicationMode
	 *            连接方式
	 * 
	 * @param deviceInfo
	 *            设备信息
	 * @param listener
	 *            打开设备回调
	 */
	
	public void openDevice(CommunicationMode communicationMode,
			DeviceInfo deviceInfo, final OpenDeviceListener listener) {
		
		// Same preference handling as the other openDevice overload. Only the reader call differs:
		// communicationMode is passed through openDeviceWithMode.
		shPreferenece = mContext.getSharedPreferences("com.landicorp.com", 0);
		final Editor editor =  shPreferenece.edit();
		if (deviceInfo.getDevChannel().compareTo(DeviceCommunicationChannel.AUDIOJACK) != 0) {
			editor.putString("MacName", deviceInfo.getName());
			editor.putString("MacAddress", deviceInfo.getIdentifier());
		}
		((AbstractReader) basicReader).openDeviceWithMode(communicationMode, deviceInfo,
				new OpenDeviceListener() {

					@Override
					public void openSucc() {
						editor.commit();
						listener.openSucc();
					}

					@Override
					public void openFail() {
						listener.openFail();
					}

				});
	}
	
	public void breakOpenProcess() {
		basicReader.breakOpenProcess();
	}

	/**
	 * 关闭设备
	 * 
	 * @param listener
	 *            关闭设备回调
	 */
	public void closeDevice(final CloseDeviceListener listener) {
		((AbstractReader) basicReader).closeDevice(new CloseDeviceListener() {
			
			@Override
			public void closeSucc() {
				// shPreferenece stays null if no openDevice ran on this instance, and then there
				// is nothing to clear. clear() removes every key in the file, not only MacName and
				// MacAddress, and commit blocks until the write is done.
				if (shPreferenece != null) {
					shPreferenece.edit().clear().commit();
				}
				// The caller's listener runs only after the stored device data is gone.
				listener.closeSucc();;
			}
		});
	}

	/**
	 * 销毁设备
	 * 
	 * @param listener
	 *            销毁设备回调
	 */
	public void destroyDevice(final DestroyDeviceListener listener) {
		((AbstractReader) basicReader).destroyDevice(new DestroyDeviceListener() {
			
			@Override
			public void destroySucc() {
				// Clearing the static field makes the next getInstance create a fresh wrapper.
				// This object's basicReader becomes null, so callers holding it must get a new
				// instance before making further calls.
				mBasicSimpleReader = null;
				basicReader = null;
				listener.destroySucc();
			}
		});
	}

	/**
	 * 获取设备当前时间
	 * 
	 * @param listener
	 *            获取时间回调
	 */
	public void getDateTime(GetDateTimeListener listener) {
		basicReader.getDateTime(listener);
	}

	/**
	 * 获取设备性能
	 */
	protected void getDeviceCapability(GetDeviceCapabilityListener listener) {
		// Protected, so only subclasses and classes in the same package can query capabilities
		// through the wrapper.
		basicReader.getDeviceCapability(listener);
	}

	/**
	 * 获取终端电量等级
	 * 
	 * @param listener
	 *            获取电量回调
	 */
	public void getDeviceElectricity(GetDeviceElectricityListener listener) {
		basicReader.getDeviceElectricity(listener);
	}

	/**
	 * 获取设备基本信息
	 * 
	 * @param listener
	 *            获取设备基本信息回调
	 */
	public void getDeviceInfo(final GetDeviceInfoListener listener) {
		
		// The wrapping listener patches the stored name and identifier into the result before the
		// caller sees it, and passes errors through unchanged. The byte 0x0D is forwarded as
		// given; getUserData passes 0x00 to the same reader call.
		basicReader.getDeviceInfo(new GetDeviceInfoListener() {
			
			@Override
			public void onGetDeviceInfoSucc(MPosDeviceInfo mPosdeviceInfo) {
				// MacName exists only after an openDevice on a non-audio-jack channel succeeded
				// and before closeDevice cleared it. When it is present, the device's own
				// macAddress and macName are replaced by the stored values. A missing MacAddress
				// key would come back as an empty string.
				if(shPreferenece != null && shPreferenece.contains("MacName")){
			         String MacAddress =  shPreferenece.getString("MacAddress", "");
			         String MacName = shPreferenece.getString("MacName", "");
					mPosdeviceInfo.macAddress = MacAddress;
					mPosdeviceInfo.macName =MacName;
				}
				listener.onGetDeviceInfoSucc(mPosdeviceInfo);
			}
			
			@Override
			public void onError(int errorCode, String message) {
				listener.onError(errorCode, message);
			}
		}, (byte) 0x0D);
	}

	/**
	 * 是否已连接上
	 */
	public boolean isConnected() {
		return basicReader.isConnected();
	}

	/**
	 * 获取底层版本
	 */
	protected String getLibVersion() {
		// Static version of the underlying reader library, unrelated to this class's sdkVersion
		// string.
		return BasicReader.getVersion();
	}

	/**
	 * 显示信息
	 * 
	 * @param line
	 *            要显示字符的行数
	 * @param column
	 *            要显示字符的列数
	 * @param text
	 *            内容
	 * @param clearFlag
	 *            是否清屏
	 * @param timeout
	 *            执行命令时间
	 * @param listener
	 *            显示信息回调
	 */
	public void displayLines(int line, int column, String text,
			boolean clearFlag, int timeout, DisplayLinesListener listener) {
		basicReader.displayLines(line, column, text, clearFlag, timeout, listener);
	}

	/**
	 * 打印
	 * 
	 * @param attribute
	 *            打印模式
	 * @param printData
	 *            打印信息
	 * @param launchtime
	 *            加热时间
	 * @param listener
	 *            打印回调
	 */
	public void printSlip(int attribute, ArrayList<MPosPrintLine> printData,
			int launchtime, PrintListener listener) {
		basicReader.print(attribute, printData, launchtime, listener);
	}

	/**
	 * 查询索引表内密钥的状态信息
	 * 
	 * @param listener
	 *            查询密钥信息回调
	 */
	public void querryKeyInfo(QuerryKeyInfoListener listener) {
		basicReader.querryKeyInfo(listener);
	}

	/**
	 * 装载MAC KEY
	 * 
	 * @param masterKeyIndex
	 *            主密钥索引
	 * @param keyValue
	 *            密钥值
	 * @param listener
	 *            装载MAC KEY回调
	 */
	public void loadMacKey(Byte masterKeyIndex, byte[] keyValue,
			LoadMacKeyListener listener) {
		// The four session-style key loaders build the same parameter: the caller's master key
		// index, the key bytes and the fixed key ID. Only the reader method they call differs.
		LoadKeyParameter loadKeyParameter = new LoadKeyParameter();
		loadKeyParameter.setMasterKeyIndex(masterKeyIndex);
		loadKeyParameter.setKey(keyValue);
		loadKeyParameter.setKeyID(LOAD_KEY_INDEX);
		basicReader.loadMacKey(loadKeyParameter, listener);

	}

	/**
	 * 装载PIN KEY
	 * 
	 * @param masterKeyIndex
	 *            主密钥索引
	 * @param keyValue
	 *            密钥值
	 * @param listener
	 *            装载PIN KEY回调
	 */
	public void loadPinKey(Byte masterKeyIndex, byte[] keyValue,
			LoadPinKeyListener listener) {
		LoadKeyParameter loadKeyParameter = new LoadKeyParameter();
		loadKeyParameter.setMasterKeyIndex(masterKeyIndex);
		loadKeyParameter.setKey(keyValue);
		loadKeyParameter.setKeyID(LOAD_KEY_INDEX);
		basicReader.loadPinKey(loadKeyParameter, listener);

	}

	/**
	 * 装载TRACK KEY
	 * 
	 * @param masterKeyIndex
	 *            主密钥索引
	 * @param keyValue
	 *            密钥值
	 * @param listener
	 *            装载TRACK KEY回调
	 */
	public void loadTrackKey(Byte masterKeyIndex, byte[] keyValue,
			LoadTrackKeyListener listener) {
		LoadKeyParameter loadKeyParameter = new LoadKeyParameter();
		loadKeyParameter.setMasterKeyIndex(masterKeyIndex);
		loadKeyParameter.setKey(keyValue);
		loadKeyParameter.setKeyID(LOAD_KEY_INDEX);
		basicReader.loadTrackKey(loadKeyParameter, listener);
	}

	/**
	 * 装载SESSION KEY
	 * 
	 * @param masterKeyIndex
	 *            主密钥索引
	 * @param keyValue
	 *            密钥值
	 * @param listener
	 *            装载SESSION KEY回调
	 */
	public void loadSessionKey(Byte masterKeyIndex, byte[] keyValue,
			LoadSessionKeyListener listener) {
		LoadKeyParameter loadKeyParameter = new LoadKeyParameter();
		loadKeyParameter.setMasterKeyIndex(masterKeyIndex);
		loadKeyParameter.setKey(keyValue);
		loadKeyParameter.setKeyID(LOAD_KEY_INDEX);
		basicReader.loadSessionKey(loadKeyParameter, listener);
	}

	/**
	 * 等待刷卡
	 * 
	 * @param cardType
	 *            卡类型
	 * @param title
	 *            标题
	 * @param text
	 *            内容
	 * @param timeOut
	 *            超时
	 * @param listener
	 *            等待刷卡回调
	 */
	public void waitingCard(WaitCardType cardType, String title, String text,
			int timeOut, WaitingCardListener listener) {

		basicReader.waitingCard(cardType, title, text, timeOut, listener);

	}

	/**
	 * 输入PIN
	 * 
	 * @param pinInParam
	 *            要传入的参数
	 * @param listener
	 *            已输入密文PIN回调
	 */
	public void inputPin(InputPinParameter pinInParam, InputPinListener listener) {
		MPosInputPinDataIn inputPinDataIn = new MPosInputPinDataIn();
		// A null or empty amount is replaced by twelve zero digits. The replacement is written
		// back into the caller's InputPinParameter, so it is still set if that object is reused.
		if (pinInParam.getAmount() == null || pinInParam.getAmount().equals("")) {
			pinInParam.setAmount("000000000000");
		}
		// The two leading bytes are fixed at 0x01 and 0x00. The timeout is narrowed to a byte,
		// which keeps only its low eight bits: 60 stays 60, 300 (0x12C) becomes 44 (0x2C), and 200
		// becomes -56. The amount text goes through hexStr2Bytes and the card number is passed as
		// given.
		inputPinDataIn = ParamFactory.createInputPinDataIn((byte) 0x01,
				(byte) 0x00, (byte) (int) pinInParam.getTimeout(),
				StringUtil.hexStr2Bytes(pinInParam.getAmount()),
				pinInParam.getCardNO());
		basicReader.inputPin(inputPinDataIn, listener);
	}

	/**
	 * 输入PIN
	 * 
	 * @param pinInParam
	 *            要传入的参数
	 * @param listener
	 *            PIN长度回调
	 */
	public void inputPinLenth(InputPinParameter pinInParam,
			InputPinLengthListener listener) {

		MPosInputPinDataIn inputPinDataIn = new MPosInputPinDataIn();

		// Same amount default and byte narrowing as inputPin. The only difference is that an
		// InputPinLengthListener is handed to the reader's inputPin overload.
		if (pinInParam.getAmount() == null || pinInParam.getAmount().equals("")) {
			pinInParam.setAmount("000000000000");
		}

		inputPinDataIn = ParamFactory.createInputPinDataIn((byte) 0x01,
				(byte) 0x00, (byte) (int) pinInParam.getTimeout(),
				StringUtil.hexStr2Bytes(pinInParam.getAmount()),
				pinInParam.getCardNO());

		basicReader.inputPin(inputPinDataIn, listener);
	}

	/**
	 * 添加AID
	 */
	public void AddAid(byte[] dataValue, AddAidListener listener) {
		// The first factory argument is four zero bytes, the same value the string batch loader
		// passes to createAid. Here dataValue is used as raw bytes, while the batch version first
		// decodes hex text.
		MPosAID aidParameter = ParamFactory.createAid(new byte[4], dataValue);

		basicReader.addAid(aidParameter, listener);
	}

	/**
	 * 添加公钥
	 */
	public void addPubKey(byte[] dataValue, AddPubKeyListener listener) {

		MPosAddPublicKeyParameter publicKeyParameter = new MPosAddPublicKeyParameter();
		// Here the first factory argument is four zero bytes, while the string batch loader
		// addPupkey passes 0, 0, 0, 1.
		publicKeyParameter = ParamFactory.createPublicKeyParameter(new byte[4], dataValue);
		basicReader.addPubKey(publicKeyParameter, listener);
	}

	private boolean addAid(String dataValue) {
		// One count: await returns once either listener callback fires. The call blocks its
		// thread, so it must run off the thread that delivers the reader's callbacks, or await
		// never returns. The public batch method calls it from a worker thread.
		final CountDownLatch latch = new CountDownLatch(1);
		try {
			final String aidHex = dataValue;
			AddAidListener addAidListener = new AddAidListener() {
				@Override
				public void onError(int errorCode, String message) {
					Log.e("LandiMpos", "========>添加aid错误 ＝ " + message + errorCode
							+ " 失败aid数据 = " + aidHex);
					isOperationSucc=false;
					latch.countDown();
				}

				@Override
				public void onAddAidSucc() {
					Log.e("LandiMpos", "========>添加aid成功 ＝ " + aidHex);
					isOperationSucc=true;
					latch.countDown();
				}
	
			};
			// dataValue is hex text, and ByteUtils.hex2byte turns it into the bytes passed to
			// createAid.
			byte[] bytes = ByteUtils.hex2byte(dataValue);
			MPosAID aidParameter = ParamFactory.createAid(new byte[4], bytes);
			basicReader.addAid(aidParameter, addAidListener);
			// No timeout: if the reader never calls back, this worker thread stays blocked and the
			// batch never reports.
			latch.await();

		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e("LandiMpos", "========>添加aid ＝ " + isOperationSucc);
		
		// Read after await, so it holds the value the callback stored for this entry.
		return isOperationSucc;
	}

	/*
	 * 多个batch添加aid数据
	 */
	public void addAid(final String[] dataValue, final AddAidListener listener) {
		// Read on the calling thread, so a null array throws here instead of reaching the
		// listener. An empty array gives count 0, and the worker then reports success without
		// sending anything.
		final int count = dataValue.length;
		// A new thread per call keeps the blocking helper off the caller's thread. Entries are
		// sent one at a time, each waiting for its reply before the next starts.
		new Thread(new Runnable() {

			@Override
			public void run() {
				boolean isSucc = true;
				for (int i = 0; i < count; i++) {
					// The first failure stops the loop. With three entries where the second fails,
					// the first stays loaded, the third is never sent, and the listener gets
					// onError(-1, ...); nothing here removes entries that were already added.
					if (!addAid(dataValue[i])) {
						isSucc = false;
						break;
					}
				}
				if (!isSucc) {
					// Results are posted to the main looper, so the caller's listener runs on the
					// main thread whichever thread did the work.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							listener.onError(-1, "添加aid失败");
						}
					});
					return;
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						listener.onAddAidSucc();
					}
				});
				return;
			}
		}).start();
	}

	/*
	 * 添加单个batch公钥数据
	 * 
	 * @param dataValue 公钥提交的数据
	 * 
	 * @return true-成功，false-失败
	 */
	private boolean addPupkey(String dataValue) {
		// Same blocking pattern as addAid(String): it must run off the callback thread, and it
		// reports through the same shared isOperationSucc field.
		final CountDownLatch latch = new CountDownLatch(1);
		try {
			final String pupKeyHex = dataValue;
			AddPubKeyListener addPubKeyListener = new AddPubKeyListener() {
				@Override
				public void onError(int errorCode, String message) {
					Log.e("LandiMpos", "========>添加公钥错误 ＝ " + message + errorCode
							+ " 失败公钥数据 = " + pupKeyHex);
					isOperationSucc= false;
					latch.countDown();
				}

				@Override
				public void onAddPubKeySucc() {
					Log.e("LandiMpos", "========>添加公钥成功 ＝ " + pupKeyHex);
					isOperationSucc = true;
					latch.countDown();
				}

			};
			MPosAddPublicKeyParameter publicKeyParameter = new MPosAddPublicKeyParameter();
			// The first argument here is 0, 0, 0, 1, not the zeros used by addPubKey(byte[]).
			// dataValue is hex text that is decoded before the call.
			publicKeyParameter = ParamFactory.createPublicKeyParameter(new byte[] { 0, 0, 0, 1 },
					ByteUtils.hex2byte(dataValue));
			basicReader.addPubKey(publicKeyParameter, addPubKeyListener);

			latch.await();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isOperationSucc;
	}

	public void addPubKey(final String[] dataValue,
			final AddPubKeyListener listener) {
		// Same worker-thread loop as the AID batch. It stops at the first failing key, reports -1
		// on failure, posts the outcome to the main thread, and reports success for an empty
		// array.
		final int count = dataValue.length;
		new Thread(new Runnable() {

			@Override
			public void run() {
				boolean isSucc = true;
				for (int i = 0; i < count; i++) {
					if (!addPupkey(dataValue[i])) {
						isSucc = false;
						break;
					}
				}
				if (!isSucc) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							listener.onError(-1, "添加公钥失败");
						}
					});
					return;
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						listener.onAddPubKeySucc();
					}
				});
				return;
			}
		}).start();
	}

	public void clearAids(final ClearAidsListener listener) {
		basicReader.clearAids(listener);
	}

	public void clearPubKey(final ClearPubKeysListener listener) {
		// The byte 0x02 is passed to clearPubKeys as given; clearAids takes no such argument.
		basicReader.clearPubKeys((byte) 0x02, listener);
	}

	/**
	 * 开始EMV流程 需要持卡人输入密码
	 * 
	 * @param param
	 * @param listener
	 * @param startListener
	 */
	public void startPBOC(final StartPBOCParam param,
			final EMVProcessListener listener, final PBOCStartListener startListener) {

		// Caller values are copied field by field into the reader's own start parameter.
		final MPosEMVStartParameter params = new MPosEMVStartParameter();
		params.setAuthorizedAmount(param.getAuthorizedAmount());
		params.setDate(param.getDate());
		params.setForbidContactCard(param.isForbidContactCard());
		params.setForbidContactlessCard(param.isForbidContactlessCard());
		params.setForbidMagicCard(param.isForbidMagicCard());
		// forceOnline is copied only when it is set, so a null leaves MPosEMVStartParameter's
		// default in place.
		if (param.getForceOnline() != null)
			params.setForceOnline(param.getForceOnline());
		params.setOtherAmount(param.getOtherAmount());
		params.setTime(param.getTime());
		params.setTransactionType(param.getTransactionType());

		// EMV tag numbers for the online DOL, sent to configDol in this order. The DOL that
		// emvContinueTrade later returns is what ends up in the result's ICCardData.
		List<String> list = new ArrayList<String>();
		list.add("9F26");
		list.add("9F27");
		list.add("9F10");
		list.add("9F37");
		list.add("9F36");
		list.add("95");
		list.add("9A");
		list.add("9C");
		list.add("9F02");
		list.add("5F2A");
		list.add("82");
		list.add("9F1A");
		list.add("9F03");
		list.add("9F33");
		list.add("9F34");
		list.add("9F35");
		list.add("9F1E");
		list.add("84");
		list.add("9F09");
		list.add("9F41");

		// Each stage starts only from the previous stage's success callback: configDol, then
		// startEmvTrade, emvProcess, emvContinueTrade, and inputPin when a PIN is needed. An error
		// at any stage goes to startListener and ends the chain. The listener argument receives
		// only the emvProcess result.
		basicReader.configDol(DOLType.ONLINE_DOL, list,
				new ConfigDolListener() {

					@Override
					public void onError(int errorCode, String message) {
						startListener.onError(errorCode, message);
					}

					@Override
					public void onConfigDolSucc() {

						basicReader.startEmvTrade(params,
								new StartEmvTradeListener() {

									@Override
									public void onError(int errorCode,
											String message) {
										startListener.onError(errorCode,
												message);
									}

									@Override
									public void onStartEmvTradeSucc(
											final MPosSelectApplicationResult result) {

										// Unlike the two-argument startPBOC, the selection result
										// is not checked, so emvProcess runs after any
										// startEmvTrade success. null is passed as its first
										// argument.
										basicReader
												.emvProcess(null,
														new EMVProcessListener() {

															@Override
															public void onError(
																	int errorCode,
																	String message) {
																startListener
																		.onError(
																				errorCode,
																				message);

															}

															@Override
															public void onEMVProcessSucc(
																	final MPosEMVProcessResult result1) {

																// The caller gets the process result before the
																// continue step. result1 is kept for the
																// authentication check below and for the PAN used in
																// PIN entry.
																listener.onEMVProcessSucc(result1);

																// The continue step is reported as complete with
																// online PIN before any PIN is entered. The PIN is
																// requested only after emvContinueTrade succeeds.
																MPosCardHolderValidResult ValidResult = new MPosCardHolderValidResult();
																ValidResult
																		.setStep(CardHolderValidationStep.COMPLETE);
																ValidResult
																		.setWay(MPosEMVProcessResult.CardHolderAuthentication.ONLINE_PIN_AUTH);

																basicReader
																		.emvContinueTrade(ValidResult,
																				new EMVContinueTradeListener() {

																					public void onError(
																							int errorCode,
																							String message) {

																						startListener
																								.onError(
																										errorCode,
																										message);

																					};

																					@Override
																					public void onEMVContinueTradeSucc(
																							final MPosEMVContinueTradeResult result) {

																						// result1's cardholder authentication decides
																						// whether a PIN is requested. WITHOUT_ONLINE_PIN
																						// reports at once with no PIN data; any other value
																						// goes on to inputPin.
																						if (result1
																								.getAuthentication()
																								.compareTo(
																										MPosEMVProcessResult.CardHolderAuthentication.WITHOUT_ONLINE_PIN) == 0) {
																							StartPBOCResult startPBOCResult = new StartPBOCResult();

																							startPBOCResult
																									.setPwdData(null);
																							startPBOCResult
																									.setICCardData(result
																											.getDol());

																							// Each continue option maps one to one onto a
																							// StartPBOCResult option. An option outside these
																							// four leaves the result's option unset. The same
																							// mapping is repeated in both inputPin callbacks
																							// below.
																							if (result
																									.getOption()
																									.compareTo(
																											MPosEMVContinueTradeResult.EMVContinueTradeOption.APPROVE) == 0) {
																								startPBOCResult
																										.setOption(StartPBOCResult.StartPBOCResultOption.APPROVE);
																							} else if (result
																									.getOption()
																									.compareTo(
																											MPosEMVContinueTradeResult.EMVContinueTradeOption.DENIAL) == 0) {
																								startPBOCResult
																										.setOption(StartPBOCResult.StartPBOCResultOption.DENIAL);
																							} else if (result
																									.getOption()
																									.compareTo(
																											MPosEMVContinueTradeResult.EMVContinueTradeOption.IC_FALL_BACK) == 0) {
																								startPBOCResult
																										.setOption(StartPBOCResult.StartPBOCResultOption.IC_FALL_BACK);
																							} else if (result
																									.getOption()
																									.compareTo(
																											MPosEMVContinueTradeResult.EMVContinueTradeOption.ONLINE_REQUEST) == 0) {
																								startPBOCResult
																										.setOption(StartPBOCResult.StartPBOCResultOption.ONLINE_REQUEST);
																							}

																							startListener
																									.onPBOCStartSuccess(startPBOCResult);
																							return;
																						}

																						MPosInputPinDataIn inputPinDataIn = new MPosInputPinDataIn();

																						// The timeout is fixed at 60 and the amount is the
																						// authorized amount given to startPBOC. Unlike
																						// inputPin, an empty amount gets no zero default
																						// here. The card number is the PAN from the
																						// emvProcess result.
																						inputPinDataIn = ParamFactory
																								.createInputPinDataIn((byte) 0x01,
																										(byte) 0x00,
																										(byte) 60,
																										StringUtil
																												.hexStr2Bytes(params
																														.getAuthorizedAmount()),
																										result1.getPan());

																						basicReader
																								.inputPin(inputPinDataIn,
																										new InputPinListener() {
																											@Override
																											public void onError(
																													int errorCode,
																													String message) {

																												// Error code 0x8E03 is treated as success without a
																												// PIN: the result carries null PIN data plus the
																												// continue step's DOL and option. Any other code
																												// goes to onError.
																												if (errorCode == 0x8E03) {

																													StartPBOCResult startPBOCResult = new StartPBOCResult();

																													startPBOCResult
																															.setPwdData(null);
																													startPBOCResult
																															.setICCardData(result
																																	.getDol());

																													if (result
																															.getOption()
																															.compareTo(
																																	MPosEMVContinueTradeResult.EMVContinueTradeOption.APPROVE) == 0) {
																														startPBOCResult
																																.setOption(StartPBOCResult.StartPBOCResultOption.APPROVE);
																													} else if (result
																															.getOption()
																															.compareTo(
																																	MPosEMVContinueTradeResult.EMVContinueTradeOption.DENIAL) == 0) {
																														startPBOCResult
																																.setOption(StartPBOCResult.StartPBOCResultOption.DENIAL);
																													} else if (result
																															.getOption()
																															.compareTo(
																																	MPosEMVContinueTradeResult.EMVContinueTradeOption.IC_FALL_BACK) == 0) {
																														startPBOCResult
																																.setOption(StartPBOCResult.StartPBOCResultOption.IC_FALL_BACK);
																													} else if (result
																															.getOption()
																															.compareTo(
																																	MPosEMVContinueTradeResult.EMVContinueTradeOption.ONLINE_REQUEST) == 0) {
																														startPBOCResult
																																.setOption(StartPBOCResult.StartPBOCResultOption.ONLINE_REQUEST);
																													}
																													startListener
																															.onPBOCStartSuccess(startPBOCResult);

																												} else {

																													startListener
																															.onError(
																																	errorCode,
																																	message);

																												}

																											}

																											@Override
																											public void onInputPinSucc(
																													byte[] pinBlock) {

																												StartPBOCResult startPBOCResult = new StartPBOCResult();

																												// The PIN block from the reader goes to the caller
																												// unchanged, next to the DOL data from the continue
																												// step.
																												startPBOCResult
																														.setPwdData(pinBlock);
																												startPBOCResult
																														.setICCardData(result
																																.getDol());

																												if (result
																														.getOption()
																														.compareTo(
																																MPosEMVContinueTradeResult.EMVContinueTradeOption.APPROVE) == 0) {
																													startPBOCResult
																															.setOption(StartPBOCResult.StartPBOCResultOption.APPROVE);
																												} else if (result
																														.getOption()
																														.compareTo(
																																MPosEMVContinueTradeResult.EMVContinueTradeOption.DENIAL) == 0) {
																													startPBOCResult
																															.setOption(StartPBOCResult.StartPBOCResultOption.DENIAL);
																												} else if (result
																														.getOption()
																														.compareTo(
																																MPosEMVContinueTradeResult.EMVContinueTradeOption.IC_FALL_BACK) == 0) {
																													startPBOCResult
																															.setOption(StartPBOCResult.StartPBOCResultOption.IC_FALL_BACK);
																												} else if (result
																														.getOption()
																														.compareTo(
																																MPosEMVContinueTradeResult.EMVContinueTradeOption.ONLINE_REQUEST) == 0) {
																													startPBOCResult
																															.setOption(StartPBOCResult.StartPBOCResultOption.ONLINE_REQUEST);
																												}
																												startListener
																														.onPBOCStartSuccess(startPBOCResult);

																											}

																										});

																					}
																				});

															}
														});

									}

								});
					}
				});
	}

	/**
	 * 开始EMV流程
	 * 
	 * @param StartPbocInParam
	 * @param listener
	 */

	public void startPBOC(StartPBOCParam StartPbocInParam,
			final EMVProcessListener listener) {

		// This overload only starts the trade and selects the application. It configures no DOL
		// and never calls emvProcess. Card data from the selection is repackaged as a process
		// result.
		final MPosEMVStartParameter param = new MPosEMVStartParameter();
		param.setAuthorizedAmount(StartPbocInParam.getAuthorizedAmount());
		param.setDate(StartPbocInParam.getDate());
		param.setForbidContactCard(StartPbocInParam.isForbidContactCard());
		param.setForbidContactlessCard(StartPbocInParam
				.isForbidContactlessCard());
		param.setForbidMagicCard(StartPbocInParam.isForbidMagicCard());
		if (StartPbocInParam.getForceOnline() != null)
			param.setForceOnline(StartPbocInParam.getForceOnline());
		param.setOtherAmount(StartPbocInParam.getOtherAmount());
		param.setTime(StartPbocInParam.getTime());
		param.setTransactionType(StartPbocInParam.getTransactionType());

		basicReader.startEmvTrade(param, new StartEmvTradeListener() {

			@Override
			public void onError(int errorCode, String message) {

				listener.onError(errorCode, message);

			}

			@Override
			public void onStartEmvTradeSucc(MPosSelectApplicationResult result) {

				// != is an identity test, which is exact for enum constants. Any selection outcome
				// other than SELECT_COMPLETE becomes error 65535 with a fixed message.
				if (result.getResult() != MPosSelectApplicationResult.SelectApplication.SELECT_COMPLETE) {

					listener.onError(65535, "MEV交易失败");

				} else {
					// Only selection data is copied: name, PAN, PAN serial, track 2, expiry date
					// and random code. No cardholder authentication is set on this result.
					final MPosEMVProcessResult proResult = new MPosEMVProcessResult();
					proResult.setCardHolderName(result.getCardHolderName());
					proResult.setPan(result.getPan());
					proResult.setPanSerial(result.getPanSerial());
					proResult.setTrack2(result.getTrack2());
					proResult.setExpireData(result.getExpireDate());
					proResult.setRandomCode(result.getRandomCode());
					listener.onEMVProcessSucc(proResult);
				}

			}

		});

	}

	/*
	 * 继续EMV流程
	 */
	public void continuePBOC(final InputPinParameter pinInData,
			final PBOCStartListener listener) {

		// A null parameter skips PIN entry and goes straight to the continue step. Otherwise PIN
		// entry comes first and the continue step runs from its callback.
		if (pinInData != null) {

			MPosInputPinDataIn inputPinDataIn = new MPosInputPinDataIn();

			// Uses the caller's timeout and amount without the empty-amount default that inputPin
			// applies. The timeout is narrowed to a byte the same way.
			inputPinDataIn = ParamFactory.createInputPinDataIn((byte) 0x01,
					(byte) 0x00, (byte) (int) pinInData.getTimeout(),
					StringUtil.hexStr2Bytes(pinInData.getAmount()),
					pinInData.getCardNO());

			basicReader.inputPin(inputPinDataIn, new InputPinListener() {
				@Override
				public void onError(int errorCode, String message) {

					// As in startPBOC, 0x8E03 is not treated as a failure: the trade continues and
					// the result has no PIN data. Any other error ends the call without a continue
					// step.
					if (errorCode == 0x8E03) {
						{

							// All three paths send the same cardholder validation result, COMPLETE
							// with ONLINE_PIN_AUTH. They differ only in the PIN data put into the
							// result.
							MPosCardHolderValidResult mEMVContinueTradeParam = new MPosCardHolderValidResult();
							mEMVContinueTradeParam
									.setStep(CardHolderValidationStep.COMPLETE);
							mEMVContinueTradeParam
									.setWay(MPosEMVProcessResult.CardHolderAuthentication.ONLINE_PIN_AUTH);

							basicReader
									.emvContinueTrade(mEMVContinueTradeParam,
											new EMVContinueTradeListener() {

												public void onError(
														int errorCode,
														String message) {

													listener.onError(errorCode,
															message);

												};

												@Override
												public void onEMVContinueTradeSucc(
														MPosEMVContinueTradeResult result) {

													// This method sets only PIN data and ICCardData.
													// Unlike startPBOC, it never sets the result's
													// option.
													StartPBOCResult startPBOCResult = new StartPBOCResult();

													startPBOCResult
															.setPwdData(null);
													startPBOCResult
															.setICCardData(result
																	.getDol());
													listener.onPBOCStartSuccess(startPBOCResult);
													;

												}
											});

						}

					} else {

						listener.onError(errorCode, message);

					}

				}

				@Override
				public void onInputPinSucc(byte[] pinBlock) {

					MPosCardHolderValidResult mEMVContinueTradeParam = new MPosCardHolderValidResult();
					mEMVContinueTradeParam
							.setStep(CardHolderValidationStep.COMPLETE);
					mEMVContinueTradeParam
							.setWay(MPosEMVProcessResult.CardHolderAuthentication.ONLINE_PIN_AUTH);

					basicReader.emvContinueTrade(mEMVContinueTradeParam,
							new EMVContinueTradeListener() {

								public void onError(int errorCode,
										String message) {

									listener.onError(errorCode, message);

								};

								@Override
								public void onEMVContinueTradeSucc(
										MPosEMVContinueTradeResult result) {

									StartPBOCResult startPBOCResult = new StartPBOCResult();

									startPBOCResult.setPwdData(pinBlock);
									startPBOCResult.setICCardData(result
											.getDol());
									listener.onPBOCStartSuccess(startPBOCResult);
									;

								}
							});

				}

			});
		

		} else {

			// No-PIN path: the same continue call runs at once, and the result carries null PIN
			// data.
			MPosCardHolderValidResult mEMVContinueTradeParam = new MPosCardHolderValidResult();
			mEMVContinueTradeParam
					.setStep(CardHolderValidationStep.COMPLETE);
			mEMVContinueTradeParam
					.setWay(MPosEMVProcessResult.CardHolderAuthentication.ONLINE_PIN_AUTH);

			basicReader.emvContinueTrade(mEMVContinueTradeParam,
					new EMVContinueTradeListener() {

						public void onError(int errorCode,
								String message) {

							listener.onError(errorCode, message);

						};

						@Override
						public void onEMVContinueTradeSucc(
								MPosEMVContinueTradeResult result) {

							StartPBOCResult startPBOCResult = new StartPBOCResult();

							startPBOCResult.setPwdData(null);
							startPBOCResult.setICCardData(result.getDol());
							listener.onPBOCStartSuccess(startPBOCResult);
							;

						}
					});
		}

	}

	/**
	 * 二次授权函数
	 * 
	 * @param data
	 * @param listener
	 */

	public void onlineDataProcess(final PBOCOnlineData data,
			final PBOCOnlineDataProcessListener listener) {
		// The response DOL is configured first, and the host data is parsed only after that
		// succeeds. A configuration error ends the call before emvComplete runs.
		final MPosPBOCOnlineData oData = new MPosPBOCOnlineData();
		// The caller's response code and online data are copied into a new object that the
		// callbacks below read.
		final PBOCOnlineData onlineData = new PBOCOnlineData();
		onlineData.setAuthRespCode(data.getAuthRespCode());
		onlineData.setOnlineData(data.getOnlineData());

		final PBOCOnlineDataProcessListener processListener = listener;

		// Tags configured as the response DOL before completion. emvComplete's getResponDOL is
		// what becomes the result's ICCardData.
		List<String> list = new ArrayList<String>();
		list.add("9F33");
		list.add("95");
		list.add("9F37");
		list.add("9F1E");
		list.add("9F10");
		list.add("9F26");
		list.add("9F36");
		list.add("82");
		list.add("9F1A");
		list.add("9A");

		basicReader.configDol(DOLType.RESPONSE_DOL, list,
				new ConfigDolListener() {

					@Override
					public void onError(int errorCode, String message) {

						// The listener may be null. Every callback checks for it, and the reader
						// calls still run without one.
						if (processListener != null)
							processListener.onError(errorCode, message);

					}

					@Override
					public void onConfigDolSucc() {

						// The host's online data is parsed as BER-TLV into a table keyed by tag
						// text such as "91".
						Hashtable<String, BERTLV> tlv3 = TlvUtils
								.parseTLV(onlineData.getOnlineData());

						// When tag 91 (issuer authentication data) is present, its last two bytes
						// become the authorization response code and the caller's own code is not
						// used; a 10-byte value gives bytes 8 and 9. The 91 value must hold at
						// least two bytes for this copy.
						if (tlv3.get("91") != null) {
							byte[] temp1 = tlv3.get("91").getValueBytes();

							oData.setIssuerAuthentication(temp1);

							byte[] temp2 = new byte[2];
							System.arraycopy(temp1, temp1.length - 2, temp2, 0,
									2);
							oData.setAuthorizationRespCode(temp2);
						} else
							oData.setAuthorizationRespCode(onlineData
									.getAuthRespCode());

						// Tags 71 and 72 are passed as issuer scripts only when present; absent
						// scripts leave those fields unset.
						if (tlv3.get("71") != null)
							oData.setScript71(tlv3.get("71").getValueBytes());
						if (tlv3.get("72") != null)
							oData.setScript72(tlv3.get("72").getValueBytes());

						// Completion runs in the same callback, only after the DOL is configured
						// and the host data is parsed.
						basicReader.emvComplete(oData,
								new EMVCompleteListener() {

									@Override
									public void onError(int errorCode,
											String message) {
										if (processListener != null)
											processListener.onError(errorCode,
													message);
									}

									@Override
									public void onEMVCompleteSucc(
											MPosEMVCompleteResult result) {

										OnlineDataProcessResult onlineResult = new OnlineDataProcessResult();

										onlineResult.setICCardData(result
												.getResponDOL());

										// AC_APPROVE, AC_DENIAL and IC_TRADE_FAILED map to
										// matching options. Any other outcome leaves the option
										// unset, while ICCardData is still filled.
										if (result
												.getAc()
												.compareTo(
														MPosEMVCompleteResult.AC.AC_APPROVE) == 0) {
											onlineResult
													.setOnlineDataProcessOption(OnlineDataProcessResult.OnlineDataProcessOption.APPROVE);
										} else if (result
												.getAc()
												.compareTo(
														MPosEMVCompleteResult.AC.AC_DENIAL) == 0) {
											onlineResult
													.setOnlineDataProcessOption(OnlineDataProcessResult.OnlineDataProcessOption.DENIAL);
										} else if (result
												.getAc()
												.compareTo(
														MPosEMVCompleteResult.AC.IC_TRADE_FAILED) == 0) {
											onlineResult
													.setOnlineDataProcessOption(OnlineDataProcessResult.OnlineDataProcessOption.IC_TRADE_FAILED);
										}

										if (processListener != null)
											processListener
													.onPBOCOnlineDataProcess(onlineResult);
									}
								});

					}
				});
	}

	public void PBOCStop(final PBOCStopListener listener) {

		// Adapts the reader's stop callbacks to the PBOC-named listener, forwarding both outcomes
		// unchanged.
		basicReader.emvStop(new EMVStopListener() {

			@Override
			public void onError(int errorCode, String message) {

				listener.onError(errorCode, message);
			}

			@Override
			public void onEMVStopSucc() {

				listener.onPBOCStopSuccess();
			}
		});

	}

	public void qpbocStartTrade(final MPosQPBOCStartTradeParameter param,
			final QpbocStartListener listener) {
		basicReader.startQpboc(param, listener);
	}

	public void readAOfflineFlow(int index,
			final ReadOfflineFlowListener listener) {
		basicReader.readOfflineFlow(index, listener);
	}

	public void deleteAOfflineFlow(int index,
			final DeleteOfflineFlowListener listener) {
		basicReader.deleteOfflineFlow(index, listener);
	}

	public void getOfflineFlowNum(GetOfflineFlowNumListener listener) {
		basicReader.getOfflineFlowNum(listener);
	}

	public void deleteAllOffilineFlow(DeleteAllOfflineFlowListener listener) {
		basicReader.deleteAllOfflineFlow(listener);
	}

	public void getTrackDataCipher(final GetTrackDataCipherListener listener) {
		// Fixed parameters: PAN cache 0x01, timeout byte 0x60, track key index 0x00 and
		// manufacturer code 0x01, all passed as given. getTrackDataCipherWithRandom uses the same
		// values but calls getTrackData.
		MPosTrackParameter trackParam = new MPosTrackParameter();
		trackParam.setPanCache((byte) 0x01);
		trackParam.setTimeout((byte) 0x60);
		trackParam.setTrackKeyIndex((byte) 0x00);
		trackParam.setManufacturerCode((byte) 0x01);
		basicReader.getTrackDataCipher(trackParam, listener);
	}

	public void getTrackDataCipherWithRandom(
			final GetTrackDataListener listener) {
		MPosTrackParameter trackParam = new MPosTrackParameter();
		trackParam.setPanCache((byte) 0x01);
		trackParam.setTimeout((byte) 0x60);
		trackParam.setTrackKeyIndex((byte) 0x00);
		trackParam.setManufacturerCode((byte) 0x01);
		basicReader.getTrackData(trackParam, listener);
	}

	public void getTrackDataPlain(final GetTrackDataPlainListener listener) {
		// Differs from the two methods above by using track key index 0x01 and setting no
		// manufacturer code.
		MPosTrackParameter trackParam = new MPosTrackParameter();
		trackParam.setPanCache((byte) 0x01);
		trackParam.setTimeout((byte) 0x60);
		trackParam.setTrackKeyIndex((byte) 0x01);
		basicReader.getTrackDataPlain(trackParam, listener);
	}

	/**
	 * 计算MAC
	 */
	public void calculateMac(byte[] macDataIn, CalcMacListener listener) {

		// MAC key index 0x00 is the same value loadMacKey sets as key ID. The manufacturer code
		// 0x01 matches the track methods.
		MPocCalculateMacDataIn calulateMac = new MPocCalculateMacDataIn();
		calulateMac.setMacKeyIndex((byte) 0x00);
		calulateMac.setMacDataIn(macDataIn);
		calulateMac.setManufacturerCode((byte) 0x01);
		basicReader.calcMac(calulateMac, listener);

	}

	/**
	 * 获取明文PAN,PAN SERIAL
	 */
	public void getPANPlain(final GetPANListener listener) {

		// Plain PAN uses data key index 0x01, force-swipe 0 and manufacturer code 0x01.
		PANParameter panparam = new PANParameter();
		panparam.setManufacturerCode((byte) 0x01);
		panparam.setForceSwipe((byte) 0);
		panparam.setDataKeyIndex((byte) 0x01);
		basicReader.getPAN(panparam, listener);
	}

	/**
	 * 获取密文PAN,PAN SERIAL
	 */

	public void getPANCipher(final GetPANCipherListener listener) {
		PANParameter panparam = new PANParameter();
		panparam.setManufacturerCode((byte) 0x01);
		panparam.setForceSwipe((byte) 0);
		panparam.setDataKeyIndex((byte) 0x00);
		// This second setManufacturerCode replaces the 0x01 set above, so the reader receives
		// 0x00. The data key index is 0x00 here, against 0x01 in getPANPlain.
		panparam.setManufacturerCode((byte) 0x00);
		basicReader.getPANCipher(panparam, listener);
	}

	/**
	 * 进入更新模式
	 */
	public void enterFirmwareUpdateMode(
			final EnterFirmwareUpdateModeListener listener) {
		basicReader.enterFirmwareUpdateMode(listener);
	}

	/**
	 * 进入更新模式后，更新程序
	 * 
	 * @param url
	 *            升级包所在完整路径
	 * @param listener
	 */
	public void updateFirmware(String url, DownloadCallback listener) {
		((AbstractReader) basicReader).downloadFile(url, listener);
	}

	/*
	 * 设置批次号/流水号
	 */
	public void setUserData(int type, String data,
			SetUserDataListener listener, int timeOut) {
		// Type 0 sets the batch number and type 1 the trace number; any other type sends an empty
		// UserData. Exceptions thrown while building or sending are caught and dropped, so the
		// listener may never be called.
		try {
			UserData userData = new UserData();
			if (type == 0) {
				userData.setBatchNo(data);
			} else if (type == 1) {
				userData.setTraceNo(data);
			}
			basicReader.setUserData(userData, listener, timeOut);
		} catch (Exception e) {
		}
	}

	/*
	 * 设置出租车计价器信息
	 */
	public void setUserData(UserData data, SetUserDataListener listener,
			int time) {
		// Same dropped-exception handling as the other setUserData; the UserData is sent as given.
		try {
			basicReader.setUserData(data, listener, time);
		} catch (Exception e) {
		}
	}

	/*
	 * 获取批次号/流水号
	 */
	public void getUserData(int type, final GetUserDataListener listener,
			int time) {
		// Type 1 is answered from the device info's clientSN, not from the reader's user data, and
		// the time argument is ignored on that path. Its error callback is empty, so a failed
		// query never reaches the listener.
		if (type == 1) {

			basicReader.getDeviceInfo(new GetDeviceInfoListener() {
				@Override
				public void onGetDeviceInfoSucc(MPosDeviceInfo mPosdeviceInfo) {
					listener.onGetUserDataSucc(mPosdeviceInfo.clientSN);
				}

				@Override
				public void onError(int errorCode, String message) {
				}
			}, (byte) 0x00);
		} else
			basicReader.getUserData(type, listener, time);
	}

	/*
	 * 获取出租车计价器信息
	 */
	public void getUserData(final GetTaximeterDataListener listener, int time) {
		// Wraps the caller's listener and forwards both callbacks unchanged.
		basicReader.getTaximeterData(new GetTaximeterDataListener() {
			@Override
			public void onGetTaximeterDataSucc(UserData result) {
				listener.onGetTaximeterDataSucc(result);
			}

			@Override
			public void onError(int errorCode, String message) {
				listener.onError(errorCode, message);
			}
		}, time);
	}

	/**
	 * 向IC卡发送APDU 指令
	 * 
	 * @param apdu
	 * @param listener
	 */
	public void sendAPDU(byte[] apdu, SendAPDUListener listener) {
		// Slot 0 is the default; the overload below takes the slot from the caller.
		byte icSlot = 0x00;
		basicReader.sendAPDU(icSlot, apdu, listener);
	}

	/**
	 * 向智能卡发送apdu指令
	 * 
	 * @param icSlot
	 * @param apdu
	 * @param sendAPDUListener
	 */
	public void sendAPDU(byte icSlot, byte[] apdu,
			SendAPDUListener sendAPDUListener) {
		basicReader.sendAPDU(icSlot, apdu, sendAPDUListener);
	}
	
	/**
	 * 向智能卡发送apdu指令--天津ABC--ETC
	 * 
	 * @param icSlot
	 * @param sendAPDUListener
	 */
	public void tjAbcEtcSendAPDU(byte icSlot,
			SendAPDUListener sendAPDUListener) {
		// Sends no APDU of its own. The call closes the secure channel on the given slot and
		// reports through the APDU listener.
		basicReader.closeSecureChannel(icSlot, sendAPDUListener);
	}

	/**
	 * 上电
	 */
	public void powerUpICCard(PowerUpICCardListener listener) {
		// Slot fixed at 0, the same default sendAPDU uses; the overload below takes the slot from
		// the caller.
		basicReader.powerUpICCard((byte) 0x00, listener);
	}

	/**
	 * 下电
	 */
	public void powerDownICCard(PowerDownICCardListener listener) {
		basicReader.powerDownICCard((byte) 0x00, listener);

	}

	/**
	 * 智能卡上电
	 * 
	 * @param icSlot
	 * @param powerUpICCardListener
	 */
	public void powerUpICCard(byte icSlot,
			PowerUpICCardListener powerUpICCardListener) {
		basicReader.powerUpICCard(icSlot, powerUpICCardListener);

	}

	/**
	 * 装载主密钥
	 * 
	 * @param MasterKeyIndex
	 *            主密钥索引号
	 * @param keyValue
	 *            要写入密钥的密钥密文
	 * @param listener
	 *            返回执行结果
	 */
	public void loadMasterKey(Byte MasterKeyIndex, byte[] keyValue,
			LoadMasterKeyListener listener) {
		// Unlike the other key loaders, the index and key bytes go straight to the reader, with no
		// LoadKeyParameter and no fixed key ID.
		basicReader.loadMasterKey(MasterKeyIndex, keyValue, listener);
	}

	/*
	 * 取消交易
	 */
	public void cancleTrade() {
		basicReader.cancelExchange();
	}

	/*
	 * 加载二维码秘钥
	 */
	public void loadQrcodePubKey(byte[] keyIndex,
			LoadQrCodePublicKeyListener listener) {
		basicReader.loadQrCodePublicKey(keyIndex, listener);
	}

	/*
	 * 生成二维码
	 */
	public void craeteQrcodImage(String srcData, byte keyIndex,
			CreateQrCodeImageListener listener) {
		basicReader.createQrCodeImage(srcData, keyIndex, listener);
	}

	/**
	 * 加密密码
	 * 
	 * @param pinIndex
	 *            明文密码密钥信息
	 * @param listener
	 */
	public void encryptPin(EncryptPinData pinIndex,
			EncryptPinDataListener listener) {
		basicReader.encryptPin(pinIndex, listener);
	}

	/**
	 * Synchronized on this instance, so the lock is held only for the duration of the call into
	 * the reader.
	 */
	public synchronized void getSignImage(byte[] number, byte keyIndex,
			GetSignImageListener listener) {
		basicReader.getSignImage(number, keyIndex, listener);
	}
	
	/**
	 * 获取随机数
	 * @param randomCodeListener
	 */
	public void getRandomCode(final GetRandomCodeListener randomCodeListener) {
		basicReader.getRandomCode(randomCodeListener);

	}

	/**
	 * The M1 card methods from here on pass their arguments straight to the reader.
	 * powerDownM1Card maps to powerOffW1Card.
	 */
	public void activeM1Card(ActiveM1CardListener activeM1CardListener) {
		basicReader.activeM1Card(activeM1CardListener);
	}

	public void authM1Card(M1CardAuthModel authModel,
			AuthM1CardListener authM1CardListener) {
		basicReader.authM1Card(authModel, authM1CardListener);

	}

	public void readDataFormM1Card(int zoneNum, ReadM1CardDataListener listener) {
		basicReader.readM1CardData(zoneNum, listener);

	}

	public void writeDataToM1Card(int zoneNum, byte[] writeData,
			WriteM1CardDataListener writeM1CardDataListener) {
		basicReader.writeM1CardData(zoneNum, writeData, writeM1CardDataListener);

	}

	public void addDataToM1Card(int zoneNum, byte[] addData,
			AddDataToM1CardListener addDataToM1CardListener) {
		basicReader.addDataToM1Card(zoneNum, addData, addDataToM1CardListener);

	}

	public void subDataFromM1Card(int zoneNum, byte[] subData,
			SubDataFromM1CardListener subDataFromM1CardListener) {
		basicReader.subDataFromM1Card(zoneNum, subData, subDataFromM1CardListener);

	}

	public void copyDataFromM1Card(int fromZone, int toZone,
			CopyDataFromM1CardListener copyDataFromM1CardListener) {
		basicReader.copyDataFromM1Card(fromZone, toZone, copyDataFromM1CardListener);

	}

	public void powerDownM1Card(PowerOffW1CardListener powerOffW1CardListener) {
		basicReader.powerOffW1Card(powerOffW1CardListener);
	}

	/**
	 * putRSAKey and getCurKeyFlag use this same loadX509Crt and readX509Crt pair with index 0x03.
	 */
	public void loadX509Crt(byte keyIndex, byte[] data,
			LoadX509CrtListener loadX509CrtListener) {
		basicReader.loadX509Crt(keyIndex, data, loadX509CrtListener);

	}

	public void requestRSAPin(byte keyIndex, String cardNo,
			RequestRSAPinListener requestRSAPinListener) {
		basicReader.requestRSAPin(keyIndex, cardNo, requestRSAPinListener);
	}

	public void encrypeDataByMpos(EnctyprDataByMposListener listener,
			byte[] data) {
		basicReader.encryptDataByMpos(listener, data);
	}
	
	/**
	 * Argument order differs from secureWriteM1CardData: here the key index comes before the
	 * partition number, and the types are swapped (int key index, byte partition).
	 */
	public void secureReadM1CardData(String BlockData, int keyIndex,byte partitionNo,SecureReadM1CardDataListener secureReadM1CardDataListener){
		basicReader.secureReadM1CardData(BlockData, keyIndex, partitionNo, secureReadM1CardDataListener);
	}

	public void secureWriteM1CardData(String writeData, int partitionNo,byte keyIndex,String BlockData,SecureWriteM1CardDataListener listener){
		basicReader.secureWriteM1CardData(writeData, partitionNo, keyIndex, BlockData, listener);
	}

	/**
	 * Outcome slot for putRSAKey, written by its success callback before the latch is counted
	 * down. It has package access, with no modifier.
	 */
	boolean yueMeiLoadRsaKeyState = false;

	/*
	 * 同步装载RSA密钥：flag(GB2312，长度1-14)带长度前缀，与密钥数据一起写入索引3
	 */
	public boolean putRSAKey(String flag ,String str){
		// The check counts characters, while the prefix counts GB2312 bytes, so 14 Chinese
		// characters pass and give a prefix of 1c (28 bytes). An empty or longer flag returns
		// false without contacting the reader.
		if(flag.length() == 0 || flag.length() > 14){
			return false;
		}
		CountDownLatch t = new CountDownLatch(1);
		// Reset before each call, so an error callback, an encoding failure or an interrupt all
		// leave false.
		yueMeiLoadRsaKeyState = false;
		try {
			byte indexByt = (byte) 0x03;
			// The payload is one length byte, then the flag in GB2312, then str, all sent as one
			// hex string. For example, flag "AB" with str "C0FFEE" gives "02" + "4142" + "C0FFEE".
			// The prefix counts the flag's GB2312 bytes, two for each Chinese character. str must
			// be hex digits only.
			byte[] flagBytes = flag.getBytes("GB2312");
			String flagHexStr = String.format("%02x", flagBytes.length)+StringUtil.byte2HexStr(flagBytes);
			byte[] dataBytes = StringUtil.hexStr2Bytes(flagHexStr+str);
			// Index 0x03 is the slot getCurKeyFlag reads. Both callbacks count down, so await
			// returns on success or error, but only success sets the state.
			basicReader.loadX509Crt(indexByt, dataBytes, new LoadX509CrtListener() {
				
				@Override
				public void onLoadX509CrtSucc() {
					yueMeiLoadRsaKeyState = true;
					t.countDown();
				}
				
				@Override
				public void onError(int errorCode, String message) {
					t.countDown();
				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Counting down here lets the await below return at once, and the method returns
			// false.
			t.countDown();
		}
		try {
			// Blocks with no timeout until a callback arrives, so this must not run on the thread
			// that delivers the reader's callbacks.
			t.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return yueMeiLoadRsaKeyState;
	}
	
	/**
	 * Holds the last flag read by getCurKeyFlag; a read error sets it to null.
	 */
	String yueMeiKeyFlag = null;

	/*
	 * 同步读取索引3中保存的密钥flag
	 */
	public String getCurKeyFlag(){
		// Synchronous like putRSAKey: the caller's thread waits on the latch until a read callback
		// fires.
		CountDownLatch t = new CountDownLatch(1);
		byte index= (byte) 0x03;
		basicReader.readX509Crt(index, new ReadX509CrtListener() {
			
			@Override
			public void onReadX509CrtSucc(byte[] result) {
				// This reads back the layout putRSAKey writes: result[0] is the flag's byte count,
				// and the flag bytes start at index 1.
				byte[] data = new byte[result[0]];
				
				// With result 02 41 42 C0 FF EE, the two bytes 41 42 are copied and decoded as
				// "AB", matching the putRSAKey example.
				System.arraycopy(result, 1, data, 0, result[0]);
				try {
				yueMeiKeyFlag = new String(data,"GB2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				t.countDown();			
			}
			
			@Override
			public void onError(int errorCode, String message) {
				yueMeiKeyFlag = null;
				t.countDown();	
			}
		});
		try {
			t.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return yueMeiKeyFlag;
	}
	
	public void getRSAPwd(String keyIndex,String cardNO,final CilpRetrunListener listener){
		// keyIndex is decimal text parsed by Integer.valueOf, and byteValue keeps the low eight
		// bits, so "3" and "259" both give 3. Non-numeric text throws NumberFormatException on the
		// caller's thread. 0x03 and "0" are fixed arguments passed as given.
		basicReader.requestRSAPin(Integer.valueOf(keyIndex).byteValue(), (byte)0x03, "0", cardNO, new RequestRSAPinListener(){

			@Override
			public void onRequestRSAPinSucc(byte[] rsaData, int RsaLength) {
				JSONObject object = new JSONObject();
				try {
					// Replies whose hex form is under 20 characters are decoded as GB2312 text;
					// longer ones are reported as hex. pinLen carries the length the reader
					// reported, not the array size.
					if(StringUtil.byte2HexStr(rsaData).length() < 20){
						try {
							object.put("password", new String(rsaData,"GB2312"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}else{
						object.put("password", StringUtil.byte2HexStr(rsaData));
					}
					object.put("MSG", "获取密码成功");
					// status is the string "0" on success, while the error path puts the integer
					// error code, so code reading the JSON must accept both types.
					object.put("status", "0");	
					object.put("pinLen", RsaLength);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// JSONException is caught above, so the listener is still called even if some keys
				// were not added.
				listener.onSuccess(object);
			}

			@Override
			public void onError(int errorCode, String message) {
				JSONObject object = new JSONObject();
				try {
					object.put("status", errorCode);
					object.put("MSG", message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				listener.onFailure(object);
			}
			
		});
	}
	
	
	
	/**
	 * @param keyIndex
	 *            key index
	 * @param data
	 *            data
	 * @param algorithmMode
	 *            algorithm mode
	 * @param listener
	 */
	public void cipherData(byte keyIndex, byte[] data,
			byte algorithmMode, GetCipherDataListener listener) {

		// The byte 0x06 is fixed and passed as given; the caller chooses the algorithm mode.
		basicReader.getCipherData(keyIndex, data, (byte) 0x06, algorithmMode, listener);
	}
	
	/**
	 * Same call with algorithm mode 0x00. This overload is synchronized and the other is not, so
	 * the lock does not order calls between the two.
	 */
	public synchronized void cipherData(byte keyIndex, byte[] data,GetCipherDataListener listener) {

		basicReader.getCipherData(keyIndex, data, (byte)0x06, (byte)0x00, listener);
	}

	/**
	 * Starts the adapter through AbstractReader with a fixed false flag. The Context given here is
	 * passed on and is separate from the one kept in mContext.
	 */
	public void audioAdapter(Context paramContext,
			AudioAdapterListener paramAudioAdapterLister) {
		((AbstractReader) basicReader).startAudioAdapter(paramContext, false,paramAudioAdapterLister);
	}

	/**
	 * Synchronized on this instance, as are getSignImage and the two-argument cipherData.
	 */
	public synchronized void stopAudioAdapter() {
		basicReader.stopAudioAdapter();
	}
	
	/**
	 * 综合流程
	 * 
	 * @param title
	 * @param timeOut
	 * @param content
	 * @param listener
	 */
	public void doTrade(String title, int timeOut, String content,final LandiTradeListener listener) {
		
		
		// Waits for a magnetic, IC or RF card. onWaitingCardSucc is empty, so a detected card
		// produces no callback to the caller; only errors and progress messages are forwarded.
		waitingCard(WaitCardType.MAGNETIC_IC_CARD_RFCARD, title,content, timeOut,
				new WaitingCardListener() {
					@Override
					public void onError(int errorCode, String message) {
						listener.onError(errorCode, message);
					}

					@Override
					public void onWaitingCardSucc(CardType cardType) {

					}

					@Override
					public void onProgressMsg(String paramString) {
						listener.onProgressMsg(paramString);
					}
				});
	}
	
}
