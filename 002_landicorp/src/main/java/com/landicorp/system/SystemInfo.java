/*
 * Static helpers that report device, screen, CPU, memory and radio details. They draw on
 * android.os.Build, the window manager's default display, text files under /sys and /proc, and
 * system services. No state is kept, so each call queries its source again. The screen helpers
 * cast the Context to Activity, so they and printSystemInfo, which calls them first, need an
 * Activity. The file readers catch and print I/O errors and return a fallback value (-1, 0, null
 * or a formatted zero) instead of throwing.
 */
package com.landicorp.system;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.Display;

import com.landicorp.logcat.Logger;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class SystemInfo {
    private static final String LOG_TAG = "landi_tag_"+"andcomlib"+"_"+"System";

    public static  String getSdkVersion() {
        // The API level as a string, for example "19"; Build.VERSION.SDK_INT holds the same value
        // as an int.
        return android.os.Build.VERSION.SDK;
    }
    public static  String getProduct() {
        return android.os.Build.PRODUCT;
    }
    public static  String getDevice() {
        return android.os.Build.DEVICE;
    }
    public static  String getManufacturer(){
        return Build.MANUFACTURER;
    }
    public static  String getModel(){
        return Build.MODEL;
    }

    public static String getDeviceId() {
        return Build.SERIAL;
    }

    public static String getReleaseVersion() {
        return Build.VERSION.RELEASE;
    }
    public static String getBrand() {
        return Build.BRAND;
    }

    public static int getScreenWidth(Context context){
        // Precondition: context must be an Activity, or the cast throws ClassCastException. The
        // same holds for every screen helper below.
        return ((Activity) context).getWindowManager().getDefaultDisplay().getWidth() ;
    }
    public static int getScreenHeight(Context context){
        return ((Activity) context).getWindowManager().getDefaultDisplay().getHeight() ;
    }

    /**
     * DisplayMetrics类提供了一种关于显示的通用信息，
     * 它可以通过Resources.getDisplayMetrics()获得，
     * 也可以通过Display.getMetrics()这个方法来获取。
     * 在DisplayMetrics类中中包含了屏幕的相关信息。
     */


    public static int getScreenWidthPixels(Context context){
        // getMetrics fills dm in place, and widthPixels is the width in the current orientation.
        DisplayMetrics dm=new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int getScreenHeightPixels(Context context){
        DisplayMetrics dm=new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    public static float getScreenDensity(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);

        // density is the scale relative to a 160 dpi baseline, for example 2.0 on a 320 dpi
        // screen.
        return dm.density;
    }

    private static Display getDefaultDisplay2(Context context) {
        return  ((Activity)context).getWindowManager().getDefaultDisplay();
    }

    /**
     * 获取CPU MPU 信息
     */
    public static String getCpuAbi(){
        return Build.CPU_ABI;
    }

    /**
     * All three paths read cpu0 only, and cpufreq files hold values in kHz.
     */
    private static final String FREQ_MAX_FILE_PATH="/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
    private static final String FREQ_MIN_FILE_PATH="/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq";
    private static final String FREQ_CUR_FILE_PATH="/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";

    public static int getMaxCpuFreq()
    {
        // Stays -1 if anything below fails.
        int result = -1;
        BufferedReader reader = null ;

        try
        {
            reader=new BufferedReader(new FileReader(FREQ_MAX_FILE_PATH));
            // readLine returns null on an empty file, and trim then throws. The broad catch turns
            // that, a missing file or a non-numeric line into -1.
            String line =reader.readLine().trim();
            result=Integer.parseInt(line);
        } catch (Exception e)
        {
            e.printStackTrace();
        }       finally {
            if(reader != null){
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


    public static int getMinCpuFreq(){
        int result = -1;
        BufferedReader reader = null ;
        try
        {
            reader=new BufferedReader(new FileReader(FREQ_MIN_FILE_PATH));
            String line =reader.readLine().trim();
            result=Integer.parseInt(line);
        }  catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(reader != null){
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;

    }
    public static int getCurCpuFreq(){
        // The fallback is 0 here rather than -1, so a failed read looks like 0 kHz.
        int result = 0;
        BufferedReader reader = null ;
        try
        {
            reader=new BufferedReader(new FileReader(FREQ_CUR_FILE_PATH));
            String line =reader.readLine().trim();
            result=Integer.parseInt(line);
        }  catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(reader != null){
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;

    }

    /**
     * 获取CPU内核数
     */
    public static int getCpuCoreCount(){
        // Counts the processors available to the VM, without reading sysfs.
        return Runtime.getRuntime().availableProcessors();

    }

    /**
     * 通过读取文件/proc/meminfo来获得内存信息，第一行的MemTotal的值就是。
     * 然后通过ActivityManager的MemoryInfo对象获得可用内存数值。
     */

    public static  String getTotalMemory(Context context) {
        String memoryPath = "/proc/meminfo";
        long memoryTotal = 0;
        try {
            FileReader localFileReader = new FileReader(memoryPath);
            BufferedReader localBufferedReader = new BufferedReader(localFileReader, 8192);
            // The first line looks like "MemTotal:   2048000 kB". Splitting on whitespace gives
            // ["MemTotal:", "2048000", "kB"], and token 1 is kilobytes. The multiply by 1024L
            // happens in long, so 2097152 kB becomes 2147483648 bytes, one more than an int can
            // hold, without overflow.
            memoryTotal = Integer.valueOf(localBufferedReader.readLine().split("\\s+")[1]).intValue() * 1024L;
            localBufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If the read fails, memoryTotal stays 0 and formats as zero bytes.
        return Formatter.formatFileSize(context,memoryTotal);
    }

    public static  String getAvailableMemory(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // availMem is the memory in bytes that the system currently reports as available.
        return Formatter.formatFileSize(context,memoryInfo.availMem);
    }


    /**
     * 获取WLAN Mac地址
     */
    public static String getMacAddress2(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getMacAddress();
    }
    public static String getKernelVersion(){

        String filePath = "/proc/version";

        String kernelVersion = null ;
        FileReader localFileReader;
        try {
            localFileReader = new FileReader(filePath);
            BufferedReader localBufferedReader = new BufferedReader(localFileReader, 8192);
            // Only the first line of /proc/version, the kernel banner, is kept; the result is null
            // if opening or reading fails.
            kernelVersion  = localBufferedReader.readLine();
            Logger.log(LOG_TAG,"version = "+ kernelVersion);
            localBufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return kernelVersion ;

    }
    public static  String getBluetoothAddress(){

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null when the device has no Bluetooth, which is handled here
        // by returning null.
        if(bluetoothAdapter == null) {
            Logger.log(LOG_TAG,"bluetooth is not support");
            return null ;
        } else {
            return bluetoothAdapter.getAddress();


        }
    }

    public static void printSystemInfo(Context context){

        int screenWidth = getScreenWidthPixels(context) ;
        int screenHeight = getScreenHeightPixels(context) ;
        float density = getScreenDensity(context);

        Logger.log(LOG_TAG,"sdkVersion:"+getSdkVersion());
        Logger.log(LOG_TAG,"device:"+getDevice());
        Logger.log(LOG_TAG,"model:"+getModel());
        Logger.log(LOG_TAG,"Density:"+getScreenDensity(context));
        Logger.log(LOG_TAG,"pix:"+screenWidth+"*"+screenHeight
                +";abc:"+Math.sqrt((double)(screenHeight*screenHeight+screenWidth*screenWidth))/(160f*density));
        // The three frequencies are printed in kHz, with -1, -1 and 0 as their failure values.
        Logger.log(LOG_TAG,"maxCup:"+ getMaxCpuFreq() +"; min:"+getMinCpuFreq() +";current:"+getCurCpuFreq());
        Logger.log(LOG_TAG,"CPU NUM :"+getCpuCoreCount());
        Logger.log(LOG_TAG,"memoryInfo:"+getTotalMemory(context) +"curMemory:"+getAvailableMemory(context));


    }

}
