/*
 * Runs an Activity that offers NDEF data over Android Beam and logs NDEF messages it receives.
 * onCreate finishes early when the device has no NFC adapter. Otherwise it sets a fixed push
 * message holding one application record. createNdefMessage builds a two-record message on demand.
 * processIntent logs the first record's payload for intents with the NDEF-discovered action,
 * reached from onResume or from the optional broadcast receiver, and the other lifecycle overrides
 * only log.
 */
package com.landicorp.test;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import com.landicorp.logcat.Logger;

public class Beam extends Activity implements NfcAdapter.CreateNdefMessageCallback {

	private static final String TAG = "landi_tag_andcomlib_Beam";

	/**
	 * Null only when the device has no NFC; onCreate finishes the activity in that case before
	 * anything else uses it.
	 */
	NfcAdapter nfcAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log(TAG, "onCreate");

		nfcAdapter = NfcAdapter.getDefaultAdapter(this);

		if (nfcAdapter == null) {
			Toast.makeText(this, "NFC is not available", Toast.LENGTH_LONG)
					.show();
			finish();
			return;
		}

		String text = ("Beam me up, Android!\n\n" + "Beam Time: " + System
				.currentTimeMillis());

		NdefMessage message = new NdefMessage(new NdefRecord[] { NdefRecord.createApplicationRecord("com.landicorp.andcomlib") });
		nfcAdapter.setNdefPushMessage(message, this);
	}
	
	@Override
	public NdefMessage createNdefMessage(NfcEvent event) {
		Logger.log(TAG, "createNdefMessage...");
		String text = ("Beam me up, Android!\n\n" + "Beam Time: " + System
				.currentTimeMillis());

		// Each call builds a fresh message: an application record first, then a fixed URI record.
		NdefMessage msg = new NdefMessage(new NdefRecord[] {
				NdefRecord.createApplicationRecord("com.landicorp.andcomlib"),
				NdefRecord.createUri("http://www.baidu.com")
				});
		return msg;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Logger.log(TAG, "onPause");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Logger.log(TAG, "onStop");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.log(TAG, "onDestroy");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Logger.log(TAG, "onStart");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Logger.log(TAG, "onRestart");
	}
	
	/**
	 * Non-null only between registerNfcReceiver and unregisterNfcReceiver; the null checks make a
	 * repeated call to either method do nothing.
	 */
	NfcReceiver receiver = null;
	
	public void registerNfcReceiver() {
		if (receiver == null) {
			Logger.log(TAG, "registerBluetoothLeReceiver...");
			receiver = new NfcReceiver();
			IntentFilter nfcBroadcastReceiverFilter = new IntentFilter();
			nfcBroadcastReceiverFilter.setPriority(1000);
			nfcBroadcastReceiverFilter
					.addAction("android.permission.NFC");
			this.registerReceiver(receiver, nfcBroadcastReceiverFilter);
		}
	}

	public void unregisterNfcReceiver() {
		if (receiver != null) {
			Logger.log(TAG, "unregisteredBluetoothLeReceiver...");
			unregisterReceiver(receiver);
			receiver = null;
		}
	}
	
	class NfcReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Intents with any other action are ignored.
			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()) ) {
				processIntent(intent);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.log(TAG, "onResume");
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
			processIntent(getIntent());
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		Logger.log(TAG, "onNewIntent");
		// Replacing the stored intent lets the onResume that follows see the new action through
		// getIntent().
		setIntent(intent);
	}

	/**
	 * Expects the intent to carry at least one NDEF message with a first record; a missing extra
	 * or an empty array makes the indexing throw. The payload bytes are decoded with the platform
	 * default charset.
	 */
	void processIntent(Intent intent) {
		Logger.log(TAG, "processIntent");
		Parcelable[] messages = intent
				.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		NdefMessage msg = (NdefMessage) messages[0];
		Logger.log(TAG, new String(msg.getRecords()[0].getPayload()));
	}
}
