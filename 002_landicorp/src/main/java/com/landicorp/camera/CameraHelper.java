/*
 * Thin wrapper over the deprecated android.hardware.Camera API that counts the cameras, opens one
 * by index or the default one into the camera field, and fills a CameraInfo for a given index.
 */
package com.landicorp.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.landicorp.logcat.Logger;

@SuppressWarnings("deprecation")
public class CameraHelper {

    private static final String TAG = "acme_tag_andcomlib_Camera";

    Camera camera = null;

    /**
     * Asks the package manager whether the device reports a camera feature and logs the answer.
     */
    private boolean hasCamera(Context context) {
        PackageManager manager = context.getPackageManager();
        if (manager.hasSystemFeature("android.hardware.camera")) {
            Logger.info(TAG, "camera is exists");
            return true;
        } else {
            Logger.info(TAG, "camera is not exists");
            return false;
        }
    }

    @TargetApi(9)
    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    @TargetApi(9)
    public void openCamera(int cameraNum) {
        // Replaces any Camera reference held before without releasing it.
        camera = Camera.open(cameraNum);
    }

    public void openDefaultCamera() {
        camera = Camera.open();
    }

    @TargetApi(9)
    public void getCameraInfo(int cameraNum, Camera.CameraInfo info) {
        Camera.getCameraInfo(cameraNum, info);
    }
}
