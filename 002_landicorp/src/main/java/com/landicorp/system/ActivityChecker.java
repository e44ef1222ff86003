/*
 * Reports whether any installed activity can handle an intent built from the given action string,
 * by asking the PackageManager to resolve it.
 */
package com.landicorp.system;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class ActivityChecker {


    public boolean canHandleIntent(Context context, String intentText) {
        Intent intent = new Intent(intentText);
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which are the
        // ones an implicit startActivity could reach.
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY) ;
        return resolveInfoList.size() > 0;
    }
}
