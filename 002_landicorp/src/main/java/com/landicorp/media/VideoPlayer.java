/*
 * Shows a video in an AlertDialog: each play() builds a new VideoView with a MediaController,
 * starts it, and sets it as the view of a newly built dialog. stop() ends playback and dismisses
 * that dialog, while pause() leaves it showing.
 */
package com.landicorp.media;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayer {
    Context context;
    VideoView videoView = null;
    Dialog dialog = null;
    AlertDialog.Builder dialogBuilder = null;

    public VideoPlayer(Context context) {
        this.context = context;
    }

    /**
     * False before the first play().
     */
    public boolean isPlaying() {
        boolean result = false;
        if (videoView != null) {
            result = videoView.isPlaying();
        }
        return result;
    }

    public void play(String fileName) {
        startVideo(fileName);
        showDialog();
    }

    /**
     * 暂停播放
     */
    public void pause() {
        if (videoView != null) {
            videoView.pause();
        }
    }

    /**
     * 停止播放并关闭弹窗
     */
    public void stop() {
        if (videoView != null) {
            videoView.stopPlayback();
            dismissDialog();
        }
    }

    private void startVideo(String fileName) {
        if (videoView != null) {
            // A previous view is stopped and its dialog dismissed before being replaced, so only
            // one dialog shows at a time.
            stop();
            videoView = null;
        }
        if (videoView == null) {
            videoView = new VideoView(context);
        }
        Uri uri = Uri.parse(fileName);
        // Each call attaches a new MediaController for the playback controls.
        videoView.setMediaController(new MediaController(context));
        videoView.setVideoURI(uri);
        videoView.start();
    }

    private void showDialog() {
        // The builder is always rebuilt so the new dialog holds the new VideoView.
        if (dialogBuilder != null) {
            dialogBuilder = null;
            dialog = null;
        }
        if (dialogBuilder == null) {
            dialogBuilder = new AlertDialog.Builder(context);
        }
        dialogBuilder.setView(videoView);
        dialogBuilder.create();
        dialog = dialogBuilder.show();
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
