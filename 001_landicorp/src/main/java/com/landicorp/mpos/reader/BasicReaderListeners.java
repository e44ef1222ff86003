/*
 * Declares the callback interfaces a caller passes with each reader request, and the enums those
 * callbacks carry. There is no state or behaviour here, so every rule lives in the implementers
 * and in the code that invokes them. Most interfaces pair one success method, which carries the
 * result where there is one, with onError(int, String). A few differ: some have no failure method
 * at all, OpenDeviceListener fails without any detail, SendListener fails with a code but no
 * message, and CilpRetrunListener reports both outcomes as JSON.
 */
package com.landicorp.mpos.reader;

import com.landicorp.mpos.reader.model.MPosCapability;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVCompleteResult;
import com.landicorp.mpos.reader.model.MPosEMVContinueTradeResult;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.mpos.reader.model.MPosKeyBoardData;
import com.landicorp.mpos.reader.model.MPosQpbocReadFlowResult;
import com.landicorp.mpos.reader.model.MPosSelectApplicationResult;
import com.landicorp.mpos.reader.model.MposTrackData;
import com.landicorp.mpos.reader.model.UserData;

import org.json.JSONObject;

/**
 * Callbacks of BasicReader's requests, one interface per command, and the values they report.
 * onError receives a device status word or one of the MPosResultCode codes.
 */
public class BasicReaderListeners {

	/**
	 * openFail takes no arguments, so the cause of a failed open cannot be passed through this
	 * interface.
	 */
	public interface OpenDeviceListener {
		void openSucc();
		void openFail();
	}

	/**
	 * Has only a success method, so this interface gives no way to report that a close failed.
	 */
	public interface CloseDeviceListener {
		void closeSucc();
	}

	/**
	 * Like CloseDeviceListener, it has a success method only and no failure path.
	 */
	public interface DestroyDeviceListener {
		void destroySucc();
	}

	/**
	 * Failure carries an int code but no message, unlike the onError methods elsewhere in this
	 * class.
	 */
	public interface SendListener {
		void sendSucc();
		void sendFail(int code);
	}

	/**
	 * The command's answer comes back as a String rather than as bytes.
	 */
	public interface SendCommandListnener {
		void onSendCommandSucc(String data);

		void onError(int code, String msg);
	}

	public interface ResetDeviceListener {
		void onResetDeviceSucc();

		void onError(int code, String msg);
	}

	public interface TestCommunicationLinkListener {
		void onTestCommunicationLinkSucc();

		void onError(int code, String msg);
	}

	public interface CancelTradeListener {
		void onCancelTradeSucc();

		void onError(int code, String msg);
	}

	/**
	 * The progress method carries interim text and is separate from the final success and error
	 * callbacks.
	 */
	public interface AudioAdapterListener {
		void onAudioAdapterProgress(String progress);
		void onAduioAdapterSucc();

		void onError(int code, String msg);
	}

	public interface GetDeviceCapabilityListener {
		void onGetDeviceCapabilitySucc(MPosCapability capability);

		void onError(int code, String msg);
	}

	/**
	 * The date and time are passed together as a single String.
	 */
	public interface GetDateTimeListener {
		void onGetDateTimeSucc(String dateTime);

		void onError(int code, String msg);
	}

	public interface SetDateTimeListener {
		void onSetDateTimeSucc();

		void onError(int code, String msg);
	}

	public interface GetDeviceInfoListener {
		void onGetDeviceInfoSucc(MPosDeviceInfo info);

		void onError(int code, String msg);
	}

	public interface SetTerminalInfoListener {
		void onSetTerminalInfoSucc();

		void onError(int code, String msg);
	}

	/**
	 * Reports a coarse DeviceElectricity band, not a percentage.
	 */
	public interface GetDeviceElectricityListener {
		void onGetDeviceElectricitySucc(DeviceElectricity electricity);

		void onError(int code, String msg);
	}

	public interface SetUserDataListener {
		void onSetUserDataSucc();

		void onError(int code, String msg);
	}

	public interface GetUserDataListener {
		void onGetUserDataSucc(String data);

