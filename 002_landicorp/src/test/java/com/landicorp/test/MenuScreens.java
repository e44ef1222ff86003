package com.landicorp.test;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.landicorp.andcomlib.R;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Opens a screen the way the main menu does, and waits for what its worker threads post back.
 */
public class MenuScreens {

	public static <T extends Activity> T open(int position, Class<T> screen) {
		THandlerThread menu = Robolectric.buildActivity(THandlerThread.class).setup().get();
		ListView list = menu.findViewById(R.id.mainListView);
		list.performItemClick(null, position, position);
		Intent started = shadowOf(menu).getNextStartedActivity();
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	/** Runs the main looper until the condition holds; fails after 20 s. */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
