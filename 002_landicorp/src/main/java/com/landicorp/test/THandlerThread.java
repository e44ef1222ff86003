/*
 * Runs a menu Activity that lists device tests and starts the matching test activity when one is
 * clicked, while also exercising a HandlerThread. onCreate starts a worker thread with its own
 * Looper, binds a WorkerHandler to it and sends one message whose bundle carries an age and a
 * name. Handling that message on the worker thread opens a TCP connection and starts another
 * thread that logs once a second until the shared destroyed flag is set. onDestroy sets that flag
 * and quits the worker looper.
 */
package com.landicorp.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.landicorp.andcomlib.BluetoothActivity;
import com.landicorp.andcomlib.BluetoothLeActivity;
import com.landicorp.andcomlib.CameraActivity;
import com.landicorp.andcomlib.FileActivity;
import com.landicorp.andcomlib.FtpTestActivity;
import com.landicorp.andcomlib.GpsTestActivity;
import com.landicorp.andcomlib.MmsTestActivity;
import com.landicorp.andcomlib.SensorActivity;
import com.landicorp.andcomlib.ServerTestActivity;
import com.landicorp.andcomlib.SystemActivity;
import com.landicorp.andcomlib.TestActivity;
import com.landicorp.andcomlib.UDiskActivity;
import com.landicorp.bluetooth.test.BluetoothTransTest;
import com.landicorp.communication.TcpSocketHelper;
import com.landicorp.communication.test.OutFiledTestActivity;
import com.landicorp.fileload.FtpSimpleTestActivity;
import com.landicorp.logcat.Logger;
import com.landicorp.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

public class THandlerThread extends Activity {

	private static final String TAG = "landi_tag_THandlerThread";

	ListView listView;

	WorkerHandler workerHandler;
	HandlerThread workerThread;
	/**
	 * Volatile so the logging thread sees the write from onDestroy and leaves its loop.
	 */
	volatile boolean destroyed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log(TAG, "onCreate");
		setContentView(R.layout.main);
		listView = (ListView) findViewById(R.id.mainListView);
		listView.setAdapter(new ArrayAdapter<String>(this,
				17367046, buildTestItems()));

		Logger.log(TAG, "Activity-->" + Thread.currentThread().getId());

		// The looper is only ready after start(), so getLooper() must come after it; this
		// handler's messages then run on the worker thread, not the UI thread.
		workerThread = new HandlerThread("handler_thread");
		workerThread.start();
		workerHandler = new WorkerHandler(workerThread.getLooper());

		Message msg = workerHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putInt("age", 20);
		bundle.putString("name", "Jhon");
		msg.setData(bundle);
		msg.sendToTarget();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// One Intent is reused for every click; setClass replaces its target each time.
			Intent intent = new Intent();
			Class testClass;

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reset on each click so an unmapped position does not relaunch the class chosen
				// before.
				testClass = null;
				// Positions index buildTestItems; 2, 3, 8 and 19 have no case, so clicking them
				// does nothing. Position 0 also quits the worker looper before opening the GPS
				// test.
				switch (position) {
				case 0:
					stopWorker();
					testClass = GpsTestActivity.class;
					break;
				case 1:
					testClass = MmsTestActivity.class;
					break;
				case 4:
					testClass = UDiskActivity.class;
					break;
				case 5:
					testClass = BluetoothActivity.class;
					break;
				case 6:
					testClass = CameraActivity.class;
					break;
				case 7:
					testClass = FileActivity.class;
					break;
				case 9:
					testClass = SensorActivity.class;
					break;
				case 10:
					testClass = SystemActivity.class;
					break;
				case 11:
					testClass = FtpTestActivity.class;
					break;
				case 12:
					testClass = TestActivity.class;
					break;
				case 13:
					testClass = BluetoothLeActivity.class;
					break;
				case 14:
					testClass = BluetoothTransTest.class;
					break;
				case 15:
					testClass = BeamActivity.class;
					break;
				case 16:
					testClass = FtpSimpleTestActivity.class;
					break;
				case 17:
					testClass = ServerTestActivity.class;
					break;
				case 18:
					testClass = OutFiledTestActivity.class;
					break;
				}
				if (testClass != null) {
					intent.setClass(THandlerThread.this, testClass);
					startActivity(intent);
				}
			}
		});
	}

	private void stopWorker() {
		// Quitting the looper drops messages not yet handled; it does not stop the logging thread,
		// which only watches destroyed.
		workerThread.quit();
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		stopWorker();
		super.onDestroy();
	}

	private List<String> buildTestItems() {
		List<String> items = new ArrayList<String>();
		items.add("GPS测试");
		items.add("MMS测试");
		items.add("Dial测试");
		items.add("SD卡测试");
		items.add("U盘测试");
		items.add("蓝牙测试");
		items.add("照相测试");
		items.add("文件测试");
		items.add("多媒体测试");
		items.add("传感器测试");
		items.add("系统测试");
		items.add("FTP测试");
		items.add("Test");
		items.add("BLE");
		items.add("蓝牙连接测试");
		items.add("NFC");
		items.add("FTP");
		items.add("ServerTest");
		items.add("外场测试");
		items.add("THandlerThread");
		return items;
	}

	private void postEmptyTask() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
			}
		};

		// A posted Runnable is run directly when dispatched, so WorkerHandler.handleMessage is not
		// called for it; it runs on the main thread.
		WorkerHandler handler = new WorkerHandler(getMainLooper());
		handler.post(task);

	}

	class WorkerHandler extends Handler {
		/**
		 * Binds to the looper of the thread that constructs it.
		 */
		public WorkerHandler() {
			super();
		}

		public WorkerHandler(Looper looper) {
			super(looper);
		};

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// Missing keys give 0 and null rather than failing.
			int age = bundle.getInt("age");
			String name = bundle.getString("name");

			TcpSocketHelper telnet = new TcpSocketHelper();
			// Runs on the worker thread, so a slow connect holds up later messages on this
			// handler; the host comes from the landicorp.host system property, with a default.
			telnet.connect(System.getProperty("landicorp.host", "203.0.113.10"), 5000, 10000);

			// A new logging thread is started for every handled message, and each stops only once
			// destroyed becomes true.
			Thread thread = new Thread() {
				@Override
				public void run() {
					super.run();
					while (!destroyed) {
						Logger.log(TAG, "#########");
						ThreadUtil.sleep(1000);
					}
				}
			};
			thread.start();

			Logger.log(TAG, "age is " + age + ", name is" + name);
		}
	}
}