		void onError(int code, String msg);
	}

	public interface GetTaximeterDataListener {
		void onGetTaximeterDataSucc(UserData data);

		void onError(int code, String msg);
	}

	public interface EnterFirmwareUpdateModeListener {
		void onEnterFirmwareUpdateModeSucc();

		void onError(int code, String msg);
	}

	/**
	 * Has only a success method carrying a boolean, so there is no separate path for a check that
	 * itself failed.
	 */
	public interface CheckICCardOnListener {
		void onCheckICCardOnSucc(boolean on);
	}

	/**
	 * The success method reports which CardType was presented. onProgressMsg carries interim text
	 * while the wait is still running.
	 */
	public interface WaitingCardListener {
		void onWaitingCardSucc(CardType cardType);
		void onProgressMsg(String msg);

		void onError(int code, String msg);
	}

	public interface WaitingCardUnplugListener {
		void onWaitingCardUnplugSucc();

		void onError(int code, String msg);
	}

	/**
	 * The answer-to-reset arrives as a String.
	 */
	public interface PowerUpICCardListener {
		void onPowerUpICCardSucc(String atr);

		void onError(int code, String msg);
	}

	public interface PowerDownICCardListener {
		void onPowerDownICCardSucc();

		void onError(int code, String msg);
	}

	/**
	 * The card's response to the APDU comes back as raw bytes.
	 */
	public interface SendAPDUListener {
		void onSendAPDUSucc(byte[] response);

		void onError(int code, String msg);
	}

	public interface ClearScreenAndBackLightOffListener {
		void onClearScreenAndBackLightOffSucc();

		void onError(int code, String msg);
	}

	public interface SetBackLightLevelListener {
		void onSetBackLightLevelSucc();

		void onError(int code, String msg);
	}

	public interface BackLightOffListener {
		void onBackLightOffSucc();

		void onError(int code, String msg);
	}

	public interface BackLightOnListener {
		void onBackLightOnSucc();

		void onError(int code, String msg);
	}

	public interface ClearScreenListener {
		void onClearScreenSucc();

		void onError(int code, String msg);
	}

	public interface DisplayLinesListener {
		void onDisplayLinesSucc();

		void onError(int code, String msg);
	}

	public interface BeepListener {
		void onBeepSucc();

		void onError(int code, String msg);
	}

	public interface LightOnListener {
		void onLightOnSucc();

		void onError(int code, String msg);
	}

	public interface LightOffListener {
		void onLightOffSucc();

		void onError(int code, String msg);
	}

	public interface PrintListener {
		void onPrintSucc();

		void onError(int code, String msg);
	}

	public interface GetDeviceKeyBoardListener {
		void onGetDeviceKeyBoardSucc(MPosKeyBoardData data);

		void onError(int code, String msg);
	}

	public interface WaitForInputDataListener {
		void onWaitForInputDataSucc(String data);

		void onError(int code, String msg);
	}

	public interface GetPrintStateListener {
		void onGetPrintStateSucc(PrintState state);

		void onError(int code, String msg);
	}

	public interface WriteReversalListener {
		void onWriteReversalSucc();

		void onError(int code, String msg);
	}

	/**
	 * The reversal record is returned as a byte array.
	 */
	public interface ReadReversalListener {
		void onReadReversalSucc(byte[] reversal);

		void onError(int code, String msg);
	}

	public interface ClearReversalListener {
		void onClearReversalSucc();

		void onError(int code, String msg);
	}

	public interface AddAidListener {
		void onAddAidSucc();

		void onError(int code, String msg);
	}

	public interface SetAidVersionListener {
		void onSetAidVersionSucc();

		void onError(int code, String msg);
	}

	public interface ClearAidsListener {
		void onClearAidsSucc();

		void onError(int code, String msg);
	}

	public interface DeleteAidListener {
		void onDeleteAidSucc();

		void onError(int code, String msg);
	}

	public interface AddPubKeyListener {
		void onAddPubKeySucc();

		void onError(int code, String msg);
	}

