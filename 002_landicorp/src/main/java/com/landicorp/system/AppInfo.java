/*
 * Reads details about the calling app's own package through the PackageManager and package name
 * captured at construction. Each public getter repeats the lookup on every call rather than
 * caching it. When the lookup throws NameNotFoundException, the exception is only printed and the
 * getter returns null.
 */
package com.landicorp.system;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppInfo {

    private static final String LOG_TAG = "landi_tag_" + "andcomlib" + "_"
            + "AppInfo";

    Context context;
    PackageManager packageManager;
    String packageName;
    public AppInfo(Context context) {
        this.context = context;
        packageName = context.getPackageName();
        packageManager = context.getPackageManager();

    }

    private PackageInfo getPackageInfo(){
        PackageInfo packInfo = null ;

        try {
            // GET_ACTIVITIES also fills in the package's activity list, though the getters here
            // read only packageName and versionName.
            packInfo = packageManager.getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packInfo;

    }
    private ApplicationInfo getApplicationInfo(){
        ApplicationInfo packInfo = null ;

        try {
           packInfo = packageManager.getApplicationInfo(packageName,0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packInfo;

    }

    /**
     * Because the lookup uses the context's own name, a successful call returns that same name,
     * and a failed lookup returns null.
     */
    public String getPackageName(){
        PackageInfo packInfo = getPackageInfo() ;
        if(packInfo!=null) return packInfo.packageName  ;
        return null;
    }
    public String getAppLabel(){
        ApplicationInfo packInfo = getApplicationInfo() ;
        // The label is resolved through the PackageManager rather than read from ApplicationInfo
        // fields, so a label given as a resource comes back as text.
        if(packInfo!=null) return (String) packageManager.getApplicationLabel(packInfo);
        return null;

    }

    public String getVersionName(){
        PackageInfo packInfo = getPackageInfo() ;
        if(packInfo!=null) return packInfo.versionName;
        return null;

    }


}
