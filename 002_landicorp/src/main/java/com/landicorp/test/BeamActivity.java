/*
 * Runs an Activity that sends a MIME-typed NDEF message over Android Beam and reports when the
 * push completes. onCreate registers this activity as both the message source and the completion
 * listener, but only when an adapter exists and is enabled. The completion callback hands off to a
 * Handler that shows a toast. NDEF-discovered intents are logged by processIntent from onResume,
 * and an options menu item opens the system NFC sharing settings.
 */
package com.landicorp.test;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.landicorp.logcat.Logger;

import java.nio.charset.Charset;

public class BeamActivity extends Activity implements
		NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback {

	private static final String TAG = "landi_tag_andcomlib";

	private static final int MSG_MESSAGE_SENT = 1;

	NfcAdapter nfcAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Check for available NFC Adapter
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// Both early returns leave the callbacks unregistered, so this activity then offers no
		// message.
		if (nfcAdapter == null) {
			Logger.log(TAG, "NFC is not available on this device.");
			return;
		}
		if (nfcAdapter != null) {
			if (!nfcAdapter.isEnabled()) {
				Logger.log(TAG, "请在系统设置中先启用NFC功能！");
				return;

			}
		}
		Toast.makeText(this, "启动NFC注册成功...", Toast.LENGTH_SHORT).show();

		// Register callback to set NDEF message
		nfcAdapter.setNdefPushMessageCallback(this, this);

		// Register callback to listen for message-sent success
		nfcAdapter.setOnNdefPushCompleteCallback(this, this);
	}

	@Override
	public NdefMessage createNdefMessage(NfcEvent event) {
		
		Logger.log(TAG, "createNdefMessage");
		
		// The time is formatted as hours, minutes and seconds, e.g. 14:05:09, so the text differs
		// between pushes.
		Time time = new Time();
		time.setToNow();
		String text = ("Beam me up!" + "\n\n" + "Beam Time: " + time
				.format("%H:%M:%S"));
		NdefMessage msg = new NdefMessage(new NdefRecord[] { createTextRecord(
				"application/com.example.android.beam", text.getBytes()) });
		return msg;
	}

	@Override
	public void onNdefPushComplete(NfcEvent event) {
		Logger.log(TAG, "onNdefPushComplete");
		// Sending through the handler moves the toast onto the thread the handler is bound to.
		handler.obtainMessage(MSG_MESSAGE_SENT).sendToTarget();
	}

	/**
	 * This handler receives a message from onNdefPushComplete
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_MESSAGE_SENT:
				Toast.makeText(getApplicationContext(), "Message sent!",
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		Toast.makeText(this, "等待接受action信息...", Toast.LENGTH_SHORT).show();
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
			processIntent(getIntent());
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		Logger.log(TAG, "onNewIntent");
		// Stores the new intent so the onResume that follows reads it through getIntent().
		setIntent(intent);
	}

	/**
	 * Requires at least one NDEF message with a first record, otherwise the indexing throws; the
	 * payload is decoded with the platform default charset.
	 */
	void processIntent(Intent intent) {
		Logger.log(TAG, "processIntent");
		Parcelable[] messages = intent
				.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		NdefMessage msg = (NdefMessage) messages[0];
		Logger.log(TAG, new String(msg.getRecords()[0].getPayload()));
	}

	/**
	 * Despite its name, builds a MIME media record: the first argument becomes the type bytes in
	 * US-ASCII, the second is the payload, and the ID is empty. createNdefMessage passes its MIME
	 * type string and the text's bytes.
	 */
	public NdefRecord createTextRecord(String payload, byte[] payLoad) {
		byte[] langBytes = payload.getBytes(Charset.forName("US-ASCII"));

		NdefRecord record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
				langBytes, new byte[0], payLoad);

		return record;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Without an adapter no item is added, so the settings entry with id 0 is only reachable
		// on NFC devices.
		if (nfcAdapter == null) {
			return super.onCreateOptionsMenu(menu);
		}

		menu.add(Menu.NONE, 0, Menu.NONE, "NFC Sharing Settings");
		return true;
	}

	/*
	 * 处理menu被选中
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			startActivity(new Intent(Settings.ACTION_NFCSHARING_SETTINGS));
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