	public interface SetPubKeyVersionListener {
		void onSetPubKeyVersionSucc();

		void onError(int code, String msg);
	}

	public interface DeletePubKeyListener {
		void onDeletePubKeySucc();

		void onError(int code, String msg);
	}

	public interface ClearPubKeysListener {
		void onClearPubKeysSucc();

		void onError(int code, String msg);
	}

	public interface SetTLVListener {
		void onSetTLVSucc();

		void onError(int code, String msg);
	}

	public interface ConfigDolListener {
		void onConfigDolSucc();

		void onError(int code, String msg);
	}

	/**
	 * The cipher produced for the added public key is returned as bytes.
	 */
	public interface AddPubKeyCipherListener {
		void onAddPubKeyCipherSucc(byte[] cipher);

		void onError(int code, String msg);
	}

	/**
	 * The DOL data arrives as one byte array.
	 */
	public interface GetDolDataListener {
		void onGetDolDataSucc(byte[] data);

		void onError(int code, String msg);
	}

	/**
	 * Both this listener and FinalSelectListener report an MPosSelectApplicationResult.
	 */
	public interface StartEmvTradeListener {
		void onStartEmvTradeSucc(MPosSelectApplicationResult result);

		void onError(int code, String msg);
	}

	public interface FinalSelectListener {
		void onFinalSelectSucc(MPosSelectApplicationResult result);

		void onError(int code, String msg);
	}

	public interface EMVProcessListener {
		void onEMVProcessSucc(MPosEMVProcessResult result);

		void onError(int code, String msg);
	}

	public interface EMVContinueTradeListener {
		void onEMVContinueTradeSucc(MPosEMVContinueTradeResult result);

		void onError(int code, String msg);
	}

	public interface EMVCompleteListener {
		void onEMVCompleteSucc(MPosEMVCompleteResult result);

		void onError(int code, String msg);
	}

	public interface EMVStopListener {
		void onEMVStopSucc();

		void onError(int code, String msg);
	}

	/**
	 * Success passes the QpbocStartTrade outcome together with the card data as five Strings: IC
	 * data, PAN, plain track 2, PAN serial and expiry date.
	 */
	public interface QpbocStartListener {
		void onQpbocStartSucc(QpbocStartTrade trade, String icData, String pan, String plainTrack2, String panSerial, String cardExpDate);

		void onError(int code, String msg);
	}

	public interface ReadOfflineFlowListener {
		void onReadOfflineFlowSucc(MPosQpbocReadFlowResult result);

		void onError(int code, String msg);
	}

	/**
	 * The count of offline flows is a plain int.
	 */
	public interface GetOfflineFlowNumListener {
		void onGetOfflineFlowNum(int num);

		void onError(int code, String msg);
	}

	public interface DeleteOfflineFlowListener {
		void onDeleteOfflineFlow();

		void onError(int code, String msg);
	}

	public interface DeleteAllOfflineFlowListener {
		void onDeleteAllOfflineFlow();

		void onError(int code, String msg);
	}

	public interface LoadTrackKeyListener {
		void onLoadTrackKeySucc();

		void onError(int code, String msg);
	}

	public interface LoadPinKeyListener {
		void onLoadPinKeySucc();

		void onError(int code, String msg);
	}

	public interface LoadMacKeyListener {
		void onLoadMacKeySucc();

		void onError(int code, String msg);
	}

	public interface LoadSessionKeyListener {
		void onLoadSessionKeySucc();

		void onError(int code, String msg);
	}

	public interface LoadMasterKeyListener {
		void onLoadMasterKeySucc();

		void onError(int code, String msg);
	}

	public interface UpdateMasterKeyListener {
		void onUpdateMasterKeySucc();

		void onError(int code, String msg);
	}

	public interface DispatchServerAuthenDataListener {
		void onDispatchServerAuthenDataSucc();

		void onError(int code, String msg);
	}

	public interface LoadX509CrtListener {
		void onLoadX509CrtSucc();

		void onError(int code, String msg);
	}

	public interface LoadQrCodePublicKeyListener {
		void onLoadQrCodePublicKeySucc();

