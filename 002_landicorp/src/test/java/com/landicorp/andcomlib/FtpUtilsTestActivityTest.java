package com.landicorp.andcomlib;

import static org.junit.Assert.assertFalse;

import android.widget.ListView;

import com.landicorp.fileload.LoopbackFtpServer;
import com.landicorp.test.MenuScreens;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FtpUtilsTestActivityTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void listRowsConnectLoginListMakeFoldersDisconnect() throws Exception {
		File home = temp.newFolder();
		new File(home, "app").mkdir();
		try (LoopbackFtpServer server = new LoopbackFtpServer(8989, "test", "test", home)) {
			FtpUtilsTestActivity screen = Robolectric.buildActivity(FtpUtilsTestActivity.class).setup().get();
			ListView rows = screen.findViewById(R.id.operationList);
			rows.performItemClick(null, 0, 0);
			// each row ends when the client has read the last reply (a row started before would read it);
			// connect still checks its 220 after reading it, so its end is its log line
			MenuScreens.waitUntil(() -> ShadowLog.getLogsForTag("landi_tag_andcomlib_BluetoothLeActivity").stream()
					.anyMatch(item -> item.msg.equals("__ftpConnect:0")));
			rows.performItemClick(null, 1, 1);
			// login ends by setting binary mode
			MenuScreens.waitUntil(() -> server.commands.contains("TYPE 200") && screen.ftpUtils.getReplyCode() == 200);
			rows.performItemClick(null, 2, 2);
			MenuScreens.waitUntil(() -> server.commands.contains("LIST 226") && screen.ftpUtils.getReplyCode() == 226);
			rows.performItemClick(null, 3, 3);
			// made, then entered
			MenuScreens.waitUntil(() -> new File(home, "test/adb/debug/dddd/asd/vb").isDirectory()
					&& screen.ftpUtils.getReplyCode() == 250);
			rows.performItemClick(null, 4, 4);
			MenuScreens.waitUntil(() -> server.commands.contains("DISCONNECT"));
			assertFalse(screen.ftpUtils.isConnected());
		}
	}
}
