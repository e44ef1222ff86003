package com.landicorp.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.landicorp.fileload.LoopbackFtpServer;
import com.landicorp.mpos.reader.BasicReader;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.robert.comm.api.CommunicationManagerBase.CommunicationMode;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.setting.CommParamLoader;
import com.landicorp.stubs.ReaderAudioJack;
import com.landicorp.stubs.ReaderStandIn;
import com.landicorp.system.SystemInfo;
import com.landicorp.test.MenuScreens;
import com.landicorp.test.bluetooth.BluetoothNativeBaseTest;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** J27: calibration over the headset jack, the per-model XML, its upload to the FTP server. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationUploaderTest {

	/**
	 * Holds the server's home folder and the parameter file; both are deleted when the test ends.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@After
	public void tearDown() throws Exception {
		// Runs after every test, even a failing one, so singleton state set up in the test body
		// does not carry into later tests.
		BluetoothNativeBaseTest.forgetSingletons();
	}

	@Test
	public void calibratesWritesTheModelXmlAndUploadsIt() throws Exception {
		// External storage must read as mounted before the uploader writes its configuration file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ReaderAudioJack.plug(ReaderStandIn.put("00:11:22:33:44:88", "M15"));
		File home = temp.newFolder();
		// Success and error callbacks both feed this queue, so the assertion below takes whichever
		// arrives first and fails with the error text if calibration fails.
		LinkedBlockingQueue<String> shown = new LinkedBlockingQueue<>();
		// Port 0 lets the server pick a free port, read back through server.port;
		// try-with-resources closes it even when an assertion fails.
		try (LoopbackFtpServer server = new LoopbackFtpServer(0, "ftpuser", "secret", home)) {
			CalibrationUploader uploader = new CalibrationUploader(RuntimeEnvironment.getApplication()) {
				// Progress messages are dropped; only the final outcome is checked.
				@Override
				public void showMessage(String message) {
				}

				@Override
				public void showSuccess(String message) {
					shown.add(message);
				}

				@Override
				public void showError(int errorCode, String message) {
					shown.add(message);
				}
			};
			// Points the upload at the loopback server on the port it actually bound.
			uploader.setFtpServer("127.0.0.1", server.port);
			uploader.setFtpCredentials("ftpuser", "secret");
			uploader.setParamFilePath(new File(temp.getRoot(), "M15CommParams.xml").getPath());
			// The outcome is awaited on the queue for at most 60 seconds, so a run that never
			// reports fails the assertion with null instead of hanging.
			uploader.startCalibration();
			assertEquals("适配成功", shown.poll(60, TimeUnit.SECONDS));

			// Loads the written file through the loader's audio section; a frame length of 512
			// shows the calibrated parameters were stored.
			AudioCommParam read = new CommParamLoader<AudioCommParam>("audio").LoadFromFileSystem(CalibrationUploader.configXmlPath);
			assertEquals(512, read.XCP_getFrameLength());
			// AbstractReader reads that file back to open the reader on the headset jack
			BasicReader reader = BasicReader.getInstance();
			reader.initReader(RuntimeEnvironment.getApplication());
			DeviceInfo jack = new DeviceInfo();
			jack.setDevChannel(DeviceCommunicationChannel.AUDIOJACK);
			// Both open callbacks land in the same queue, so the poll below tells success from
			// failure by text.
			reader.openDeviceWithMode(CommunicationMode.MODE_DUPLEX, jack, new BasicReaderListeners.OpenDeviceListener() {
				@Override
				public void openSucc() {
					shown.add("open");
				}

				@Override
				public void openFail() {
					shown.add("open failed");
				}
			});
			// The queue is empty at this point because the calibration message was already taken,
			// so this waits for the open result alone.
			MenuScreens.waitUntil(() -> !shown.isEmpty());
			assertEquals("open", shown.poll());
			reader.release();
			byte[] xml = Files.readAllBytes(new File(CalibrationUploader.configXmlPath).toPath());
			// The XML must carry the phone's brand in the manufacturer attribute of its phone
			// element.
			assertTrue(new String(xml, "UTF-8").contains("<phone manufacturer = \"" + SystemInfo.getBrand() + "\""));
			// The server stores the upload under BackUploadAdapter, then a folder named after the
			// device model, as model.xml.
			File uploaded = new File(home, "BackUploadAdapter/" + SystemInfo.getModel() + "/" + SystemInfo.getModel() + ".xml");
			// Waiting for the client's disconnect makes sure the upload has finished before the
			// stored copy is compared.
			MenuScreens.waitUntil(() -> server.commands.contains("DISCONNECT"));
			assertArrayEquals(xml, Files.readAllBytes(uploaded.toPath()));
		}
	}
}
