/*
 * Reports whether a USB disk is mounted at one mount point, picked by Android release:
 * "/mnt/usbdisk2" on 4.2.2 and "/mnt/udisk" otherwise. The first status query checks the directory
 * by creating and deleting a test subdirectory. After that, the status follows the last media
 * broadcast the receiver saw for this exact mount point, which needs registerReceiver to have been
 * called. isMounted and getMountedPath both go through getMountStatus, so any call may update the
 * cached status.
 */
package com.landicorp.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.landicorp.logcat.Logger;
import com.landicorp.system.SystemInfo;

import java.io.File;

public class UdiskManager {

    private static final String LOG_TAG = "landi_tag_AndComLib_UDISK";
    private static final String ACTION_MEDIA_EJECT = "android.intent.action.MEDIA_EJECT";
    Context context;
    String mountPoint = "/mnt/udisk";
    UdiskReceiver receiver = null ;
    private String mountedPath = null ;
    private String receivedAction = null ;
    private String mountStatus = null ;


    public UdiskManager(Context context){
        this.context = context ;
        // An exact string match, so releases such as "4.2" or "4.2.1" take the "/mnt/udisk"
        // branch.
        if ("4.2.2".equals(SystemInfo.getReleaseVersion())) {
            mountPoint = "/mnt/usbdisk2";
        }
        else
        {
            mountPoint = "/mnt/udisk";
        }
    }

    public void registerReceiver(){

        Logger.log(LOG_TAG, "registerUDiskBroadcastReceiver...");
        if (receiver == null) {
            receiver = new UdiskReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.MEDIA_SHARED");
            intentFilter.addAction("android.intent.action.MEDIA_MOUNTED");
            intentFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
            intentFilter.addAction("android.intent.action.MEDIA_CHECKING");
            intentFilter.addAction("android.intent.action.MEDIA_REMOVED");
            intentFilter.addAction("android.intent.action.MEDIA_EJECT");
            // Media broadcasts carry a file: URI for the volume. An intent with data never matches
            // a filter that lists no scheme, so without this line none of these actions would
            // arrive.
            intentFilter.addDataScheme("file");
            context.registerReceiver(receiver, intentFilter);
        }
    }

    public void unregisterReceiver(){
        Logger.log(LOG_TAG, "unRegisterUDiskBroadcastReceiver...");
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null ;
        }
    }

    class UdiskReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The volume's path from the URI, for example "/mnt/udisk", which is compared exactly
            // with mountPoint below.
            String path = intent.getData().getPath();
            Logger.log(LOG_TAG, "usb broadcast action:" + action);
            Logger.log(LOG_TAG, "usb broadcast path:" + path);
            // Only this mount point's events are kept. Action and path are stored together, so
            // mountedPath is set whenever receivedAction is.
            if (path.equals(mountPoint)) {
                receivedAction = action ;
                mountedPath = path ;
            }
        }
    }

    /**
     * On the first call mountStatus is null, so the writability check decides between
     * MEDIA_MOUNTED and MEDIA_UNMOUNTED. On later calls the check is never run again: if a
     * broadcast for this mount point has arrived, its action becomes the status, and otherwise the
     * cached value stands.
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
                Logger.log(LOG_TAG, "udiskAction == null");
            }
            else {
                if(mountedPath.equals(mountPoint)){
                    mountStatus = receivedAction ;
                }
            }
        }
        Logger.log(LOG_TAG,"getUdiskStatus:" + mountStatus);
        return mountStatus;
    }
    public boolean isMounted(){
        // Any other action, such as MEDIA_CHECKING, MEDIA_EJECT or MEDIA_REMOVED, counts as not
        // mounted.
        return getMountStatus().equals(Intent.ACTION_MEDIA_MOUNTED);
    }
    public String getMountedPath(){
        String path = null ;
        if(isMounted()){
            // Appends a separator, giving "/mnt/udisk/" for example; the result is null while not
            // mounted.
            path = mountedPath + File.separator ;
        }
        return path;
    }
    /**
     * Succeeds only if the mount point exists and a directory can be created inside it. A leftover
     * test directory is removed first, and the new one is deleted right after creation. Success
     * also sets mountedPath, so getMountedPath has a value before any broadcast arrives.
     */
    private boolean testMountWritable(){
        boolean bRet = false ;
        Logger.log(LOG_TAG, "DEBUG...");

        File file = new File(mountPoint+File.separator);
        if(file.exists())
        {
            file = new File(mountPoint+File.separator + "landicorp_uDiskMount_test");
            if (file.exists()) {
                Logger.log(LOG_TAG, "delete udisk file : " + file.delete());
            }
            // mkdir returns false when nothing writable is present there, which leaves bRet false
            // and mountedPath unchanged.
            if (file.mkdir()) {
                bRet = true ;

                mountedPath = mountPoint ;
                Logger.log(LOG_TAG, "delete udisk file : " + file.delete());
            }
        }


        Logger.log(LOG_TAG, "judgeUdiskMountedByFile " + bRet);
        return bRet ;

    }
}
