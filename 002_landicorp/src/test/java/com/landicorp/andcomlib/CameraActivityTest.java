package com.landicorp.andcomlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.ViewGroup;
import android.widget.Button;

import com.landicorp.stubs.CameraStandIn;
import com.landicorp.test.MenuScreens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
	/**
	 * Serves as external storage, so saved pictures stay isolated and are deleted after the test.
	 */
	@Rule
	public TemporaryFolder sdCard = new TemporaryFolder();

	@Test
	public void previewsAndSavesAPicture() throws Exception {
		ShadowEnvironment.setExternalStorageDirectory(sdCard.getRoot().toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CameraStandIn.put();
		CameraActivity screen = MenuScreens.open(6, CameraActivity.class);
		ViewGroup layout = (ViewGroup) screen.cameraView.getParent();
		// The buttons are taken by position: children 1 and 2 of the camera view's parent are
		// preview and picture.
		Button preview = (Button) layout.getChildAt(1);
		Button pic = (Button) layout.getChildAt(2);
		assertEquals("PREVIEW", preview.getText().toString());

		preview.performClick();
		// Preview must open camera 0.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		pic.performClick();
		File folder = new File(sdCard.getRoot(), "LandiTest");
		// The picture is saved after the click returns, so the wait needs exactly one file with
		// content; list() is null until the folder exists.
		MenuScreens.waitUntil(() -> folder.list() != null && folder.list().length == 1
				&& folder.listFiles()[0].length() > 0);
		assertTrue(folder.list()[0].matches("\\d{14}\\.jpg"));
	}
}
