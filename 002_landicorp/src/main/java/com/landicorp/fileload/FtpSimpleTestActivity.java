/*
 * Provides a manual test screen for an FTP client wrapper: each button starts a new background
 * thread that runs one client call (connect, disconnect, login, logout or upload) and reports its
 * result. Results travel back through appendLog, which packs the text into a Message for a Handler
 * that appends it to the on-screen log on the thread that created the activity. The single wrapper
 * instance created in onCreate is shared by all these threads, and each tap runs independently of
 * earlier ones. Leaving the screen closes the connection off the main thread.
 */
package com.landicorp.fileload;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.landicorp.logcat.Logger;
import com.landicorp.system.SystemInfo;

public class FtpSimpleTestActivity extends Activity {

	private static final String TAG = "landi_tag_test_andcomlib_FtpSimpleTestActivity";

	Button connectButton;
	Button disconnectButton;
	Button loginButton;
	Button logoutButton;
	Button uploadButton;
	Button extraButton;

	EditText logView;

    /**
     * The host can be overridden through the landicorp.host system property; otherwise the
     * built-in default is used.
     */
    private String host = System.getProperty("landicorp.host", "172.21.88.19");
    private int port = 8989;
    private String username = "readCharacteristicNotification";
    private String password = "readCharacteristicNotification";
    private String localFilePath = "/mnt/sdcard/tt.exe";

	FtpClientWrapper ftpClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ftp_simple_test);
		// Created before the listeners are set, since every click handler and onDestroy use it.
		ftpClient = new FtpClientWrapper(true);
        bindViews();
        setClickListeners();
	}

	private void bindViews() {
		connectButton = (Button) findViewById(R.id.btn_connect);
		disconnectButton = (Button) findViewById(R.id.btn_disconnect);
		loginButton = (Button) findViewById(R.id.btn_login);
		logoutButton = (Button) findViewById(R.id.btn_logout);
		uploadButton = (Button) findViewById(R.id.btn_upload);
		extraButton = (Button) findViewById(R.id.btn_extra);
		logView = (EditText) findViewById(R.id.et_log);
	}

	private void setClickListeners() {
		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Network calls run on a fresh thread because blocking I/O is not allowed on the
				// main thread; the result is reported through appendLog rather than by touching
				// views here.
				new Thread() {
					@Override
					public void run() {
						super.run();
						int code = ftpClient.connect(host, port, 10000);
						appendLog("connect:" + code);
					}
				}.start();
			}
		});

		disconnectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new Thread() {
					@Override
					public void run() {
						super.run();
						boolean result = ftpClient.closeConnection();
						appendLog("disconnect:" + result);
					}
				}.start();
			}
		});

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new Thread() {
					@Override
					public void run() {
						super.run();
						boolean result = ftpClient.login(username, password);
						appendLog("Login:" + result);
					}
				}.start();
			}
		});

		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new Thread() {
					@Override
					public void run() {
						super.run();
						boolean result = ftpClient.logout();
						appendLog("Logout:" + result);
					}
				}.start();
			}
		});

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
						// The remote path is placed under a directory named after the device
						// model, e.g. model M gives /M/ followed by the file name.
						int code = ftpClient.uploadFile(localFilePath,"/"+SystemInfo.getModel()+"/readCharacteristicNotification.exe");
                        appendLog("upload:" + code);
                    }
                }.start();
            }
        });

	}

	/**
	 * Created during field initialization, so it binds to the Looper of the thread constructing
	 * the activity, and handleMessage runs there, where view updates are allowed.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		   super.handleMessage(msg);
		   // Reads the text under the TAG key, the same key appendLog stores it under.
		   String testString = msg.getData().getString(TAG);
		   testString += "\r\n";

		   // Moves the cursor to the end of the current text before the new line is appended.
		   logView.setSelection(logView.length());
		   Logger.d(TAG, testString);
		   logView.append(testString);
		   logView.invalidate();
		}
	};
	/**
	 * Callable from any thread, because it only builds a Message and hands it to messageHandler.
	 */
	public void appendLog(String value) {
		Message  msg = new Message();
		Bundle b = new Bundle();// 存放数据
		b.putString(TAG,value);
		msg.setData(b);
		messageHandler.sendMessage(msg); // 向Handler发送消息,更新UI
	}

	@Override
	protected void onDestroy() {
		// Closing runs on a background thread so network teardown does not block destruction;
		// super.onDestroy proceeds without waiting for it.
		new Thread() {
			@Override
			public void run() {
				ftpClient.closeConnection();
			}
		}.start();
		super.onDestroy();
	}
}
