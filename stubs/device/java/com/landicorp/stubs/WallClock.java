package com.landicorp.stubs;

import android.app.Application;
import java.time.Duration;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in part (Robolectric side of the mPOS card reader stand-in): time on the device. Robolectric
 * holds SystemClock still until a test idles the main looper; on a phone it runs. While a reader is
 * put, this thread moves SystemClock along with the wall clock, so the SDK's timed waits
 * (ConditionVariable.block(ms), delayed messages on its own loopers) end as they do on a phone.
 * It stops with ReaderStandIn.clear() or at the latest when the next test starts.
 */
final class WallClock extends Thread {

	private static WallClock running;

	private final Application app = RuntimeEnvironment.getApplication();

	private WallClock() {
		super("wall clock");
		setDaemon(true);
	}

	static synchronized void start(boolean on) {
		if (on && (running == null || running.app != RuntimeEnvironment.getApplication())) {
			running = new WallClock();
			running.start();
		} else if (!on && running != null) {
			running.interrupt();
			running = null;
		}
	}

	@Override
	public void run() {
		long last = System.nanoTime();
		try {
			// the application field itself: getApplication() would make one on the main thread
			while (!isInterrupted() && ReflectionHelpers.getStaticField(RuntimeEnvironment.class, "application") == app) {
				Thread.sleep(10);
				long now = System.nanoTime();
				ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
				last = now;
			}
		} catch (InterruptedException e) {
			// stopped
		}
	}
}
