/*
 * Lists four actions on MyTestServer: start, stop, bind and unbind. A tapped row is mapped to the
 * matching Context call by its position. One ServerConnection instance is shared by the bind row,
 * the unbind row and onDestroy, and its callbacks only write to the log. On-screen logging goes
 * through a TestLogger wrapped around the layout's LogView.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.landicorp.logcat.Logger;
import com.landicorp.server.test.MyTestServer;
import com.landicorp.testframe.LogView;
import com.landicorp.testframe.TestLogger;

import java.util.ArrayList;
import java.util.List;

public class ServerTestActivity extends Activity {
    private static final String TAG = "landi_tag_andcomlib_ServerTestActivity";
    ListView listView;
    LogView logView;
    ServerConnection serviceConnection;
    TestLogger logger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutRes.serverTestLayout);
        // The connection object exists before any click can bind. The same instance must be passed
        // to unbindService for the unbind to match the bind.
        serviceConnection = new ServerConnection();
        findViews();
        // TestLogger wraps logView, so findViews must run before this line.
        logger = new TestLogger(logView);
        setListeners();
    }

    @Override
    protected void onDestroy() {
        try {
            // Same as the unbind row: throws IllegalArgumentException when not bound.
            unbindService(serviceConnection);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    private void findViews() {
        logView = (LogView) findViewById(ResourceIds.IdRes.viewId48);
        listView = (ListView) findViewById(ResourceIds.IdRes.serverListView);
        // framework list item layout
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                17367046, buildMenuItems());
        // The adapter shows one row per string from buildMenuItems in the framework item layout.
        listView.setAdapter(arrayAdapter);
    }

    private void setListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = null;
                // Positions follow the add order in buildMenuItems: 0 start, 1 stop, 2 bind, 3
                // unbind. Any other position does nothing, and adding or reordering menu entries
                // means changing these cases too.
                switch (position) {
                    case 0:
                        intent = new Intent(ServerTestActivity.this, MyTestServer.class);
                        startService(intent);
                        break;
                    case 1:
                        intent = new Intent(ServerTestActivity.this, MyTestServer.class);
                        // Under Android's service rules, a service that is still bound keeps
                        // running after stopService until every binding is released.
                        stopService(intent);
                        break;
                    case 2:
                        intent = new Intent(ServerTestActivity.this, MyTestServer.class);
                        // BIND_AUTO_CREATE creates the service if it is not running.
                        // onServiceConnected is called back later on the main thread.
                        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                        break;
                    case 3:
                        try {
                            unbindService(serviceConnection);
                        } catch (Exception e) {
                        }
                        break;


                }
            }
        });

    }

    class ServerConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.log(TAG, "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.log(TAG, "onServiceDisconnected");
        }
    }


    /**
     * The add order defines the positions that the click switch in setListeners depends on.
     */
    private List<String> buildMenuItems() {
        List<String> itemList = new ArrayList<String>();
        itemList.add("startService");
        itemList.add("stopService");
        itemList.add("bindService");
        itemList.add("unBindService");

        return itemList;
    }

}
