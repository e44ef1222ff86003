/*
 * SurfaceView that shows a live camera preview, takes still pictures saved as JPEG files, and
 * records MP4 video, all written under savePath (the external storage root unless changed). In
 * dialog mode the view is placed in its own Dialog, which startPreview shows and stopPreview
 * dismisses. A camera must be opened before startPreview, and the preview started before
 * capturing. takePicture delivers JPEG bytes to jpegCallback, which decodes them and creates a
 * PictureSaver; captureAndWait polls that saver's done flag, and isPictureReady reports it.
 * Recording unlocks the camera for a MediaRecorder, and stopRecording or a failed start locks it
 * again.
 */
package com.landicorp.camera;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.landicorp.file.FileUtil;
import com.landicorp.logcat.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "acme_tag_andcomlib_Camera";
    private String savePath = null;
    private String alternatePath = null;
    /**
     * When true, jpegCallback starts a PictureSaver thread that writes the file; when false, only
     * the decoded bitmap is kept and done is set at once.
     */
    boolean saveInBackground = true;
    /**
     * Compared with mode in startPreview and stopPreview to decide whether the dialog is shown or
     * dismissed; the dialog constructor path sets mode to the same value.
     */
    public final char MODE_ONE = 0x01;
    public final char MODE_TWO = 0x02;
    private Dialog previewDialog = null;
    private MediaRecorder recorder = null;

    FileUtil fileHelper;
    private SurfaceHolder holder = null;
    private Camera camera = null;

    private int previewWidth;
    private int previewHeight;

    /**
     * Defaults to char 0, so a view built without dialog mode never shows the dialog unless
     * setMode changes it.
     */
    private char mode;

    private Bitmap picture = null;

    /**
     * Writes its bitmap to savePath plus a timestamped .jpg name, restarts the preview, then sets
     * done.
     */
    class PictureSaver extends Thread {
        /**
         * Polled from the waiting thread while this saver thread sets it.
         */
        private volatile boolean done = false;
        private Bitmap bitmap;

        public PictureSaver(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            if (!fileHelper.exists(savePath)) {
                fileHelper.makeDirs(savePath);
            }
            // The name is a year-to-second timestamp, so two captures in the same second share a
            // name; createNewFile then logs false and the FileOutputStream overwrites the file.
            String photoPath = savePath
                    + DateFormat.format("yyyyMMddHHmmss",
                    Calendar.getInstance(Locale.CHINA)) + ".jpg";
            File photo = new File(photoPath);
            try {
                Logger.info(TAG,
                        "create camera " + photo.getAbsolutePath() + " :"
                                + photo.createNewFile());
                BufferedOutputStream bufferOutputStream = new BufferedOutputStream(
                        new FileOutputStream(photo));
                try {
                    // JPEG quality 50 on the 0 to 100 scale.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50,
                            bufferOutputStream);
                    bufferOutputStream.flush();
                } finally {
                    bufferOutputStream.close();
                }
            } catch (IOException e) {
                Logger.error("Camera Log", "Save Pic Failed" + e.getMessage());
            } finally {
                // Runs even when saving fails, because takePicture leaves the preview stopped;
                // postInvalidate is the redraw request usable from this background thread.
                camera.startPreview();
                postInvalidate();
            }
            // Set only after the file is closed and the preview restarted, so waiters return after
            // both.
            done = true;
        }
    }

    /**
     * Replaced by the camera callback and read by the thread polling in captureAndWait or
     * isPictureReady.
     */
    private volatile PictureSaver saver;

    public CameraView(Context context, Boolean isDialogMode, int previewWidth,
                      int previewHeight) {
        super(context);
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        fileHelper = new FileUtil();
        init(context);
        // isDialogMode is unboxed here, so a null Boolean throws NullPointerException.
        if (isDialogMode) {
            initPreviewDialog(context);
            mode = 0x01;
        }

    }

    private void init(Context context) {
        this.holder = getHolder();
        this.holder.addCallback(this);
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The paths are set only when external storage is mounted; otherwise both stay null and
        // isStoragePathReady returns false.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            this.savePath = getStoragePath();
            this.alternatePath = getStoragePath();
        }
    }

    private String getStoragePath() {
        File externalPath = Environment.getExternalStorageDirectory();
        // The trailing separator lets file names be appended directly.
        return externalPath.getAbsolutePath() + File.separator;
    }

    private void initPreviewDialog(Context context) {
        previewDialog = new Dialog(context);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT, 1.0F));
        // The view puts itself inside the dialog's layout, so the dialog displays this preview
        // surface.
        linearLayout.addView(this);
        previewDialog.setContentView(linearLayout);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Opens camera index 0 into the camera field, replacing any reference held before; the result
     * tells whether a Camera object came back.
     */
    public boolean openDefaultCamera() {
        camera = Camera.open(0);
        if (camera == null) {
            return false;
        } else {
            return true;
        }
    }

    public boolean openCamera(int cameraNum) {
        camera = Camera.open(cameraNum);
        if (camera == null) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Requires an opened camera, since the parameters are read from it before any null check.
     */
    public void startPreview() {
        if (null != previewDialog && mode == MODE_ONE) {
            previewDialog.show();
        }
        Camera.Parameters parameters = camera.getParameters();
        // 每秒5帧
        parameters.setPreviewFrameRate(5);
        // 图片质量
        parameters.setPictureFormat(ImageFormat.JPEG);
        parameters.set("jpeg-quality", 100);

        // Prefers a supported size not above the requested shorter side; otherwise the first
        // supported size is used.
        Camera.Size previewSize = findBestPreviewSize(previewWidth,
                previewHeight);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);
        // Still pictures are fixed at 320x240 whatever preview size is chosen.
        parameters.setPictureSize(320, 240);
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH); // 开启闪光灯
        camera.setParameters(parameters);

        // 通过SurfaceView显示取景图
        try {
            // A failure here is only printed; the preview is still started.
            camera.setPreviewDisplay(holder);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (null != camera) {
            camera.startPreview();
        }
    }

    public void setMuted(boolean muted) {

    }

    /**
     * Blocks, polling every 50 ms, until jpegCallback has created a saver and it reports done.
     * Camera delivers callbacks to the looper of the thread that opened it, so calling this on
     * that thread would never return.
     */
    public void captureAndWait() {
        // Cleared first so a finished saver from an earlier capture cannot end the wait at once.
        saver = null;
        if (camera != null) {
            camera.takePicture(shutterCallback, rawCallback, jpegCallback);
        } else {
            return;
        }
        while (saver == null || !saver.done) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before returning without a picture.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * The flag stays set for later captures as well, not only this one.
     */
    public void captureAndWait(boolean saveInBackground) {
        this.saveInBackground = saveInBackground;
        captureAndWait();
    }

    public boolean isPictureReady() {
        if (saver != null && saver.done){
            return true;
        } else{
            return false;
        }
    }

    /**
     * Returns at once; callers poll isPictureReady to learn when the picture is done.
     */
    public void captureAsync() {
        saver = null;
        if (camera != null) {
            camera.takePicture(shutterCallback, rawCallback, jpegCallback);
        }
    }

    public void captureAsync(boolean saveInBackground) {
        this.saveInBackground = saveInBackground;
        captureAsync();
    }

    private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The decoded bitmap stays in picture after saving, holding the latest capture.
            picture = BitmapFactory.decodeByteArray(data, 0, data.length);
            saver = new PictureSaver(picture);
            if (saveInBackground) {
                saver.done = false;
                saver.start();
            } else {
                // No thread is started, so nothing is written to disk and the preview is not
                // restarted here.
                saver.done = true;
            }
        }
    };

    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
        }
    };

    Camera.PictureCallback rawCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

        }
    };

    public void stopPreview() {
        if (null != previewDialog && mode == MODE_ONE) {
            previewDialog.dismiss();
        }
        if (null != camera) {
            camera.stopPreview();
        }
    }

    // 释放摄像头
    public void releaseCamera() {
        // Nulling the field makes repeated calls do nothing.
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Returns false if the save directory is missing and cannot be created. The camera is unlocked
     * before setCamera so the recorder can use it. The MediaRecorder setters keep the required
     * order: sources, then output format, then encoders, size and rate, then output file before
     * prepare.
     */
    public boolean startRecording() {
        boolean result = true;
        if (!fileHelper.exists(savePath)) {
            if (!fileHelper.makeDirs(savePath)) {
                return false;
            }
        }
        recorder = new MediaRecorder();
        recorder.reset();
        if (camera != null) {
            camera.unlock();
            recorder.setCamera(camera);
        }
        recorder.setPreviewDisplay(holder.getSurface());
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setVideoSize(320, 240);
        recorder.setVideoFrameRate(15);
        // Same timestamp naming as pictures, with an .mp4 extension.
        String filePath = savePath
                + DateFormat.format("yyyyMMddHHmmss",
                Calendar.getInstance(Locale.CHINA)) + ".mp4";
        recorder.setOutputFile(filePath);
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            Logger.error("Camera.java[startRecord]", e.getMessage());
            e.printStackTrace();
            result = false;
            recorder.release();
            recorder = null;
            if (camera != null) {
                camera.lock();
            }
        }
        return result;
    }

    public boolean stopRecording() {
        boolean result = true;
        // With no recorder active this just returns true.
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (IllegalStateException e) {
                Logger.error("Camera.java[stopRecord]", e.getMessage());
                e.printStackTrace();
                result = false;
            } finally {
                // Release and relock happen whether or not stop succeeded.
                recorder.release();
                recorder = null;
                if (camera != null) {
                    camera.lock();
                }
            }
        }
        return result;
    }

    /**
     * Both paths must be set; savePath can be changed by setSavePath, while alternatePath is set
     * only in init.
     */
    public boolean isStoragePathReady() {
        if (this.savePath == null || alternatePath == null) {
            return false;
        }
        return true;
    }

    public void setMode(char mode) {
        this.mode = mode;
    }

    /**
     * 寻找最佳的Camera预览尺寸的算法
     */
    private Camera.Size findBestPreviewSize(int width, int height) {
        Camera.Size currentSize = null;
        // Sizes 1000 or more below the target are skipped by the loop; the fallback takes the
        // first supported size.
        int currentDiff = 1000; // 当前差异
        // When width equals height, width is the side compared.
        int widthOrHeight = width < height ? width : height;// 哪一边小
        boolean isWidth = true;
        if (widthOrHeight == width) {
            isWidth = true;
        } else {
            isWidth = false;
        }
        List<Camera.Size> ssizes = camera.getParameters()
                .getSupportedPreviewSizes();
        for (Camera.Size previewSize : ssizes) {
            // 首先寻找的是差异最小的。
            int currentWidthOrHeight = isWidth ? previewSize.width
                    : previewSize.height;
            int diff = widthOrHeight - currentWidthOrHeight;
            if (diff >= 0) {
                // The strict comparison keeps the earliest of sizes with equal differences.
                if (diff < currentDiff) {
                    currentDiff = diff;
                    currentSize = previewSize;
                }
            }
        }
        if (currentSize == null && !ssizes.isEmpty()) {
            currentSize = ssizes.get(0);
        }
        return currentSize;
    }

    @TargetApi(9)
    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    /**
     * Requires an opened camera.
     */
    private List<Integer> getSupportedPictureFormats2() {
        Camera.Parameters params = camera.getParameters();
        return params.getSupportedPictureFormats();
    }

    /**
     * The file name is appended with no separator, so the path must end with one.
     */
    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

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
}
