/*
 * Sets up a screen with one button and holds helpers for SD card paths and TCP sockets.
 * moveRecordFile moves a recorded raw audio file from the card's AudioRecorder folder into
 * MobilePayResult, under a file name chosen by mode.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.landicorp.communication.TcpSocketHelper;
import com.landicorp.fileload.FtpFileLoader;
import com.landicorp.storage.SdCardHelper;

import java.io.File;

public class TestActivity extends Activity {
    private static final String TAG = "landi_tag_AndComLib_bluetoothActivity";
    Button button;
    SdCardHelper pathHelper;
    TcpSocketHelper communicator;
    FtpFileLoader fileLoader;

    int counter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutRes.testLayout);
        // pathHelper must exist before moveRecordFile runs, because that method builds both paths
        // from getSdCardPath.
        pathHelper = new SdCardHelper();
        communicator = new TcpSocketHelper();
        button = (Button) findViewById(ResourceIds.IdRes.viewId52);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    private boolean moveRecordFile(int mode) {
        boolean result = false;
        // The path is built by plain concatenation, so getSdCardPath must end with a separator for
        // this path to point inside AudioRecorder.
        File file = new File(pathHelper.getSdCardPath() + "AudioRecorder/record_all.raw");
        if (file.exists()) {
            Log.i(TAG, "file exists");
            File destFile;
            // mode picks the target name: 1 gives m35-record_all.raw, 2 gives m36-record_all.raw,
            // and any other value, such as 0 or 3, gives itmp-record_all.raw.
            if (mode == 1) {
                destFile = new File(pathHelper.getSdCardPath() + "MobilePayResult/m35-record_all.raw");
            } else if (mode == 2) {
                destFile = new File(pathHelper.getSdCardPath() + "MobilePayResult/m36-record_all.raw");
            } else{
                destFile = new File(pathHelper.getSdCardPath() + "MobilePayResult/itmp-record_all.raw");
            }

            // renameTo signals failure by returning false rather than throwing. result also stays
            // false when the source is missing, so a false return covers both cases.
            result = file.renameTo(destFile);
            Log.i(TAG, "rename " + file.getAbsolutePath() + " to  " +destFile.getAbsolutePath() + " :" + result);
        } else {
            Log.i(TAG, "file no exists");
        }
        return result;
    }


}
