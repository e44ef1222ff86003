/*
 * Reports whether a call connection is alive by reflectively finding a no-argument isAlive method
 * on an internal telephony class and invoking it, then logging and returning the result. Every
 * reflection failure is caught here, so callers get false instead of an exception.
 */
package com.landicorp.dial;

import android.provider.ContactsContract;

import com.landicorp.logcat.Logger;

import java.lang.reflect.Method;

public class DialAliveChecker {
    private static final String TAG = "landi_tag_dial";
    ContactsContract.CommonDataKinds.Phone phone;

    public void reset(){

    }

    /**
     * Looks up and invokes "isAlive" reflectively; any failure yields false.
     *
     * @return the reflected result, or false on error
     */
    public boolean isDialAlive() {
        // Stays false unless the reflective invoke completes, so any failure below yields false.
        boolean elive=false;
        @SuppressWarnings("rawtypes")
        Class connection = null;
        Method isAlive=null;
        Object[] obje=null;
        Class[] isAliveClass=null;

        try {
            connection = Class.forName("com.android.internal.telephony.Connection");
            isAlive=connection.getMethod("isAlive", isAliveClass);
            elive= (Boolean) isAlive.invoke(connection, obje);

        } catch (Exception e) {

            e.printStackTrace();
        }
        Logger.d(TAG,"is dial alive:"+elive);
        return elive;
    }


}
