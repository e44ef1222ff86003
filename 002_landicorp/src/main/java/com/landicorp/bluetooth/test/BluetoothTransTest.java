/*
 * Activity for manual testing of a classic Bluetooth socket. It shows a list of six actions, and
 * each tap runs on a new thread that calls BluetoothController to connect, close, send, read, run
 * a send-and-read loop, or call connect for the fixed deviceMac; results go to the on-screen
 * LogView. The connect action stores its socket in socket and copies it to connectedSocket. send
 * and receive use connectedSocket, while disconnect and the loop use socket. Discovery starts in
 * onCreate. onDestroy stops it, closes socket and releases the controller.
 */
package com.landicorp.bluetooth.test;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.landicorp.bluetooth.BluetoothController;
import com.landicorp.file.BluetoothHelper;
import com.landicorp.file.FileUtil;
import com.landicorp.testframe.LogView;
import com.landicorp.testframe.TestLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙 socket 连接、收发与配对的手动测试界面<br>
 */
public class BluetoothTransTest extends Activity {
	private final static String TAG = "landi_tag_andcomlib_BluetoothTransTest";

	ListView listView;
	LogView logView;
	TestLogger logWriter;
	BluetoothController bluetoothHelper;
	BluetoothSocket socket;
	
	
	
	BluetoothSocket connectedSocket;
	int selectedIndex = 0;
	String deviceMac = "00:11:22:33:44:55";
	String lastResult;
	int retryCount;
	BluetoothHelper bleClient;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_bluetooth_trans_test);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		bleClient = new BluetoothHelper(this);
		initViews();
		setListeners();
		bluetoothHelper = new BluetoothController(this);
		bluetoothHelper.startDiscovery();
	}

	private void initViews() {
		listView = (ListView) this.findViewById(R.id.listView1);
		listView.setAdapter(new ArrayAdapter<String>(this, 17367046,
				buildItems()));
		logView = (LogView) this.findViewById(R.id.logView);
		logWriter = new TestLogger(logView);
	}

	private void setListeners() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is the row index from buildItems, so reordering that list changes which
				// action each row runs.
				switch (position) {
				// "connect","disconnect","send","receive","send&receive",
				// "bond",
				case 0:
					// Each action runs on its own new thread instead of the UI thread. logMessage
					// is then called from that worker thread.
					new Thread() {
						public void run() {
							super.run();
							socket = bluetoothHelper.getSocket(deviceMac);
							logMessage("connect " + (socket != null), false);
							connectedSocket = socket;
						};
					}.start();
					break;

				case 1:
					new Thread() {
						public void run() {
							super.run();
							bluetoothHelper.closeSocket(socket);
						}
					}.start();
					break;
				case 2:
					new Thread() {
						public void run() {
							super.run();
							bluetoothHelper.sendData(connectedSocket, FileUtil.fillBytes(512, 1));
						}
					}.start();
					break;

				case 3:
					new Thread() {
						public void run() {
							super.run();
							// Reads into a 10 KiB buffer, and the byte count returned is
							// discarded.
							byte[] data = new byte[10 * 1024];
							bluetoothHelper.readSocket(connectedSocket, data, data.length);
						}
					}.start();
					break;

				case 4:
					new Thread() {
						public void run() {
							super.run();
							byte[] data = new byte[512];
							byte[] writeData = FileUtil.fillBytes(512, 1);
							// Runs 100 rounds of 512 bytes each, and a read is tried only after a
							// successful send.
							for (int i = 0; i < 100; i++) {
								boolean writeFlag = bluetoothHelper.sendData(socket, writeData);
								logMessage("send data " + writeFlag, false);
								if (writeFlag) {
									int readResult = bluetoothHelper.readSocket(socket, data, data.length);
									logMessage("receive length " + readResult, false);
								}
							}
						}
					}.start();
					break;
				case 5:
					new Thread() {
						public void run() {
							// The row labelled bond runs this call with false as the second
							// argument.
							bluetoothHelper.connect(deviceMac, false);
						};
					}.start();
					break;
				default:
					break;
				}
			}
		});
	}

	private List<String> buildItems() {
		List<String> items = new ArrayList<String>();
		items.add("connect");
		items.add("disconnect");
		items.add("send");
		items.add("receive");
		items.add("send&receive");
		items.add("bond");
		return items;
	}

	public void logMessage(String text, boolean isPass) {
		logWriter.log(text, isPass);
	}

	/**
	 * Stops discovery and closes the socket, then releases the controller before the activity is
	 * torn down.
	 */
	@Override
	protected void onDestroy() {
		bluetoothHelper.stopDiscovery();
		bluetoothHelper.closeSocket(socket);
		bluetoothHelper.release();
		super.onDestroy();
	}
}
