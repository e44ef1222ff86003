/*
 * Runs a file write stress test from a count box and a start button. A click parses the count into
 * runCount and starts a FileWriteThread, which calls stressWrite on FileUtil. showMessage packs
 * text into a Message for the handler, which appends it to the log view and logcat on the main
 * thread. Each click starts a new thread, so repeated clicks run writes at the same time.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.landicorp.file.FileUtil;
import com.landicorp.logcat.Logger;

public class FileActivity extends Activity {
    private static final String TAG = "landi_tag_andcomlib_FileActivity";
    /**
     * 记录执行次数
     */
    int runCount;
    /**
     * 执行次数输入框
     */
    EditText countInput;
    /**
     * 开始执行按钮
     */
    Button startButton;
    /**
     * Log窗口
     */
    EditText logView;
    /**
     * 文件测试类
     */
    FileUtil fileTester;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_activity_layout);
        fileTester = new FileUtil();
        initViews();
        setListeners();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        startButton = (Button) findViewById(R.id.file_start_btn);
        logView = (EditText) findViewById(R.id.file_log_editText);
        countInput = (EditText)findViewById(R.id.file_max_count);
    }

    /**
     * 设置view监听事件
     */
    private void setListeners() {
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is rejected here. Text that parseInt cannot read is rejected with
                // the same prompt.
                if(!countInput.getText().toString().equals("")){
                    try {
                        runCount = Integer.parseInt(countInput.getText().toString());
                    } catch (NumberFormatException e) {
                        Toast.makeText(getApplicationContext(), "请输入正确的执行次数", Toast.LENGTH_LONG).show();
                        return;
                    }
                    new FileWriteThread().start();
                }else{
                    Toast.makeText(getApplicationContext(), "请输入正确的执行次数", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    class FileWriteThread extends Thread {
        @Override
        public void run() {
            super.run();
            // stressWrite takes no arguments, so the parsed runCount is not passed to it.
            fileTester.stressWrite();
        }
    };

    /**
     * 信息显示
     * @param msg 要显示的信息
     */
    public void showMessage(String msg){
        // Callable from any thread, since the view is updated only in the handler.
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString(TAG, msg);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Created during construction on the main thread, so handleMessage runs on the UI thread. Its
     * key must match the one showMessage uses.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String log = msg.getData().getString(TAG);
            log = log + "\r\n";
            // The caret is moved to the end before appending so that each message is added at the
            // bottom.
            logView.setSelection(logView.length());
            Logger.log(TAG,log);
            logView.append(log);
            logView.invalidate();
            
        }
    };

}
