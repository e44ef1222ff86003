/*
 * Exercises saving and loading of communication parameters under Robolectric. One test writes an
 * audio parameter set through CommParameter.save and reads it back with load. Another test reads a
 * calibration file that holds one section per phone model. It builds that XML with Build.MODEL, so
 * load must pick the section for the emulated device and skip the other one. A last test reads the
 * parameter XML files bundled as classpath resources. Every file is written to a temporary folder,
 * so nothing carries over between tests.
 */
package com.landicorp.robert.comm.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.landicorp.bluetooth.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.ParamLoader;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.setting.CommParamLoader;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommParameterTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void savedParametersLoadBack() {
		AudioCommParam audio = new AudioCommParam();
		audio.XCP_setSendVolume(0.2f);
		audio.XCP_setRecvBaud((short) 1837);
		audio.XCP_setVoltage((short) 250);
		audio.XCP_setAudioSource(6);
		audio.XCP_setPlaySampleFrequency(48000);
		// TestApp/m does not exist under the fresh temporary root, yet save is expected to
		// succeed.
		String path = new File(dir.getRoot(), "TestApp/m/m.xml").getPath();
		assertTrue(new CommParameter(audio, CommParameter.CommParamType.TYPE_AUDIOJACK).save(path));

		CommParameter loaded = new CommParameter();
		assertTrue(loaded.load(path));
		// Everything up to the last '{' is stripped, so only the text after the brace is compared.
		assertEquals(audio.toString().replaceAll(".*\\{", ""), loaded.getAudioCommParam().toString().replaceAll(".*\\{", ""));
	}

	@Test
	public void calibrationFileTakesThisPhonesSectionAndMissingFileFails() throws Exception {
		// written the way 002's CalibrationUploader writes it
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><params>"
				+ "<audio class=\"com.landicorp.robert.comm.setting.AudioCommParam\">"
				+ " <phone manufacturer = \"x\" model=\"other\">\r\n \t<Voltage type=\"short\">60</Voltage>\r\n </phone>"
				+ " <phone model=\"" + Build.MODEL + "\">\r\n \t<Wave type=\"int\">2</Wave>\r\n"
				+ " \t<SendVolume type=\"float\">0.2</SendVolume>\r\n \t<Voltage type=\"short\">15</Voltage>\r\n"
				+ " \t<FrameLength type =\"short\">256</FrameLength>\r\n </phone></audio></params>";
		// The XML above puts spaces around '=' and CRLF-tab whitespace between elements, so the
		// parser must accept both. The other phone's Voltage of 60 must not reach the result.
		File file = dir.newFile("adapter.xml");
		FileOutputStream out = new FileOutputStream(file);
		out.write(xml.getBytes("UTF-8"));
		out.close();

		CommParameter params = new CommParameter();
		assertTrue(params.load(file.getPath()));
		AudioCommParam audio = params.getAudioCommParam();
		assertEquals(2, audio.XCP_getWave());
		assertEquals(0.2f, audio.XCP_getSendVolume(), 0f);
		assertEquals(15, audio.XCP_getVoltage());
		assertEquals(256, audio.XCP_getFrameLength());
		// SendBaud appears in neither section, so this checks the value the loaded parameters hold
		// for a field the file does not list.
		assertEquals(3675, audio.XCP_getSendBaud());

		// A missing file makes load return false instead of throwing.
		assertFalse(params.load(new File(dir.getRoot(), "none.xml").getPath()));
	}

	@Test
	public void bundledParameterFilesLoad() {
		// The constructor argument names the section element, as 'audio' does in the calibration
		// XML above.
		BluetoothCommParam bt = new ParamLoader<BluetoothCommParam>("bluetooth")
				.load("com/landicorp/liu/comm/api/BluetoothCommParams.xml");
		assertEquals(0, bt.XCP_getRfCommMethod());
		assertEquals(1000, bt.XCP_getSleepTime());
		assertEquals(1, bt.XCP_getNeedPair());

		AudioCommParam audio = new CommParamLoader<AudioCommParam>("audio")
				.LoadFromResource("com/landicorp/robert/comm/setting/M15CommParams.xml");
		assertEquals(3675, audio.XCP_getRecvBaud());
		assertEquals(Integer.valueOf(44100), audio.XCP_getRecordSampleFrequency());
	}
}