		void onError(int code, String msg);
	}

	/**
	 * keyIndex is a boxed Byte, so it can be null, and unboxing it without a check throws
	 * NullPointerException.
	 */
	public interface QuerryKeyInfoListener {
		void onQuerryKeyInfoSucc(QuerryMasterKeyResult result, Byte keyIndex);

		void onError(int code, String msg);
	}

	public interface AcquireTerminalAuthenDataListener {
		void onAcquireTerminalAuthenDataSucc(byte[] data);

		void onError(int code, String msg);
	}

	public interface AcquireKeyLoadRequestDataListener {
		void onAcquireKeyLoadRequestDataSucc(byte[] data);

		void onError(int code, String msg);
	}

	/**
	 * The generated public key is returned as a String, through a success method that carries the
	 * interface's own name.
	 */
	public interface CreateKeyPairListtener {
		void onCreateKeyPairListtener(String publicKey);

		void onError(int code, String msg);
	}

	public interface ReadX509CrtListener {
		void onReadX509CrtSucc(byte[] crt);

		void onError(int code, String msg);
	}

	/**
	 * Gives the PIN block as bytes, together with the usual onError.
	 */
	public interface InputPinListener {
		void onInputPinSucc(byte[] pinBlock);

		void onError(int code, String msg);
	}

	/**
	 * Adds the PIN length to the PIN block but has no error method, so a failure cannot be
	 * reported through it.
	 */
	public interface InputPinLengthListener {
		void onInputPinSucc(byte[] pinBlock, int pinLength);
	}

	/**
	 * Passes a second byte array next to the PIN block, and like InputPinLengthListener it has no
	 * error method.
	 */
	public interface YJ_InputPinListener {
		void onInputPinSucc(byte[] pinBlock, byte[] random);
	}

	/**
	 * Here the PIN block is a String, whereas the input-PIN listeners above deliver bytes.
	 */
	public interface EncryptPinDataListener {
		void onEncryptPinSucc(String pinBlock);

		void onError(int code, String msg);
	}

	/**
	 * The RSA data comes as a byte array plus a separate int length.
	 */
	public interface RequestRSAPinListener {
		void onRequestRSAPinSucc(byte[] rsaData, int rsaLength);

		void onError(int code, String msg);
	}

	/**
	 * Both outcomes carry a JSONObject, and there is no int error code.
	 */
	public interface CilpRetrunListener {
		void onSuccess(JSONObject result);
		void onFailure(JSONObject result);
	}

	public interface CalcMacListener {
		void onCalcMacSucc(byte[] mac);

		void onError(int code, String msg);
	}

	public interface GetRandomCodeListener {
		void onGetRandomCodeSucc(String randomCode);

		void onError(int code, String msg);
	}

	public interface GetCipherDataListener {
		void onGetCipherData(byte[] cipher);

		void onError(int code, String msg);
	}

	/**
	 * Only a success method exists, so a failure cannot be signalled through this interface.
	 */
	public interface PackAndEncDataListener {
		void onPackAndEncData(byte[] cipher);
	}

	public interface EnctyprDataByMposListener {
		void onEncryptDataByMposSucc(byte[] cipher);

		void onError(int code, String msg);
	}

	public interface DecryptDataByMposListener {
		void onDecryptDataByMposSucc(byte[] plain);

		void onError(int code, String msg);
	}

	/**
	 * Success only, returning an MposTrackData; there is no error path.
	 */
	public interface GetTrackDataListener {
		void onGetTrackDataSucc(MposTrackData trackData);
	}

	/**
	 * Gives three track Strings plus the expiry date. GetTrackDataPlainListener gives the same
	 * three tracks without the date.
	 */
	public interface GetTrackDataCipherListener {
		void onGetTrackDataCipherSucc(String track1, String track2, String track3, String expireDate);

		void onError(int code, String msg);
	}

	public interface GetTrackDataPlainListener {
		void onGetTrackDataPlainSucc(String track1, String track2, String track3);

		void onError(int code, String msg);
	}

	public interface GetPANListener {
		void onGetPANSucc(String pan);

