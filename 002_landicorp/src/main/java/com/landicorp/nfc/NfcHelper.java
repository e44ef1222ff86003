/*
 * Wraps the device's default NfcAdapter for a Context. It reports whether an adapter exists and
 * whether it is enabled. It switches the adapter and NDEF push mode on or off by calling the
 * adapter's no-argument methods enable, disable, enableNdefPush and disableNdefPush through
 * reflection, and any exception there is printed and reported as false.
 */
package com.landicorp.nfc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.nfc.NfcAdapter;

import java.lang.reflect.Method;

@SuppressLint("NewApi")
public class NfcHelper {

	NfcAdapter adapter;
	Context context;
	public NfcHelper(Context context){
		this.context=context;
		// adapter is null on a device without NFC, so hasAdapter must be checked before isEnabled
		// or the reflective calls, which dereference it.
		adapter = NfcAdapter.getDefaultAdapter(context);
	}
	/**
	 * 判断NFC模块是否已启动
	 * @return true 已启动 false 没启动
	 * */
	public boolean isEnabled() {
        return adapter.isEnabled();
	}
	
	public NfcAdapter getAdapter(){
		return adapter;
	}

	/**
	 * 判断是否有NFC模块
	 */
	public boolean hasAdapter(){
		return adapter!=null;
	}

    /**
     * 启动NFC适配器
     */

    public boolean enableAdapter() {
        Boolean bName = false;
        try {
            // getMethod finds only public methods. A missing method, a denied call or a
            // non-Boolean result all end in the catch, and the method then returns false.
            Method method = adapter.getClass().getMethod("enable");
            bName = (Boolean) method.invoke(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bName;
    }

    /**
     * 关闭NFC适配器
     */
    public boolean disableAdapter() {
        Boolean bName = false;
        try {
            // This follows the same reflective pattern as enableAdapter and returns false whenever
            // the call fails.
            Method method = adapter.getClass().getMethod("disable");
            bName = (Boolean) method.invoke(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bName;
    }



    /**
     * 启动NFC NDEF(Push)模式
     */

    public boolean enableNdefPushMode() {
        Boolean bName = false;
        try {
            // This uses the same pattern for NDEF push, and the call succeeds only if the adapter
            // class has a public no-argument enableNdefPush.
            Method method = adapter.getClass().getMethod("enableNdefPush");
            bName = (Boolean) method.invoke(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bName;
    }

    /**
     * 关闭NFC NDEF(Push)模式
     */
    public boolean disableNdefPushMode() {
        Boolean bName = false;
        try {
            Method method = adapter.getClass().getMethod("disableNdefPush");
            bName = (Boolean) method.invoke(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bName;
    }

}
