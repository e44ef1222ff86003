/*
 * Runs a manual FTP upload test screen. onCreate prepares two log files on the SD card when it is
 * mounted and builds the main-looper log handler. It then restores the saved server address and
 * remote path into the form and wires two buttons. The start button reads the form with defaults,
 * saves the address and path, and on a worker thread uploads the log directory and reports the
 * result code. The wifi button, also on a worker thread, switches Wi-Fi on and tries to join a
 * fixed network. Messages go through showLog, which writes the file on the caller's thread and
 * posts the screen update to the handler.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.landicorp.communication.WifiHelper;
import com.landicorp.file.BluetoothHelper;
import com.landicorp.file.FileUtil;
import com.landicorp.fileload.FtpClientWrapper;
import com.landicorp.fileload.FtpConfig;
import com.landicorp.fileload.FtpFileLoader;
import com.landicorp.logcat.PathResolver;
import com.landicorp.storage.SdCardHelper;
import com.landicorp.system.DateTimes;
import com.landicorp.system.SystemInfo;

public class FtpTestActivity extends Activity {

    private static final String TAG = "landi_tag_andcomlib_ftpTestActivity";
    private static final int MENU_ID_SETTINGS = Menu.NONE;
    public static final String SEPARATOR = " ^!^ ";

    /**
     * Lines appended since the last clear; only FtpTestLogHandler reads and resets it, and it does
     * so on the main thread.
     */
    int logLineCount = 0;

    EditText logView;
    Button startFtpButton;
    Button wifiButton;

    EditText ipEditText;
    EditText portEditText;
    EditText userEditText;
    EditText passwordEditText;
    EditText fileEditText;

    // 要连接的FTP服务器Url,Port
    String ftpIp;
    int ftpPort;
    String ftpUser;
    String ftpPassword;
    String remotePath;

    FtpFileLoader ftpClient;
    FtpClientWrapper fileLoader;

    Thread worker;
    /**
     * Used here as a string store: initViews reads FTP_IP and FTP_FILE from it, and
     * readFtpSettings writes both back.
     */
    BluetoothHelper settings;
    FileUtil fileWriter;
    SdCardHelper storage;
    /**
     * Set once in onCreate; when false, showLog skips every file write and only updates the
     * screen.
     */
    boolean sdCardAvailable;
    // 多线程访问变量
    Handler logHandler;

    /**
     * Statistics filled by runUploadTest and cleared by resetStatistics; only successful uploads
     * add to the two time totals.
     */
    long averageUploadTime;
    int uploadErrorCount = 0;// 上传异常总次数
    long totalUploadTime = 0;// 上传文件总耗时（ms）
    long totalOperationTime = 0;// 上传动作操作总耗时
    int totalUploadCount = 0;// 上传文件总次数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.ftp_test);
	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	fileLoader = new FtpClientWrapper(true);
	settings = new BluetoothHelper(this);
	// Looper.myLooper here is the main looper because onCreate runs on the UI thread, so log
	// messages posted from worker threads are handled on the UI thread.
	Looper mainLooper = Looper.myLooper();
	// The handler must exist before the showLog calls below. Their messages are only handled after
	// onCreate returns, and by then initViews has set logView.
	logHandler = new FtpTestLogHandler(mainLooper);
	fileWriter = new FileUtil();
	storage = new SdCardHelper();
	sdCardAvailable = storage.isMounted();
	if (sdCardAvailable) {
	    // Both files are named from the SD card path and the device id; showLog appends to the
	    // first one.
	    boolean isCreatedTxt = fileWriter.createFile(storage
		    .getSdCardPath() + "case_" + SystemInfo.getDeviceId() + "_ftp_test_log.txt");
	    showLog("创建日志文件:" + isCreatedTxt, true);
	    boolean isCreatedTxtResult = fileWriter.createFile(storage
		    .getSdCardPath() + "case_" + SystemInfo.getDeviceId() + "_ftp_test_result_log.txt");
	    showLog("创建结果文件:" + isCreatedTxtResult, true);
	} else {
	    showLog("SD卡求挂载，请放入SD卡", true);
	}

	initViews();
	bindListeners();

    }

    private void initViews() {
	logView = (EditText) findViewById(R.id.ftpLogView);
	startFtpButton = (Button) findViewById(R.id.startFtpTestButton);
	wifiButton = (Button) findViewById(R.id.wifiButton);

	ipEditText = (EditText) findViewById(R.id.ipEditText);
	portEditText = (EditText) findViewById(R.id.portEditText);
	userEditText = (EditText) findViewById(R.id.userEditText);
	passwordEditText = (EditText) findViewById(R.id.passWordEditText);
	fileEditText = (EditText) findViewById(R.id.filePathEditText);

	// An empty saved address leaves the field as laid out; the remote path falls back to the
	// FTP_TEST folder on the SD card when nothing is saved.
	this.ftpIp = settings.getString("FTP_IP", "");
	this.remotePath = settings.getString("FTP_FILE", storage.getSdCardPath()
		+ "FTP_TEST");
	if (!this.ftpIp.equals("")) {
	    ipEditText.setText(ftpIp);
	}
	if (!this.remotePath.equals("")) {
	    fileEditText.setText(remotePath);
	}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

	} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

	}
	if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {

	} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {

	}

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	menu.add(Menu.NONE, MENU_ID_SETTINGS, Menu.NONE, "通讯配制").setIcon(
		17301566);
	return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	// MENU_ID_SETTINGS equals Menu.NONE, the id given to the single item added in
	// onCreateOptionsMenu, so that item opens the system wireless settings.
	if (item.getItemId() == MENU_ID_SETTINGS) {
	    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	    return true;
	}
	return super.onOptionsItemSelected(item);
    }

    /**
     * ### 0 - 清空数据统计项
     */
    private void resetStatistics() {
	averageUploadTime = 0;
	uploadErrorCount = 0;
	totalUploadTime = 0;
	totalOperationTime = 0;
	totalUploadCount = 0;
    }

    /**
     * 获取用户填入的FTP服务器地址，端口等;
     */
    private void readFtpSettings() {
	// Each empty field takes a default: the host comes from the landicorp.host system property,
	// the port is 21, the user and password are fixed strings, and the remote path is the SD card
	// path plus the device id.
	this.ftpIp = TextUtils.isEmpty(ipEditText.getText()) ? System.getProperty("landicorp.host", "203.0.113.10")
		: ipEditText.getText().toString();
	// Integer.parseInt throws NumberFormatException on text such as 21a. The caller catches it, so
	// the two settings below are not saved, though ftpIp has already been replaced.
	this.ftpPort = TextUtils.isEmpty(portEditText.getText()) ? 21
		: Integer.parseInt(portEditText.getText().toString());
	this.ftpUser = TextUtils.isEmpty(userEditText.getText()) ? "readCharacteristicNotification"
		: userEditText.getText().toString();
	this.ftpPassword = TextUtils.isEmpty(passwordEditText.getText()) ? "readCharacteristicNotification"
		: passwordEditText.getText().toString();
	this.remotePath = TextUtils.isEmpty(fileEditText.getText()) ? storage
		.getSdCardPath() + SystemInfo.getDeviceId() : fileEditText.getText()
		.toString();
	// Only the address and the path are stored, and initViews puts them back into the form on the
	// next onCreate.
	settings.putString("FTP_IP", this.ftpIp);
	settings.putString("FTP_FILE", this.remotePath);
    }

    /**
     * ### 4 - 绑定监听事件
     */
    private void bindListeners() {
	startFtpButton.setOnClickListener(new OnClickListener() {

	    @Override
	    public void onClick(View v) {
		try {
		    // Settings are read on the UI thread because they touch the EditTexts; a bad port
		    // stops here with a log line, and no thread is started.
		    readFtpSettings();
		} catch (NumberFormatException e) {
		    showLog("端口格式错误：" + portEditText.getText(), false);
		    return;
		}
		// The upload runs on its own thread so the network work stays off the UI thread; its
		// result reaches the screen through showLog.
		new Thread() {
		    public void run() {
			super.run();
			// It also assigns the ftpClient field that runUploadTest reads.
			ftpClient = new FtpFileLoader(new FtpConfig(
				ftpIp, ftpPort, ftpUser, ftpPassword));
			// Uploads the local log directory from PathResolver to a remote folder named after the
			// device id; iRet is logged as is and also written to the log file.
			int iRet = ftpClient.uploadDirectory(
				PathResolver.getLogPath(),
				"/task/0000000/" + SystemInfo.getDeviceId(), 5000);
			showLog("########iRet = " + iRet
				+ "###########################", true);
		    }
		}.start();
	    }
	});

	wifiButton.setOnClickListener(new OnClickListener() {

	    @Override
	    public void onClick(View v) {
		new Thread() {
		    public void run() {
			super.run();
			WifiHelper wifi = new WifiHelper(FtpTestActivity.this);
			boolean open = true;
			// When Wi-Fi is already on, open stays true and no enable line is logged.
			if (!wifi.isWifiEnabled()) {
			    open = wifi.setWifiEnabled(true);
			    showLog("打开WIFI：" + open, false);
			}

			if (open) {
			    showLog("玩命连接WIFI中...", false);
			    boolean connect = false;
			    if (wifi.isWifiAvailable(FtpTestActivity.this)) {
				// connect stays false when the current SSID is already TCS11, so that case skips
				// the wait and logs nothing more.
				if (!wifi.getSSID2().equals("TCS11")) {
				    connect = wifi.connect("TCS11", "", 0);
				}

				if (connect) {
				    // Blocks this worker thread until the connection reaches CONNECTED; that
				    // outcome replaces connect in the log line.
				    connect = wifi
					    .waitForState(NetworkInfo.State.CONNECTED);
				    showLog("连接WIFI：" + connect, false);
				}

			    }

			}
		    }

		}.start();

	    }
	});
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	// Ends the whole app process after the activity is destroyed, which also stops any upload or
	// Wi-Fi thread still running.
	Process.killProcess(Process.myPid());
    }

    /**
     * Relies on ftpClient having been assigned by the start button's thread; the statistics keep
     * adding up across calls until resetStatistics runs.
     */
    private void runUploadTest() {

	// 3 - ### 进行FTP连接
	// 3.1 - 连接远程服务器，发送数据到服务器
	showLog("开始时间：" + DateTimes.getCurrentTime(), true);

	long startTime = System.currentTimeMillis();
	int uploadResult = this.ftpClient.uploadDirectory(this.remotePath,
		"/readCharacteristicNotification/" + SystemInfo.getDeviceId(), 10000);
	long endTime = System.currentTimeMillis();

	showLog("结束时间：" + DateTimes.getCurrentTime(), true);

	// A nonzero result counts as an error and adds no time, so failed runs stay out of the
	// averages.
	if (uploadResult != 0) {
	    uploadErrorCount++;
	} else {
	    this.totalUploadTime += ftpClient.getTotalTime();
	    this.totalOperationTime += (endTime - startTime);
	}

	showLog("上传结果：" + uploadResult + " ; 上传时间：" + this.ftpClient.getTotalTime()
		+ " ;操作时间：" + (endTime - startTime), true);

	// Averages divide by the number of successful runs, with a guard against zero. For example,
	// 6000 of total upload time over 3 successes gives 2000.
	this.averageUploadTime = ((totalUploadCount - this.uploadErrorCount) == 0) ? 0
		: (this.totalUploadTime / (totalUploadCount - this.uploadErrorCount));// 平均上传时间
	long averageOperationTime = ((totalUploadCount - this.uploadErrorCount) == 0) ? 0
		: (this.totalOperationTime / (totalUploadCount - this.uploadErrorCount));// 平均操作时间
	// The rate is the fixed byte count divided by the average in seconds: an average of 2000 ms
	// gives 192057 / 2.0 = 96028.5.
	float fileLength = 192057;// 上传数据总大小（字节）
	float kbPerSecond = (averageUploadTime == 0) ? 0
		: (fileLength / Float.valueOf(averageUploadTime / (float) 1000));
	showLog("上传错误总次数："
		+ this.uploadErrorCount
		+ " ; 平均上传时间："
		+ averageUploadTime
		+ " ;平均操作时间："
		+ averageOperationTime
		+ ";速率："
		+ kbPerSecond + " kb/s", true);
    }

    public void showLog(String msg, boolean isWriteFile) {
	// The file write happens on the calling thread while the screen update is queued to
	// logHandler, so worker threads may call this.
	Message logMessage = new Message();
	logMessage.what = 1;
	Bundle logDataBundle = new Bundle();
	// The text is keyed by TAG, which is the key FtpTestLogHandler reads back.
	logDataBundle.putString(TAG, msg);
	logDataBundle.putBoolean("isWriteFile", isWriteFile);
	if (isWriteFile) {
	    if (sdCardAvailable) {
		fileWriter.writeText(storage.getSdCardPath() + "case_" + SystemInfo.getDeviceId() + "_ftp_test_log.txt",
			msg + "\r\n", true);
	    }
	}
	logMessage.setData(logDataBundle);
	logHandler.sendMessage(logMessage);
    }

    class FtpTestLogHandler extends Handler {
	public FtpTestLogHandler(Looper mainLooper) {
	    super(mainLooper);
	}

	@Override
	public void handleMessage(Message msg) {
	    switch (msg.what) {
	    case 1:
		// 公用方法改变UI
		logLineCount++;
		// Every 100th message clears the view before it is appended, so the view never holds more
		// than 100 lines; after a clear it restarts with that one message.
		if (logLineCount % 100 == 0) {
		    logLineCount = 0;
		    logView.setText("");
		}
		super.handleMessage(msg);
		Bundle bundle1 = msg.getData();
		String strconnResult = bundle1.getString(TAG);
		strconnResult = strconnResult + "\r\n";
		// Each line also goes to logcat at info level.
		Log.i(TAG, strconnResult);
		logView.append(strconnResult);
		logView.invalidate();
		break;
	    default:
		break;
	    }
	}
    }

}
