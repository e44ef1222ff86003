/*
 * A device test screen whose buttons query device information through SystemInfo, install a fixed
 * APK, and drive PowerController for screen lock, sleep time, wake alarms, screen sleep and a
 * trigger call. Three buttons open a dialog with a text field and pass its number through
 * parseSeconds to the power call. Text that does not parse is logged instead of being passed on.
 * Screen output goes through appendLog, which writes to Logcat and posts to a Handler on the UI
 * thread. That Handler appends the line to the logView EditText, so appendLog can be called from
 * worker threads as well.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.landicorp.system.DateTimes;
import com.landicorp.system.PowerController;
import com.landicorp.system.SystemInfo;

public class SystemActivity extends Activity {
    private static final String TAG = "landi_tag_andcomlib_systemActivity";
    SystemInfo systemInfo;
    PowerController powerManager;

    Button deviceInfoButton;
    Button installDriverButton;
    Button unlockScreenButton;
    Button setSleepButton;
    Button querySleepButton;
    Button setAlarmButton;
    Button cancelAlarmButton;
    Button setScreenSleepButton;
    Button triggerButton;
    EditText logView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutRes.systemLayout);
        // Today's time from DateTimes only goes to Logcat, once per creation.
        String todayTime = DateTimes.getTodayTime();
        Log.i(TAG, todayTime);
        systemInfo = new SystemInfo();
        // PowerController is obtained through getInstance with this activity, and this one object
        // serves every power button.
        powerManager = PowerController.getInstance(this);
        // findViews must come before setListeners, which dereferences every button field.
        findViews();
        setListeners();
    }

    private void findViews() {
        logView = (EditText) findViewById(ResourceIds.IdRes.systemLogView);
        deviceInfoButton = (Button) findViewById(ResourceIds.IdRes.systemDeviceInfoButton);
        installDriverButton = (Button) findViewById(ResourceIds.IdRes.systemInstallDriverButton);
        unlockScreenButton = (Button) findViewById(ResourceIds.IdRes.systemUnlockScreenButton);
        setSleepButton = (Button) findViewById(ResourceIds.IdRes.systemSetSleepButton);
        querySleepButton = (Button) findViewById(ResourceIds.IdRes.systemQuerySleepButton);
        setAlarmButton = (Button) findViewById(ResourceIds.IdRes.systemSetAlarmButton);
        cancelAlarmButton = (Button) findViewById(ResourceIds.IdRes.systemCancelAlarmButton);
        setScreenSleepButton = (Button) findViewById(ResourceIds.IdRes.systemSetScreenSleepButton);
        triggerButton = (Button) findViewById(ResourceIds.IdRes.systemTriggerButton);
    }

    private void setListeners() {

        deviceInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each value becomes its own log line. One Handler handles its queue in order, so
                // the lines appear in the order these calls post them.
                appendLog("设备：" + SystemInfo.getDevice());
                appendLog("设备品牌：" + SystemInfo.getBrand());
                appendLog("设备厂商：" + SystemInfo.getManufacturer());
                appendLog("设备制造商：" + SystemInfo.getProduct());
                appendLog("设备型号：" + SystemInfo.getModel());
                appendLog("系统版本：" + SystemInfo.getReleaseVersion());
                appendLog("SDK 版本：" + SystemInfo.getSdkVersion());
                appendLog("CPU 硬件：" + SystemInfo.getCpuAbi());
                // CPU frequency is shown as "min~max", and the next line shows screen size as
                // "width*height".
                appendLog("CPU 主频：" + SystemInfo.getMinCpuFreq() + "~" + SystemInfo.getMaxCpuFreq());
                appendLog("CPU 个数：" + SystemInfo.getCpuCoreCount());
                appendLog("分辨率  ：" + SystemInfo.getScreenWidthPixels(SystemActivity.this)
                        + "*" + SystemInfo.getScreenHeightPixels(SystemActivity.this));
                appendLog("R A M   ：" + SystemInfo.getTotalMemory(SystemActivity.this));

                appendLog("Kernel Version: " + SystemInfo.getKernelVersion());
                appendLog("BluetoothRelease Mac: " + SystemInfo.getBluetoothAddress());
                appendLog("Mac: " + SystemInfo.getMacAddress2(SystemActivity.this));

                // Besides the lines above, printSystemInfo receives the activity as context for
                // its own output.
                SystemInfo.printSystemInfo(SystemActivity.this);
            }
        });

        installDriverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click creates a new DateTimes with the activity as context and asks it to
                // install the APK at a fixed external-storage path.
                DateTimes installer = new DateTimes(SystemActivity.this);
                String apkPath = "/mnt/sdcard/S050DriverCompatibilityDemo.apk";
                installer.installApk(apkPath);
            }
        });


        unlockScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                powerManager.cancelScreenLock();
                appendLog("取消锁屏");
            }
        });



        setSleepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // final because the anonymous Yes listener captures the field and reads its text
                // when pressed.
                final EditText input = new EditText(SystemActivity.this);
                new AlertDialog.Builder(SystemActivity.this)
                        .setTitle("休眠").setMessage("设置进入休眠时间").setView(input)
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            // AlertDialog buttons dismiss the dialog by default, so No only closes
                            // it.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only empty text is skipped. Any other text goes to
                                // Integer.parseInt; non-digits or values beyond the int range
                                // are logged and nothing is set.
                                Editable value = input.getText();
                                String s = value.toString();
                                if (!s.equals("")) {
                                    // For example, "30" yields 30 for setSleepTime. "-5" parses to
                                    // -5 and is passed on unchanged, because no range check is
                                    // made here.
                                    Integer seconds = parseSeconds(s);
                                    if (seconds == null) {
                                        return;
                                    }
                                    powerManager.setSleepTime(seconds);
                                }
                            }
                        }).show();
            }
        });

        querySleepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read fresh on each click; nothing is cached between queries.
                int value = powerManager.getSleepTime();
                appendLog(value + " ms后进休眠");
            }
        });



        setAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final EditText input = new EditText(SystemActivity.this);
                new AlertDialog.Builder(SystemActivity.this)
                        .setTitle("闹钟").setMessage("设置闹钟点亮屏幕时间").setView(input)
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Handled the same way as the sleep dialog. For example, "45"
                                // passes 45 to setAlarm, and empty text sets nothing.
                                Editable value = input.getText();
                                String s = value.toString();
                                if (!s.equals("")) {
                                    Integer seconds = parseSeconds(s);
                                    if (seconds == null) {
                                        return;
                                    }
                                    powerManager.setAlarm(seconds);
                                }
                            }
                        }).show();
            }
        });

        cancelAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancelAlarm is called whether or not an alarm was set, and the log line is added
                // regardless of its outcome.
                powerManager.cancelAlarm();
                appendLog("取消闹钟");
            }
        });

        setScreenSleepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText input = new EditText(SystemActivity.this);
                new AlertDialog.Builder(SystemActivity.this)
                        .setTitle("休眠").setMessage("设置屏幕休眠时间").setView(input)
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Editable value = input.getText();
                                String s = value.toString();
                                if (!s.equals("")) {
                                    // final so the worker thread below can capture it.
                                    final Integer seconds = parseSeconds(s);
                                    if (seconds == null) {
                                        return;
                                    }
                                    // The calls run on a new thread, so the dialog callback
                                    // returns at once. Each call passes the same seconds value
                                    // together with 3.
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            super.run();
                                            int i = 0;
                                            // i runs from 0 through 9, giving exactly ten
                                            // setScreenSleepTime calls before the marker line goes
                                            // to Logcat.
                                            while (i < 10) {
                                                powerManager.setScreenSleepTime(seconds, 3);
                                                i ++;
                                            }
                                            Log.i(TAG, "--------------------");
                                        }
                                    }.start();
                                }
                            }
                        }).show();
            }
        });


        triggerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // trigger takes no input, and nothing about its effect is logged here.
                powerManager.trigger();
            }
        });



    }

    /**
     * The dialogs' seconds, or null, with the text logged, when it does not parse as an int.
     */
    private Integer parseSeconds(String s) {
        try {
            // Integer.parseInt accepts one leading sign, so "-10" returns -10 and "+10" returns
            // 10. "2147483648", one past Integer.MAX_VALUE, throws. So do " 5" and "5 ", because
            // spaces are not trimmed.
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            // The rejected text is echoed so the user can see which input failed.
            appendLog("输入无效：" + s);
            return null;
        }
    }

    public void appendLog(String msg) {
        // The text goes to Logcat at once, but reaches the screen only when the UI thread
        // processes the posted message.
        Log.i(TAG, msg);
        // Each call uses a fresh Message and Bundle and stores the text under TAG, the same key
        // handleMessage reads.
        Message message = new Message();
        Bundle data = new Bundle();
        data.putString(TAG, msg);
        message.setData(data);
        handler.sendMessage(message);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Created while the activity is constructed on the main thread, so messages are handled there
     * and may modify logView.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            Bundle data = msg.getData();
            String outString = data.getString(TAG);

            // Each message ends in "\r\n", so every appendLog call fills exactly one line.
            outString += "\r\n";
            // The selection moves to the current end before the append, leaving the caret after
            // the existing text.
            logView.setSelection(logView.length());
            logView.append(outString);
            logView.invalidate();
        }
    };
}
