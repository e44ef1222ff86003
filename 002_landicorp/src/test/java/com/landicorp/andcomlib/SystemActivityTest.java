/*
 * Works the system test screen's buttons: device info, sleep time, screen-off timeout, a wake-up
 * alarm and screen unlock. Sleep time is set in seconds and read back in milliseconds. Buttons
 * that ask for a number open an alert dialog. answer types into that dialog, presses OK and drains
 * the main looper, so the listener has run before the test checks settings or alarms.
 */
package com.landicorp.andcomlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.landicorp.test.MenuScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class SystemActivityTest {

	@Test
	public void setsAndReadsSleepTimeAlarmAndWakesTheScreen() throws Exception {
		SystemActivity screen = MenuScreens.open(10, SystemActivity.class);
		EditText log = screen.findViewById(ResourceIds.IdRes.systemLogView);
		screen.findViewById(ResourceIds.IdRes.systemDeviceInfoButton).performClick();
		// Under Robolectric the device model reads as robolectric.
		MenuScreens.waitUntil(() -> log.getText().toString().contains("设备型号：robolectric"));

		// 30 seconds must be stored and reported as 30000 ms.
		answer(ResourceIds.IdRes.systemSetSleepButton, screen, "30");
		screen.findViewById(ResourceIds.IdRes.systemQuerySleepButton).performClick();
		MenuScreens.waitUntil(() -> log.getText().toString().endsWith("30000 ms后进休眠\r\n"));
		// an empty answer keeps the sleep time
		answer(ResourceIds.IdRes.systemSetSleepButton, screen, "");
		// Read without a default, so the setting must still hold the earlier 30000.
		assertEquals(30000, Settings.System.getInt(screen.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
		answer(ResourceIds.IdRes.systemSetScreenSleepButton, screen, "45");
		// 45 seconds must give a 45000 ms screen-off timeout.
		MenuScreens.waitUntil(() -> Settings.System.getInt(screen.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0) == 45000);

		ShadowAlarmManager alarms = shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE));
		// Taken before answering, so the trigger time can be checked as now plus 60000 ms, with
		// 5000 ms of slack for the test's own run time.
		long now = System.currentTimeMillis();
		answer(ResourceIds.IdRes.systemSetAlarmButton, screen, "60");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The alarm must be RTC_WAKEUP so it fires even while the device sleeps.
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 60000) < 5000);
		// the alarm lights the screen
		alarm.operation.send();
		// The alarm is handled asynchronously, so this waits until a wake lock has been taken.
		MenuScreens.waitUntil(() -> ShadowPowerManager.getLatestWakeLock() != null);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		screen.findViewById(ResourceIds.IdRes.systemCancelAlarmButton).performClick();
		// Cancelling must remove the only scheduled alarm.
		assertNull(alarms.getNextScheduledAlarm());

		screen.findViewById(ResourceIds.IdRes.systemUnlockScreenButton).performClick();
		MenuScreens.waitUntil(() -> log.getText().toString().endsWith("取消锁屏\r\n"));
	}

	/**
	 * Each call expects the click to open a dialog whose view is a single EditText.
	 */
	private static void answer(int button, SystemActivity screen, String text) {
		screen.findViewById(button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the dialog hands the click to its listener through the main looper
		shadowOf(Looper.getMainLooper()).idle();
	}
}
