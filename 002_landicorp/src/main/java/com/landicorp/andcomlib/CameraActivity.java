/*
 * Builds a camera test screen in code: a vertical layout holds a CameraView, with a preview button
 * and a capture button under it. Preview opens the default camera, mutes and starts preview on the
 * UI thread. Capture unmutes and calls captureAndWait on a new thread so the wait does not block
 * the UI. Captures are saved under a LandiTest folder below the SD card path, and onDestroy stops
 * preview and releases the camera.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.landicorp.camera.CameraView;
import com.landicorp.logcat.Logger;
import com.landicorp.storage.SdCardHelper;

public class CameraActivity extends Activity {
    /**
     * 摄像头视图
     */
    CameraView cameraView;
    /**
     * 预览按钮
     */
    Button previewButton;
    /**
     * 拍照按钮
     */
    Button picButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cameraView = new CameraView(this, false, 300, 300);
        Logger.log("landi_tag", "SDPATH：" + new SdCardHelper().getSdCardPath());
        // The folder name is joined directly onto the returned path, so the path needs a trailing
        // separator for LandiTest to be a subfolder.
        cameraView.setSavePath(new SdCardHelper().getSdCardPath() + "LandiTest/");
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // These 150 by 150 layout params size the view in the layout.
        cameraView.setLayoutParams(new ViewGroup.LayoutParams(150, 150));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(cameraView);
        previewButton = new Button(this);
        previewButton.setLayoutParams(new ViewGroup.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        picButton = new Button(this);
        previewButton.setText("PREVIEW");
        picButton.setText("PIC");
        picButton.setLayoutParams(new ViewGroup.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Listeners are attached after both buttons exist, or setOnClickListener would hit null.
        setListeners();
        layout.addView(previewButton);
        layout.addView(picButton);
        setContentView(layout);
    }

    private void initViews() {
        picButton = (Button) findViewById(R.id.btn_pic);
        previewButton = (Button) findViewById(R.id.btn_preview);
    }

    private void setListeners() {
        previewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.log("landi_tag",
                        "openCamera:" + cameraView.openDefaultCamera());
                // Muting is set before preview starts; the capture handler turns it off again
                // before capturing.
                cameraView.setMuted(true);
                cameraView.startPreview();
            }
        });
        picButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread() {
                    public void run() {
                        super.run();
                        cameraView.setMuted(false);
                        cameraView.captureAndWait();
                    }
                }.start();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Preview is stopped before the camera is released.
        cameraView.stopPreview();
        cameraView.releaseCamera();
    }
}
