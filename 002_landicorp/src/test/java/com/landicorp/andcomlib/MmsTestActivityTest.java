/*
 * Presses the SMS and MMS buttons of the messaging test screen. The SMS goes through the
 * SmsManager shadow, which is where its destination and text are read back. The MMS is handed to
 * another app as a send intent, and the test checks its address, subject and attached stream.
 */
package com.landicorp.andcomlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.SmsManager;

import com.landicorp.test.MenuScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class MmsTestActivityTest {

	@Test
	public void sendsTheSmsAndHandsTheMmsToTheMessagingApp() throws Exception {
		MmsTestActivity screen = MenuScreens.open(1, MmsTestActivity.class);
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// No SMS has been sent yet, so the values read after the click come from the button.
		assertNull(sms.getLastSentTextMessageParams());
		screen.findViewById(ResourceIds.IdRes.mmsSendSmsButton).performClick();
		assertEquals("10086", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("hello", sms.getLastSentTextMessageParams().getText());

		screen.findViewById(ResourceIds.IdRes.mmsSendMmsButton).performClick();
		Intent[] sent = new Intent[1];
		// The intent may start after the click returns; the one-element array lets the lambda keep
		// the intent it found.
		MenuScreens.waitUntil(() -> (sent[0] = shadowOf(screen).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_SEND, sent[0].getAction());
		assertEquals("13900000000", sent[0].getStringExtra("address"));
		assertEquals("彩信测试", sent[0].getStringExtra("subject"));
		// The stream must be the URI string exactly as the screen builds it, double slash
		// included.
		assertEquals("file://mnt/sdcard//readCharacteristicNotification.jpg",
				sent[0].getParcelableExtra(Intent.EXTRA_STREAM).toString());
	}
}
