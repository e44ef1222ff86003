/*
 * Drives UDiskActivity through its check button and ACTION_MEDIA_MOUNTED broadcasts, reading each
 * result from its log view. The disk path starts as null and stays null after another volume is
 * mounted. It becomes /mnt/udisk/ only after that volume's own mount. A later OTG mount adds its
 * own path without replacing the disk's.
 */
package com.landicorp.andcomlib;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.landicorp.test.MenuScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UDiskActivityTest {

	@Test
	public void showsTheDiskOnceItsMountIsBroadcast() throws Exception {
		UDiskActivity screen = MenuScreens.open(4, UDiskActivity.class);
		EditText log = screen.findViewById(ResourceIds.IdRes.uDiskLogView);
		screen.findViewById(ResourceIds.IdRes.uDiskCheckButton).performClick();
		// The first check, before any broadcast, must report no path and no mount.
		MenuScreens.waitUntil(() -> log.getText().toString().contains("this UDisk path : null"));
		assertTrue(log.getText().toString().contains("is Udisk mount: false"));

		// a mount of another volume changes nothing; the disk's own mount does
		screen.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/sdcard2")));
		// Waits on a condition that holds at once, before the check is clicked again.
		MenuScreens.waitUntil(() -> true);
		screen.findViewById(ResourceIds.IdRes.uDiskCheckButton).performClick();
		// At least eight lines means the second check has written its report, and its last line
		// must still show a null path.
		MenuScreens.waitUntil(() -> log.getLineCount() >= 8);
		assertTrue(log.getText().toString().endsWith("this UDisk path : null\r\n"));
		screen.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/udisk")));
		MenuScreens.waitUntil(() -> true);
		screen.findViewById(ResourceIds.IdRes.uDiskCheckButton).performClick();
		MenuScreens.waitUntil(() -> log.getText().toString().contains("this UDisk path : /mnt/udisk/"));
		assertTrue(log.getText().toString().contains("is Udisk mount: true"));

		// with the OTG disk mounted after it, each keeps its own path
		screen.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/udiskotg")));
		MenuScreens.waitUntil(() -> true);
		screen.findViewById(ResourceIds.IdRes.uDiskCheckButton).performClick();
		MenuScreens.waitUntil(() -> log.getText().toString().endsWith("this UDisk path : /mnt/udisk/\r\n")
				&& log.getText().toString().contains("this OTG path : /mnt/udiskotg/"));
	}
}
