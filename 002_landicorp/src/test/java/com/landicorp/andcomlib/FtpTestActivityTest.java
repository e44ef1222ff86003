/*
 * Runs the FTP test screen against an in-process loopback server. The upload test first types a
 * wrong password and waits for the failure code. It then types the right one and checks that each
 * seeded log file arrives unchanged under task/0000000/ followed by the device id. The Wi-Fi test
 * presses the Wi-Fi button and waits until the test network is configured. It then marks Wi-Fi
 * connected through the connectivity shadow and waits for the screen to report the join.
 */
package com.landicorp.andcomlib;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import com.landicorp.fileload.LoopbackFtpServer;
import com.landicorp.logcat.PathResolver;
import com.landicorp.system.SystemInfo;
import com.landicorp.test.MenuScreens;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class FtpTestActivityTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void uploadsTheLogFolderToTheTypedServer() throws Exception {
		// Seeds the log folder the screen uploads with a short text file and a 30000-byte file of
		// zeros.
		File logs = new File(PathResolver.getLogPath());
		logs.mkdirs();
		Files.write(new File(logs, "a_log.txt").toPath(), "first log\n".getBytes());
		Files.write(new File(logs, "b_log.txt").toPath(), new byte[30000]);
		File home = temp.newFolder();
		// Port 0 picks a free port; the finally block closes the server even if a wait times out.
		LoopbackFtpServer server = new LoopbackFtpServer(0, "tester", "secret", home);
		try {
			FtpTestActivity screen = MenuScreens.open(11, FtpTestActivity.class);
			EditText log = screen.findViewById(R.id.ftpLogView);
			((EditText) screen.findViewById(R.id.ipEditText)).setText("127.0.0.1");
			((EditText) screen.findViewById(R.id.portEditText)).setText(String.valueOf(server.port));
			((EditText) screen.findViewById(R.id.userEditText)).setText("tester");
			((EditText) screen.findViewById(R.id.passWordEditText)).setText("wrong");
			screen.findViewById(R.id.startFtpTestButton).performClick();
			// A wrong password must make the screen report result code 4.
			MenuScreens.waitUntil(() -> log.getText().toString().contains("iRet = 4"));

			((EditText) screen.findViewById(R.id.passWordEditText)).setText("secret");
			screen.findViewById(R.id.startFtpTestButton).performClick();
			// The log keeps earlier text, so this waits for the code 0 line that only the second
			// run writes.
			MenuScreens.waitUntil(() -> log.getText().toString().contains("iRet = 0"));
			// Uploaded logs land under task/0000000/ followed by the device id.
			File uploaded = new File(home, "task/0000000/" + SystemInfo.getDeviceId());
			for (String name : new String[] {"a_log.txt", "b_log.txt"}) {
				assertArrayEquals(Files.readAllBytes(new File(logs, name).toPath()),
						Files.readAllBytes(new File(uploaded, name).toPath()));
			}
		} finally {
			server.close();
		}
	}

	@Test
	public void wifiButtonJoinsTheTestNetwork() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi starts off so the button has to enable it.
		wifi.setWifiEnabled(false);
		FtpTestActivity screen = MenuScreens.open(11, FtpTestActivity.class);
		EditText log = screen.findViewById(R.id.ftpLogView);
		screen.findViewById(R.id.wifiButton).performClick();
		// the access point: the link comes up once the network is configured and enabled
		MenuScreens.waitUntil(() -> {
			for (WifiConfiguration conf : wifi.getConfiguredNetworks()) {
				// Android stores SSIDs wrapped in quotes, so the comparison includes the quote
				// characters.
				if (conf.SSID.equals("\"TCS11\"")) {
					return true;
				}
			}
			return false;
		});
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports Wi-Fi as connected; only then can the screen log the join as successful.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		MenuScreens.waitUntil(() -> log.getText().toString().contains("连接WIFI：true"));
	}
}