		void onError(int code, String msg);
	}

	public interface GetPANCipherListener {
		void onGetPANCipherSucc(String panCipher);

		void onError(int code, String msg);
	}

	/**
	 * Activation yields the card number, the ATR and the SAK as three Strings.
	 */
	public interface ActiveM1CardListener {
		void onActiveM1CardSucc(String cardNo, String atr, String sak);

		void onError(int code, String msg);
	}

	/**
	 * Returns the block as a String, while SecureReadM1CardDataListener returns bytes.
	 */
	public interface ReadM1CardDataListener {
		void onReadM1CardDataSucc(String data);

		void onError(int code, String msg);
	}

	public interface SecureReadM1CardDataListener {
		void onSecureReadM1CardDataSucc(byte[] data);

		void onError(int code, String msg);
	}

	public interface AuthM1CardListener {
		void onAuthM1CardSucc();

		void onError(int code, String msg);
	}

	public interface WriteM1CardDataListener {
		void onWriteM1CardDataSucc();

		void onError(int code, String msg);
	}

	public interface AddDataToM1CardListener {
		void onAddDataToM1CardSucc();

		void onError(int code, String msg);
	}

	public interface SubDataFromM1CardListener {
		void onSubDataFromM1CardSucc();

		void onError(int code, String msg);
	}

	public interface CopyDataFromM1CardListener {
		void onCopyDataFromM1CardSucc();

		void onError(int code, String msg);
	}

	public interface PowerOffW1CardListener {
		void onPowerOffW1CardSucc();

		void onError(int code, String msg);
	}

	public interface SecureWriteM1CardDataListener {
		void onSecureWriteM1CardDataSucc();

		void onError(int code, String msg);
	}

	public interface CreateQrCodeImageListener {
		void onCreateQrCodeImageSucc();

		void onError(int code, String msg);
	}

	/**
	 * The signature image is raw bytes, while GetSignatureDataListener gives the signature as a
	 * String.
	 */
	public interface GetSignImageListener {
		void onGetSignImageSucc(byte[] image);

		void onError(int code, String msg);
	}

	public interface GetSignatureDataListener {
		void onGetSignatureData(String signature);

		void onError(int code, String msg);
	}

	/**
	 * Three kinds of presented card, as reported by WaitingCardListener.
	 */
	public enum CardType {
		IC_CARD, MAGNETIC_CARD, RF_CARD
	}

	/**
	 * The first three names repeat CardType. The last two join several CardType names into one
	 * constant.
	 */
	public enum WaitCardType {
		MAGNETIC_CARD, IC_CARD, RF_CARD, MAGNETIC_IC_CARD, MAGNETIC_IC_CARD_RFCARD
	}

	/**
	 * Declared from FULL_BATTERY down to BAD_BATTERY. ordinal() and compareTo follow that order,
	 * so reordering the constants changes their results.
	 */
	public enum DeviceElectricity {
		FULL_BATTERY, HIGH_BATTERY, NORMAL_BATTERY, LOW_BATTERY, NEED_CHARGE, BAD_BATTERY
	}

	/**
	 * PRINT_NORMAL comes first. LOW_BATTERY here is a separate constant from
	 * DeviceElectricity.LOW_BATTERY, and the two are not interchangeable.
	 */
	public enum PrintState {
		PRINT_NORMAL, PRINT_ERROR, PRINT_BUSY, OUT_OF_PAPER, LOW_BATTERY, NO_BATTERY, NOT_RESPONSE
	}

	/**
	 * The outcome passed first to QpbocStartListener.onQpbocStartSucc.
	 */
	public enum QpbocStartTrade {
		OFFLINE_APPROVE, OFFLINE_REFUSE, TURN_ONLINE, TURN_PAYOFF, FAILURE
	}

	/**
	 * Passed to onQuerryKeyInfoSucc together with the boxed key index.
	 */
	public enum QuerryMasterKeyResult {
		HAS_MATERKEY, NO_MASTERKEY
	}

	public enum CryptType {
		CRYPT_A, CRYPT_B
	}
}
