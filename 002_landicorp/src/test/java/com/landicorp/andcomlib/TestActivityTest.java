/*
 * Opens TestActivity through MenuScreens and checks that its button reads "Test" and reacts to a
 * click.
 */
package com.landicorp.andcomlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.landicorp.test.MenuScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

	@Test
	public void opensFromTheMenuWithItsButton() {
		TestActivity screen = MenuScreens.open(12, TestActivity.class);
		assertEquals("Test", screen.button.getText().toString());
		// performClick returns true only when an OnClickListener is set, so this fails if the
		// button has none.
		assertTrue(screen.button.performClick());
	}
}
