package com.landicorp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the phone's camera (a device, which cannot be had here), on Robolectric's ShadowCamera:
 * put() adds a back camera, id 0, that also previews at 176x144 (which fits CameraActivity's 300 pixel
 * view); ShadowCamera takes the pictures.
 */
public class CameraStandIn {

	public static void put() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		Camera camera = Camera.open(0);
		Camera.Parameters parameters = camera.getParameters();
		shadowOf(parameters).addSupportedPreviewSize(176, 144);
		camera.setParameters(parameters);
		camera.release();
	}
}
