/*
 * Presses FtpSimpleTestActivity's five buttons in order against LoopbackFtpServer on port 8989.
 * After each press it waits for the button's result in the log. It then checks that the uploaded
 * file arrived unchanged.
 */
package com.landicorp.fileload;

import static org.junit.Assert.assertArrayEquals;

import android.widget.EditText;

import com.landicorp.andcomlib.R;
import com.landicorp.test.MenuScreens;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FtpSimpleTestActivityTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void buttonsConnectLoginUploadLogoutDisconnect() throws Exception {
		byte[] content = new byte[70000];
		new Random(1).nextBytes(content);
		// The source file is written under /mnt/sdcard on the machine running the test and removed
		// in finally.
		File local = new File("/mnt/sdcard/tt.exe");
		local.getParentFile().mkdirs();
		Files.write(local.toPath(), content);
		File home = temp.newFolder();
		LoopbackFtpServer server = new LoopbackFtpServer(8989, "readCharacteristicNotification", "readCharacteristicNotification", home);
		try {
			FtpSimpleTestActivity screen = MenuScreens.open(16, FtpSimpleTestActivity.class);
			EditText log = screen.findViewById(R.id.et_log);
			int[] buttons = {R.id.btn_connect, R.id.btn_login, R.id.btn_upload, R.id.btn_logout, R.id.btn_disconnect};
			String[] shown = {"connect:0", "Login:true", "upload:0", "Logout:true", "disconnect:true"};
			for (int i = 0; i < buttons.length; i++) {
				screen.findViewById(buttons[i]).performClick();
				// Copied to a local that is never reassigned, so the lambda can capture it while i
				// changes.
				String expected = shown[i];
				MenuScreens.waitUntil(() -> log.getText().toString().contains(expected));
			}
			// The 70000 seeded bytes from /mnt/sdcard/tt.exe must arrive byte for byte under this
			// name.
			assertArrayEquals(content, Files.readAllBytes(new File(home, "robolectric/readCharacteristicNotification.exe").toPath()));
		} finally {
			server.close();
			local.delete();
		}
	}
}
