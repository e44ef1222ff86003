package com.landicorp.system;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates and times as the log file names and log lines use them (local time zone), and the
 * package installer for an APK on storage.
 */
public class DateTimes {
    Context context;

    public DateTimes(Context context) {
        this.context = context;
    }

    private static String format(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /** Day part of a file name, e.g. "2015-03-02". */
    public static String currentDate() {
        return format("yyyy-MM-dd");
    }

    /** Time of a line inside a dated log file, e.g. "13:05:09.042". */
    public static String currentTime() {
        return format("HH:mm:ss.SSS");
    }

    public static String getCurrentTime() {
        return format("yyyy-MM-dd HH:mm:ss");
    }

    public static String getTodayTime() {
        return format("yyyy-MM-dd HH:mm:ss.SSS");
    }

    public static String now() {
        return format("yyyy-MM-dd HH:mm:ss");
    }

    public void installApk(String apkPath) {
        installApk(context, apkPath);
    }

    /**
     * Hands the APK to the system installer; the user confirms there.
     */
    public void installApk(Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File apk = new File(apkPath);
        // From Android 7 a file:// URI may not leave the app; the installer reads it through ApkProvider.
        Uri uri = Build.VERSION.SDK_INT >= 24 ? ApkProvider.uriFor(context, apk) : Uri.fromFile(apk);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
