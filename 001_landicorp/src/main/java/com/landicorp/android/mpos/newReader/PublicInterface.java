/*
 * Groups the connection and card-reading callback interfaces and the KeyType constants. There is
 * no state or behaviour here, so the implementers decide what each callback does.
 */
package com.landicorp.android.mpos.newReader;

/**
 * LandiReader's callbacks and key types.
 */
public class PublicInterface {

	/**
	 * 连接设备回调
	 */
	public interface ConnectDeviceListener {
		void connectSuccess();

		void connectFailed(String message);

		void deviceDisconnect();
	}

	/**
	 * 读卡、输密码回调
	 */
	public interface ReadCardListener {
		/**
		 * The four methods that take MposCardInfo pass card data along. The other ten only signal
		 * a state or a failure and take no arguments.
		 */
		void readCardSuccess(MposCardInfo cardInfo);

		void requestInputPin(MposCardInfo cardInfo);

		void emvSecondIssuanceSuccess(MposCardInfo cardInfo);

		void emvSecondIssuanceFail(MposCardInfo cardInfo);

		void notifyReadCard();

		void notifyReadCardAndLowPower();

		void notifyInputPin();

		void insertICcard();

		void reswipeCard();

		void operaTimeOut();

		void failReadCard();

		void failReadPin();

		void cancelReadCard();

		void cancelInputPin();
	}

	/**
	 * 密钥类型
	 */
	public enum KeyType {
		MASTER_KEY, PIN_KEY, MAC_KEY, TDK_KEY
	}
}
