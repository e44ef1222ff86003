/*
 * Tests the two NFC Beam screens, BeamActivity and Beam, through Robolectric's NfcAdapter shadow.
 * Tests that need NFC first declare both the hardware and the NFC feature. They then open a screen
 * and inspect what it registered with the adapter: BeamActivity sets itself as the push-message
 * callback and a completion callback, while Beam sets a fixed push message. Receiving is tested by
 * starting the screen again with an NDEF_DISCOVERED intent that carries the sent message, and then
 * finding its text in the log under the screen's tag.
 */
package com.landicorp.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BeamActivityTest {

	@Test
	public void beamsATimedTextAndLogsTheTextItReceives() {
		withNfc();
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
		// with NFC switched off nothing is offered
		shadowOf(adapter).setEnabled(false);
		// Menu position 15 opens BeamActivity. With the adapter disabled, no push callback is set.
		MenuScreens.open(15, BeamActivity.class);
		assertNull(shadowOf(adapter).getNdefPushMessageCallback());

		shadowOf(adapter).setEnabled(true);
		BeamActivity screen = MenuScreens.open(15, BeamActivity.class);
		// The activity itself is the callback, so the test can build a message through the shadow.
		assertSame(screen, shadowOf(adapter).getNdefPushMessageCallback());
		// The NfcEvent argument is passed as null, so building the message must not depend on it.
		NdefMessage sent = shadowOf(adapter).getNdefPushMessageCallback().createNdefMessage(null);
		NdefRecord record = sent.getRecords()[0];
		assertEquals("application/com.example.android.beam", new String(record.getType()));
		// The payload ends with a time of day as two-digit hours, minutes and seconds, so the test
		// matches a pattern instead of a fixed string.
		assertTrue(new String(record.getPayload()).matches("Beam me up!\n\nBeam Time: \\d\\d:\\d\\d:\\d\\d"));
		shadowOf(adapter).getOnNdefPushCompleteCallback().onNdefPushComplete(null);
		// The main looper is idled so any toast the completion callback posts is shown before the
		// latest toast is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Message sent!", ShadowToast.getTextOfLatestToast());

		// the other device's beam arrives as an NDEF intent
		Intent received = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {sent});
		// Building the screen with this intent runs it through create and resume. After that, the
		// payload text must be in the log under landi_tag_andcomlib.
		Robolectric.buildActivity(BeamActivity.class, received).setup();
		assertTrue(logged("landi_tag_andcomlib", new String(record.getPayload())));
	}

	@Test
	public void beamClosesWithoutNfc() {
		// This test declares no NFC, so Beam finishes itself during setup and shows a toast.
		Beam closed = Robolectric.buildActivity(Beam.class).setup().get();
		assertTrue(closed.isFinishing());
		assertEquals("NFC is not available", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void beamPushesTheAppAndLogsAReceivedMessage() {
		withNfc();
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
		shadowOf(adapter).setEnabled(true);
		Beam beam = Robolectric.buildActivity(Beam.class).setup().get();
		// Beam pushes an Android application record naming this package. The check compares it as
		// an NdefRecord value.
		assertEquals(NdefRecord.createApplicationRecord("com.landicorp.andcomlib"),
				shadowOf(adapter).getNdefPushMessage().getRecords()[0]);
		// The message Beam offers is handed to a new Beam as if it had been received. The logged
		// text is the package name from the application record.
		NdefMessage offered = beam.createNdefMessage(null);
		Intent received = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {offered});
		Robolectric.buildActivity(Beam.class, received).setup();
		assertTrue(logged("landi_tag_andcomlib_Beam", "com.landicorp.andcomlib"));
	}

	private static void withNfc() {
		// Sets both the adapter shadow's hardware flag and the package manager feature, so
		// getDefaultAdapter returns an adapter and feature checks pass.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
	}

	/**
	 * True when any log entry under the tag has exactly the given message text.
	 */
	private static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.equals(text)) {
				return true;
			}
		}
		return false;
	}
}
