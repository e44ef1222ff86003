package com.landicorp.apn;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

import com.landicorp.logcat.Logger;

/**
 * Sends a text message through SmsManager, and hands a multimedia message (an image with a
 * subject) to the device's messaging app, which alone may send MMS.
 */
public class MmsSender {
	private static String logTag = "landi_tag_andcomlib_MmsSender";
	Context context;

	public MmsSender(Context context) {
		this.context = context;
	}

	public void sendSms(String to, String body) {
		Logger.log(logTag, "sendSms to:" + to);
		SmsManager.getDefault().sendTextMessage(to, null, body, null, null);
	}

	/**
	 * @return false when no messaging app takes the message
	 */
	public boolean sendMms(String to, String url, String subject) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
		intent.putExtra("address", to);
		intent.putExtra("subject", subject);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			Logger.log(logTag, "sendMms: no messaging app");
			return false;
		}
	}
}
