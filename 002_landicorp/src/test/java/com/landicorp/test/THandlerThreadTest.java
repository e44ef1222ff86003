/*
 * Checks the main menu activity THandlerThread. Its list has 20 entries, and clicking one starts
 * the matching screen. Starting the activity also makes a worker connect to a server on port 5000.
 */
package com.landicorp.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.landicorp.andcomlib.R;
import com.landicorp.andcomlib.SensorActivity;
import com.landicorp.communication.LoopbackEchoServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class THandlerThreadTest {

	@Test
	public void menuOpensTheScreenOfAnEntry() {
		THandlerThread activity = Robolectric.buildActivity(THandlerThread.class).setup().get();
		ListView list = activity.findViewById(R.id.mainListView);
		assertEquals(20, list.getAdapter().getCount());
		// The label at index 9 is the entry that the click below opens.
		assertEquals("传感器测试", list.getAdapter().getItem(9));

		// performItemClick with a null view passes position and id 9. The started intent is read
		// back from the activity shadow rather than launched.
		list.performItemClick(null, 9, 9);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SensorActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void workerConnectsToTheServer() throws Exception {
		// The echo server listens on the fixed port 5000, which the worker connects to. accepted
		// counts incoming connections, so waiting for at least one shows that the worker reached
		// it.
		try (LoopbackEchoServer server = new LoopbackEchoServer(5000)) {
			Robolectric.buildActivity(THandlerThread.class).setup();
			MenuScreens.waitUntil(() -> server.accepted.get() >= 1);
		}
	}
}
