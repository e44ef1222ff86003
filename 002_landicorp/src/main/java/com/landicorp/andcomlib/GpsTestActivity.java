/*
 * Lets a tester switch GPS on and off and watch a position readout. Buttons call GpsManager to
 * enable or disable GPS and to start or stop updates. Starting also sets the volatile polling flag
 * and launches a thread that posts longitude and latitude to uiHandler every second, and uiHandler
 * shows the latest reading in statusView. Closing, stopping and onDestroy clear the flag so the
 * thread's loop ends. A service binding is opened in onCreate and released in onDestroy.
 */
package com.landicorp.andcomlib;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.landicorp.gps.GpsManager;
import com.landicorp.logcat.Logger;
import com.landicorp.service.ServiceController;
import com.landicorp.testconfig.Person;
import com.landicorp.testframe.AndComLibBaseActivity;

public class GpsTestActivity extends AndComLibBaseActivity {

    private static final String TAG = "landi_tag_gpsTestActivity";

    /**
     * Shared between the UI thread and each GpsPollingThread; volatile so a loop sees a cleared
     * flag on its next check.
     */
    private volatile boolean polling = false;
    TextView statusView;
    Button openButton;
    Button closeButton;
    Button startTrackButton;
    Button stopTrackButton;

    GpsManager gpsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.gps_layout);
	gpsManager = new GpsManager(this);
	// Without system rights GPS is switched through the AndComLib service (see DeviceUtil).
	ServiceController.getInstance(getApplicationContext()).bind();

	initViews();
	bindListeners();
    }

    /**
     * ### 0 - 获取外界传入参数
     */
    private void readExtras() {
	Intent intent = this.getIntent();
	Bundle bundle = intent.getExtras();
	// Expects the launching intent to carry a Serializable Person under the key Object; without
	// extras, getExtras returns null and this line throws.
	Person person = (Person) bundle.getSerializable("Object");// 根据Key值取出数据
	Logger.log(TAG, "name:" + person.getName());
	Logger.log(TAG, "age:" + person.getAge());

    }

    /**
     * ### 1 - UI 加载
     */
    private void initViews() {
	statusView = (TextView) findViewById(R.id.statusView);
	openButton = (Button) findViewById(R.id.openButton);
	closeButton = (Button) findViewById(R.id.closeButton);
	startTrackButton = (Button) findViewById(R.id.startTrackButton);
	stopTrackButton = (Button) findViewById(R.id.stopTrackButton);
    }

    /**
     * ### 4 - 绑定监听事件
     */
    private void bindListeners() {

	openButton.setOnClickListener(new OnClickListener() {

	    @Override
	    public void onClick(View v) {

		boolean openGpsResult = gpsManager.isGpsEnabled();
		// enableGps(true) is called only when GPS is off; the status text is set either way.
		if (!openGpsResult) {
		    gpsManager.enableGps(true);
		}
		statusView.setText("打开GPS");
	    }
	});

	closeButton.setOnClickListener(new OnClickListener() {

	    @Override
	    public void onClick(View v) {

		boolean openGpsResult = gpsManager.isGpsEnabled();
		if (openGpsResult) {
		    polling = false;
		    gpsManager.enableGps(false);
		}
		statusView.setText("关闭GPS");
	    }
	});

	startTrackButton.setOnClickListener(new OnClickListener() {

	    @Override
	    public void onClick(View v) {
		boolean openGpsResult = gpsManager.isGpsEnabled();
		if (openGpsResult) {
		    // Each click starts another polling thread; they all share the one flag and stop
		    // together when it is cleared.
		    gpsManager.startGps();
		    polling = true;

		    new GpsPollingThread().start();

		} else {
		    statusView.setText("GPS未打开");
		}
	    }
	});

	stopTrackButton.setOnClickListener(new OnClickListener() {

	    @Override
	    public void onClick(View v) {
		boolean openGpsResult = gpsManager.isGpsEnabled();
		if (openGpsResult) {
		    polling = false;
		    gpsManager.stopGps();
		} else {
		    statusView.setText("GPS未打开");
		}
	    }
	});

    }

    /**
     * Created during construction on the main thread, so the no-argument constructor binds it to
     * the main looper. Each message replaces the text rather than appending to it.
     */
    Handler uiHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    super.handleMessage(msg);
	    Bundle bundle = msg.getData();
	    String strPollResult = bundle.getString(TAG);
	    strPollResult = strPollResult + "\r\n";
	    statusView.setText(strPollResult);
	    statusView.invalidate();
	}
    };

    class GpsPollingThread extends Thread {
	@Override
	public void run() {
	    // The flag is checked before the one-second sleep, so after it is cleared one more reading
	    // may still be posted.
	    while (polling) {
		try {
		    sleep(1000);
		} catch (InterruptedException e) {
		    e.printStackTrace();
		}
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putString(TAG,
			"经度："
				+ gpsManager.getLongitude() + "; 纬度："
				+ gpsManager.getLatitude());
		message.setData(bundle);
		uiHandler.sendMessage(message);
	    }
	}
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	// Stops GPS updates and the status listener, and any polling thread within about a second.
	gpsManager.stopGps();
	this.polling = false;
	// Balances the bind made in onCreate.
	ServiceController.getInstance(getApplicationContext()).unbind();
    }

}
