/*
 * Drives FtpClientWrapper by hand from a list. Each tap runs one step on a new thread, chosen by
 * the row's position, and reports through Logger. Rows 0 to 4 connect to the landicorp.host
 * property host on port 8989, log in, list /app, create a nested remote directory, and close the
 * connection; other rows do nothing. showLog also sends text to a main-looper handler that appends
 * it to the log view, and onDestroy closes the connection off the UI thread.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.landicorp.fileload.FtpClientWrapper;
import com.landicorp.logcat.Logger;
import com.landicorp.logcat.TestLogger;

import java.util.ArrayList;
import java.util.List;

public class FtpUtilsTestActivity extends Activity {

    private static final String TAG = "landi_tag_andcomlib_BluetoothLeActivity";

    ListView operationList;
    EditText logView;
    int logLineCount = 0;
    Handler logHandler;
    private static final int MESSAGE_WHAT_LOG = 1;// logHandler

    String deviceAddress = "8C:DE:52:3C:6D:8B";

    FtpClientWrapper ftpUtils = new FtpClientWrapper(true);

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.bluetoothle_layout);
	initViews();
	bindListeners();
	// showLog must not run before this assignment, since sendMessage would then be called on a
	// null handler.
	Looper mainLooper = Looper.myLooper();
	logHandler = new FtpUtilsLogHandler(mainLooper);

    }

    /**
     * ### 0 - 初始化数据
     */
    private void initViews() {
	operationList = (ListView) findViewById(R.id.operationList);
	// Rows follow getOperationItems in order; the click handler dispatches on position only, not
	// on the row text.
	ArrayAdapter arrayAdapter = new ArrayAdapter(FtpUtilsTestActivity.this,
		17367046, getOperationItems());
	operationList.setAdapter(arrayAdapter);

	logView = (EditText) findViewById(R.id.logView);
    }

    /**
     * ### 1 - 绑定所有的监听事件
     */
    private void bindListeners() {

	operationList.setOnItemClickListener(new OnItemClickListener() {

	    @Override
	    public void onItemClick(AdapterView<?> parent, View view,
		    final int position, long id) {
		// Each tap gets its own thread, so steps tapped in quick succession can run at the same
		// time against the same ftpUtils.
		new Thread() {
		    public void run() {
			super.run();
			switch (position) {
			case 0: {
			    // connect returns an int code and login returns a boolean; both are only logged.
			    int iRet = ftpUtils.connect(System.getProperty("landicorp.host", "192.168.1.100"), 8989,
				    3000);
			    Logger.log(TAG, "__ftpConnect:" + iRet);
			    break;
			}
			case 1: {
			    boolean isSuccess = ftpUtils.login("test", "test");
			    Logger.log(TAG, "__ftpConnect:" + isSuccess);
			    break;
			}
			case 2: {
			    ftpUtils.listFiles("/app");
			    break;
			}
			case 3: {
			    ftpUtils.ensureRemoteDir("/test/adb/debug/dddd/asd/vb/");
			    break;
			}
			case 4:
			    ftpUtils.closeConnection();
			default:
			    break;

			}
		    }
		}.start();

	    }
	});

    }

    private List<String> getOperationItems() {
	List<String> operationItemList = new ArrayList<String>();
	operationItemList.add("connect");
	operationItemList.add("login");
	operationItemList.add("fileList");
	operationItemList.add("logout");

	operationItemList.add("connectGatt");
	operationItemList.add("connect");
	operationItemList.add("disconnect");

	operationItemList.add("closeGatt");
	operationItemList.add("disCoverService");
	operationItemList.add("getServices");

	operationItemList.add("write");
	operationItemList.add("connect");
	operationItemList.add("disconnect");

	return operationItemList;

    }

    @Override
    protected void onDestroy() {
	// closeConnection runs on a new thread, like every other call on ftpUtils in this class, and
	// the activity does not wait for it to finish.
	new Thread() {
	    public void run() {
		ftpUtils.closeConnection();
	    }
	}.start();
	super.onDestroy();
    }

    class FtpUtilsLogHandler extends Handler {
	public FtpUtilsLogHandler(Looper mainLooper) {
	    super(mainLooper);
	}

	@Override
	public void handleMessage(Message msg) {
	    // 公用方法改变UI
	    logLineCount++;
	    // Same clearing rule as in FtpTestActivity: the 100th message since a clear empties the
	    // view first.
	    if (logLineCount % 100 == 0) {
		logLineCount = 0;
		logView.setText("");
	    }
	    super.handleMessage(msg);
	    Bundle bundle1 = msg.getData();
	    String strconnResult = bundle1.getString(TAG);
	    strconnResult = strconnResult + "\r\n";
	    logView.append(strconnResult);
	    logView.invalidate();
	}
    }

    public void showLog(String msg, boolean isWriteFile) {
	// isWriteFile only adds the TestLogger copy; Logger and the screen always get the message.
	if (isWriteFile) {
	    TestLogger.log(TAG, msg);
	}
	Logger.log(TAG, msg);
	Message logMessage = new Message();
	logMessage.what = MESSAGE_WHAT_LOG;
	Bundle logDataBundle = new Bundle();
	logDataBundle.putString(TAG, msg);
	logDataBundle.putBoolean("isWriteFile", isWriteFile);
	logMessage.setData(logDataBundle);
	logHandler.sendMessage(logMessage);
    }

}
