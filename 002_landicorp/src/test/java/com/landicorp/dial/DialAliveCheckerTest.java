/*
 * Checks that isDialAlive reports false when no call has been placed.
 */
package com.landicorp.dial;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialAliveCheckerTest {

	@Test
	public void noCallIsAlive() {
		assertFalse(new DialAliveChecker().isDialAlive());
	}
}
