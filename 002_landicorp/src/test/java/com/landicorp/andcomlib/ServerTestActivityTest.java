/*
 * Clicks the server test screen's rows for start, stop, bind and unbind. Each effect is checked
 * against the application shadow's records of started, stopped, bound and unbound services.
 */
package com.landicorp.andcomlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.landicorp.server.test.MyTestServer;
import com.landicorp.test.MenuScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ServerTestActivityTest {

	@Test
	public void startsStopsBindsAndUnbindsTheServer() {
		ServerTestActivity screen = MenuScreens.open(17, ServerTestActivity.class);
		ListView rows = screen.findViewById(ResourceIds.IdRes.serverListView);
		ShadowApplication app = shadowOf(screen.getApplication());
		// unbinding before any bind is ignored
		rows.performItemClick(null, 3, 3);
		rows.performItemClick(null, 0, 0);
		// Start and stop must both target MyTestServer.
		assertEquals(MyTestServer.class.getName(), app.getNextStartedService().getComponent().getClassName());
		rows.performItemClick(null, 1, 1);
		assertEquals(MyTestServer.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		rows.performItemClick(null, 2, 2);
		// The bind must use the screen's own connection object.
		assertTrue(app.getBoundServiceConnections().contains(screen.serviceConnection));
		rows.performItemClick(null, 3, 3);
		// Exactly one unbind is recorded, so the unbind clicked before binding added none.
		assertEquals(1, app.getUnboundServiceConnections().size());
		assertTrue(app.getBoundServiceConnections().isEmpty());
	}
}
