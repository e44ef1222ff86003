/*
 * Opens DebugDialog over the menu activity, clicks its button and checks that a message containing
 * DDDD was logged under landi_tag_. ViewFetcher then searches the same activity. Its results must
 * include the dialog's button and give the dialog window's decor view as that button's root.
 * findScrollableParent must find a scrollable parent for the menu list and none for the button.
 */
package com.landicorp.test;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.landicorp.andcomlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DebugDialogTest {

	@Test
	public void dialogButtonLogsAndViewFetcherFindsIt() {
		Activity activity = Robolectric.buildActivity(THandlerThread.class).setup().get();
		DebugDialog dialog = new DebugDialog(activity);
		dialog.show();
		Button button = (Button) dialog.findViewById(R.id.button);
		button.performClick();
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("landi_tag_")) {
			// Any entry under the tag that contains DDDD is enough, and other entries under the
			// same tag are ignored.
			logged |= item.msg.contains("DDDD");
		}
		assertTrue(logged);

		ViewFetcher fetcher = new ViewFetcher(activity);
		ArrayList<Button> buttons = fetcher.getViewsOfType(Button.class);
		assertTrue(buttons.contains(button));
		// The dialog has its own window, so the root of its button is the dialog's decor view, not
		// the activity's.
		assertSame(dialog.getWindow().getDecorView(), fetcher.getRootView(button));
		// the menu list scrolls; the dialog's button has no scrolling parent
		View list = activity.findViewById(R.id.mainListView);
		// A view that scrolls counts as its own scrollable parent.
		assertSame(list, fetcher.findScrollableParent(list));
		assertNull(fetcher.findScrollableParent(button));
	}
}
