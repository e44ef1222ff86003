/*
 * Reports whether a USB OTG disk is mounted at one mount point, picked by Android release:
 * "/mnt/usbdisk" on 4.2.2 and "/mnt/udiskotg" otherwise. The first status query checks that a test
 * subdirectory can be created and deleted there. Later queries take the last media broadcast
 * recorded for this exact path, once registerReceiver has been called. isMounted and
 * getMountedPath both query the status, so either one can refresh the cached value.
 */
package com.landicorp.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.landicorp.logcat.Logger;
import com.landicorp.system.SystemInfo;

import java.io.File;

public class UsbOtgManager {

    private static final String LOG_TAG = "landi_tag_AndComLib_UDISKOTG";
    /**
     * Holds the same action string as Intent.ACTION_MEDIA_EJECT and is used in the filter below.
     */
    private static final String ACTION_MEDIA_EJECT = "android.intent.action.MEDIA_EJECT";
    Context context;
    String mountPoint ;
    UsbOtgReceiver receiver = null ;
    private String mountedPath = null ;
    private String receivedAction = null ;
    private String mountStatus = null ;


    public UsbOtgManager(Context context){
        this.context = context ;
        if ("4.2.2".equals(SystemInfo.getReleaseVersion())) {
            mountPoint = "/mnt/usbdisk";
        }
        else
        {
            mountPoint = "/mnt/udiskotg";
        }
    }

    public void registerReceiver(){

        Logger.log(LOG_TAG, "registerUDiskOtgBroadcastReceiver...");
        if (receiver == null) {
            receiver = new UsbOtgReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.MEDIA_SHARED");
            intentFilter.addAction("android.intent.action.MEDIA_MOUNTED");
            intentFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
            intentFilter.addAction("android.intent.action.MEDIA_CHECKING");
            intentFilter.addAction(ACTION_MEDIA_EJECT);
            intentFilter.addAction("android.intent.action.MEDIA_REMOVED");
            // The file scheme is needed because media broadcasts carry the volume as a file: URI;
            // without a scheme the filter would match none of them.
            intentFilter.addDataScheme("file");
            context.registerReceiver(receiver, intentFilter);
        }
    }

    public void unregisterReceiver(){
        Logger.log(LOG_TAG, "unRegisterUDiskOtgBroadcastReceiver...");
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null ;
        }
    }

    class UsbOtgReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String path = intent.getData().getPath();
            Logger.log(LOG_TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@"+"usb broadcast action:" + action);
            Logger.log(LOG_TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@"+"usb broadcast path:" + path);

            // This only records the latest event for this mount point, which getMountStatus applies.
            if (path.equals(mountPoint)) {
                receivedAction = action ;
                mountedPath = path ;
            }
        }
    }


    /**
     * The writability check runs only while mountStatus is still null. Once set, the status
     * changes only when a recorded broadcast for this mount point is present, and it then takes
     * that action, for example MEDIA_REMOVED after the disk is pulled.
     */
    private String getMountStatus() {
        if(mountStatus == null){
            if(testMountWritable()){
                mountStatus = Intent.ACTION_MEDIA_MOUNTED ;
            }
            else
            {
                mountStatus = Intent.ACTION_MEDIA_UNMOUNTED ;
            }
        }
        else {
            if(receivedAction == null){
                Logger.log(LOG_TAG, "udiskOtgAction = null");
            }
            else {
                // mountedPath is written together with receivedAction, so this compares the
                // broadcast's path with the configured mount point.
                if(mountedPath.equals(mountPoint)){
                    mountStatus = receivedAction ;
                }
            }
        }
        
        return mountStatus;
    }
    
    public boolean isMounted(){
        // Only MEDIA_MOUNTED counts as mounted; MEDIA_SHARED, MEDIA_CHECKING and the rest return
        // false.
        return getMountStatus().equals(Intent.ACTION_MEDIA_MOUNTED);
    }

    public String getMountedPath(){
        String path = null ;
        if(isMounted()){
            // With a trailing separator, for example "/mnt/udiskotg/"; the result is null while
            // not mounted.
            path = mountedPath + File.separator ;
        }
        return path;
    }

    /**
     * A writability check: the mount point must exist and allow creating a subdirectory. A stale
     * test directory is deleted first, and the new one is removed straight after it is created.
     */
    private boolean testMountWritable(){
        boolean bRet = false ;
        File file = new File(mountPoint+File.separator);
        if(file.exists())
        {
            file = new File(mountPoint+File.separator + "landicorp_uDiskMount_test");
            if (file.exists()) {
                Logger.log(LOG_TAG, "delete otg file : " + file.delete());
            }
            if (file.mkdir()) {
                bRet = true ;
                // This records the path so getMountedPath has a value before any broadcast has
                // been seen.
                mountedPath = mountPoint ;
                Logger.log(LOG_TAG, "delete otg file : " + file.delete());
            }
        }
        return bRet ;
    }
}
