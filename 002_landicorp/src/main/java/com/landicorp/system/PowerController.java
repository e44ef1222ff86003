/*
 * A single PowerController serves the whole process. Its constructor registers an in-app receiver
 * for ACTION_ALARM, so an alarm from setAlarm comes back as a broadcast and calls trigger to wake
 * the screen. cancelAlarm removes that alarm through the same PendingIntent. setScreenSleepTime
 * writes the timeout with setSleepTime and checks it with getSleepTime, repeating until the read
 * value matches.
 */
package com.landicorp.system;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.landicorp.logcat.Logger;

/**
 * Sleep time (the screen-off timeout), the keyguard, and an alarm that lights the screen.
 * Writing the timeout needs WRITE_SETTINGS.
 */
public class PowerController {
    private static final String LOG_TAG = "landi_tag_andcomlib_Power";
    private static final String ACTION_ALARM = "com.landicorp.system.POWER_ALARM";
    private static PowerController instance = null;
    Context context;
    AlarmManager alarmManager;
    PowerManager powerManager;
    KeyguardManager.KeyguardLock keyguardLock;
    PendingIntent alarmIntent;

    private PowerController(Context context) {
        // The application context is kept because the instance, and the receiver registered on it,
        // stay for the life of the process.
        this.context = context.getApplicationContext();
        alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        // The same action, package and request code 0 are used every time, so setAlarm and
        // cancelAlarm refer to one PendingIntent; setPackage sends the broadcast only to this app.
        alarmIntent = PendingIntent.getBroadcast(this.context, 0,
                new Intent(ACTION_ALARM).setPackage(this.context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                trigger();
            }
        };
        // From API 33 a receiver registered at runtime must say whether it is exported;
        // RECEIVER_NOT_EXPORTED means other apps cannot send this action to it.
        if (Build.VERSION.SDK_INT >= 33) {
            this.context.registerReceiver(alarmReceiver, new IntentFilter(ACTION_ALARM), Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(alarmReceiver, new IntentFilter(ACTION_ALARM));
        }
    }

    public static PowerController getInstance(Context context) {
        // Only the first call's context is used; contexts passed on later calls are ignored.
        if (instance == null) {
            instance = new PowerController(context);
        }
        return instance;
    }

    public void cancelScreenLock() {
        // The lock is made once and then reused, so every call disables the same keyguard lock.
        if (keyguardLock == null) {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            keyguardLock = keyguardManager.newKeyguardLock(LOG_TAG);
        }
        keyguardLock.disableKeyguard();
    }

    /** Sleeps after this many seconds without input. */
    public void setSleepTime(int seconds) {
        Logger.log(LOG_TAG, "setSleepTime:" + seconds);
        // The setting is stored in milliseconds, so 30 seconds becomes 30000.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, seconds * 1000);
    }

    /** In milliseconds; -1 when unknown. */
    public int getSleepTime() {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }

    /**
     * Sets the sleep time and reads it back, trying up to retries times.
     */
    public boolean setScreenSleepTime(int seconds, int retries) {
        // If retries is zero or less, nothing is written and the method returns false.
        for (int i = 0; i < retries; i++) {
            setSleepTime(seconds);
            // The check compares milliseconds: asking for 60 seconds passes only when 60000 is
            // read back.
            if (getSleepTime() == seconds * 1000) {
                return true;
            }
        }
        return false;
    }

    /** Lights the screen after this many seconds; a new alarm replaces the old one. */
    public void setAlarm(int seconds) {
        // The 1000L keeps the product a long; 3,000,000 seconds would overflow an int. RTC_WAKEUP
        // fires at that wall-clock time even if the device is asleep.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000L, alarmIntent);
    }

    public void cancelAlarm() {
        alarmManager.cancel(alarmIntent);
    }

    /** Lights the screen now, for five seconds. */
    public void trigger() {
        Logger.log(LOG_TAG, "trigger");
        // ACQUIRE_CAUSES_WAKEUP turns the screen on rather than only keeping it on. The timed
        // acquire releases itself after 5000 ms, so nothing calls release.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, LOG_TAG);
        wakeLock.acquire(5000);
    }
}
