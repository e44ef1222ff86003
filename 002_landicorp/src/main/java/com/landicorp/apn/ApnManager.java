/*
 * Reads and switches the device's access point names through the telephony carriers content
 * provider. The lookup methods query the carriers table or the preferred-APN row and return row
 * ids. applyApn activates an id, either through the preferapn provider on the model checked by
 * DeviceUtil.is1205A or through ApnController on other devices. The static savedApnId holds an id
 * for restoreSavedApn to reapply later. detectCarrier fills each instance's MMSC URL and proxy
 * from the SIM's IMSI prefix.
 */
package com.landicorp.apn;

import mmslib.database.wrapper.SqlLiteUtil;
import mmslib.provider.Mms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.landicorp.device.DeviceUtil;
import com.landicorp.logcat.Logger;
import com.landicorp.util.ThreadUtil;
import com.landicorp.service.ApnController;

import java.util.ArrayList;

public class ApnManager {
	private static String logTag = "landi_tag_andcomlib_APNManager";
	/**
	 * These three are set only by detectCarrier and stay null until it finds a known prefix.
	 */
	private String mmscUrl;
	private String mmsProxy;
	private String apnType;
	
	/**
	 * These are the defaults that detectCarrier picks per IMSI prefix; two of the carriers share
	 * one MMSC URL.
	 */
	public static String telecomMmsc = "http://mmsc.vnet.mobi"; //中国电信 http://mmsc.vnet.mobi
	public static String telecomMmsProxy = "10.0.0.200";
	
	public static String mobileMmsc = "http://mmsc.monternet.com"; //中国移动 http://mmsc.monternet.com
	public static String mobileMmsProxy = "10.0.0.172";
	
	
	public static String unicomMmsc = "http://mmsc.vnet.mobi"; //中国联通
	public static String unicomMmsProxy = "10.0.0.172";
	
	/**
	 * Only isApnExists uses this projection.
	 */
	private static final String[] mmsColumns = {
		"type",
		"mmsc",
		"mmsproxy",
		"mmsport",
    };
	private static final Uri carriersUri = Mms.Apn.CONTENT_URI;
	/**
	 * This row holds the APN that is active now.
	 */
	private static final Uri preferApnUri = Uri.parse("content://telephony/carriers/preferapn");
	// Projection for querying APN table.
    private static String[] apnColumns = { "_id", "apn", "type", "current", "proxy", "port"};

	
	
	/**
	 * savedApnId is set by restoreWapApn and applyMmsApn and read by restoreSavedApn.
	 * savedPreferApnId is set only by applyMmsApnDelayed.
	 */
	private static String savedApnId = null;
	private static String savedPreferApnId = null; //当前网络接入点-系统接口方式
	
	/**
	 * A null or empty apn means no filter, so this returns true if the "current" URI has any row
	 * at all. Otherwise the name is trimmed, so " cmnet " matches "cmnet". The cursor is closed on
	 * both return paths.
	 */
	public static boolean isApnExists(Context ctx, String apn) {
		final Cursor c;
		String selection;
		String[] selectionArgs;
		if (TextUtils.isEmpty(apn)) {
			selection = null;
			selectionArgs = null;
		} else {
			apn = apn.trim();
			selection = "apn=?";
			selectionArgs = new String[] { apn };
		}
		c = SqlLiteUtil.query(ctx, ctx.getContentResolver(), 
				Uri.withAppendedPath(carriersUri, "current"), mmsColumns, selection, selectionArgs, null);
		// True when the cursor holds a matching row.
		if (c == null || c.getCount() == 0) {
			Logger.error(logTag, "Apn is not found in Database!");
			if (c != null) {
				c.close();
			}
			return false;
		}
		c.close();
		return true;
	}
	
	/**
	 * 根据SIM卡的IMSI选择运营商的彩信中心和代理
	 * */
	public void detectCarrier(Context ctx){
		TelephonyManager telephonyManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// Without a SIM this can be null; in that case none of the fields change.
		String imsi = telephonyManager.getSubscriberId();
		if(imsi != null){
			// The first matching prefix wins, and an unknown prefix leaves every field as it was.
			// The last branch does not set apnType, so apnType keeps its earlier value.
			if(imsi.startsWith("46000") || imsi.startsWith("46002")){
				Logger.info(logTag, "当前SIM卡：移动网络");
				mmscUrl = mobileMmsc;
				mmsProxy = mobileMmsProxy;
				apnType = "cmwap";
			}else if(imsi.startsWith("46001")){
				Logger.info(logTag, "当前SIM卡：联通");
				mmscUrl = unicomMmsc;
				mmsProxy = unicomMmsProxy;
				apnType = "3gwap";
			}else if(imsi.startsWith("46003")){
				Logger.info(logTag, "当前SIM卡：电信");
				mmscUrl = telecomMmsc;
				mmsProxy = telecomMmsProxy;
			}
		}
	}
	
	public String getMmscUrl(){
		return mmscUrl;
	}
	public String getMmsProxy(){
		return mmsProxy;
	}
	
	/**
	 * switch to the wap APN, remembering the current one
	 * @return true if switched
	 */
	private static boolean restoreWapApn(Context ctx) {
		// Switches only when a proxy-bearing APN exists and is not already active. It first stores
		// the active id in savedApnId, then sleeps 15000 ms on the calling thread so the switch
		// can take effect.
		String wapApnId = findWapApnId(ctx);
		Logger.info(logTag, "wapId:"+wapApnId);
		String curApnId = getCurrentApnId(ctx);	
		if (wapApnId != null && !wapApnId.equals(curApnId)) {
			savedApnId = curApnId;
			applyApn(ctx, wapApnId);
			ThreadUtil.sleep(15000);
			return true;
		}
		return false;
	}
	
	/**
	 * An empty list matches any type. Otherwise the list is split on commas and each part is
	 * compared exactly, with "*" as a wildcard. So "default,mms" matches "mms", but "default, mms"
	 * does not, because spaces are not trimmed.
	 */
	private static boolean matchesApnType(String apnTypeList, String apnType) {
		if (TextUtils.isEmpty(apnTypeList)) {
			return true;
		}
		String[] types = apnTypeList.split(",");
		for (String type : types) {
			if (type.equals(apnType)||type.equals("*")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * savedApnId is not cleared here, so repeated calls reapply the same id.
	 */
	public static boolean restoreSavedApn(Context ctx) {
		if (null != savedApnId) {
			applyApn(ctx, savedApnId);
			return true;
		}
		return false;
	}
	
	/**
	 * @param ctx
	 * @return true：不管有没成功，可以继续下一步操作
	 */
	public static boolean applyMmsApn(Context ctx) {
		String wapApnId = findWapApnId(ctx);
		String curApnId = getCurrentApnId(ctx);
		// Acts only when the active APN is the one findWapApnId returns. It stores the cmnet id,
		// not the previous one, in savedApnId, applies it, and waits 2000 ms. It returns true in
		// every case.
		if (wapApnId != null && wapApnId.equals(curApnId)) {
			savedApnId = findCmnetApnId(ctx);
			applyApn(ctx, savedApnId);
			ThreadUtil.sleep(2000);
			Logger.debug(logTag, "setApn");
		}
		
		return true;
	}
	
	/**
	 * @param ctx
	 * @return true：不管有没成功，可以继续下一步操作
	 */
	public static boolean applyMmsApnDelayed(Context ctx) {
		String wapApnId = findWapApnId(ctx);
		String curApnId = getCurrentApnId(ctx);
		// Same as applyMmsApn, but it waits 3000 ms and stores the id in savedPreferApnId instead.
		if (wapApnId != null && wapApnId.equals(curApnId)) {
			savedPreferApnId = findCmnetApnId(ctx);
			applyApn(ctx, savedPreferApnId);
			ThreadUtil.sleep(3000);
			Logger.debug(logTag, "setApn");
		}
		
		return true;
	}
	
	/**
	 * 获取当前接入网址
	 * */
	public static String getCurrentApnId(Context ctx){
		final ContentResolver resolver = ctx.getContentResolver();
		String id = null;
		// Takes the first row of the preferred-APN query. It returns null if the query gives no
		// cursor or no row. The other columns are only logged.
		Cursor c = resolver.query(preferApnUri, apnColumns, null, null, null);
		if (c != null && c.moveToFirst()) {
			id = c.getString(c.getColumnIndex("_id"));
			String name = c.getString(c.getColumnIndex("apn"));
			String type = c.getString(c.getColumnIndex("type"));
			String curent = c.getString(c.getColumnIndex("current"));
			String proxy = c.getString(c.getColumnIndex("proxy"));
			String port = c.getString(c.getColumnIndex("port"));
			Logger.info(logTag, "current : id = " + id + " ; proxy = "
					+ proxy + " ; apn = " + name + " ; type = " + type + " ; current = "+curent+" ; port = "+port);
		}
		if (c != null) {
			c.close();
		}
		Logger.info(logTag, "getCurApnId:"+id);
		return id;
	}
	
	/**
	 * Always returns an ApnInfo object, never null; its fields stay null when there is no
	 * preferred row.
	 */
	public static ApnInfo getApnInfo(Context ctx)
	{
	    final ContentResolver resolver = ctx.getContentResolver();
		Uri uri = preferApnUri;
		Cursor c = resolver.query(uri, apnColumns, null, null, null);
		ApnInfo apnInfo = new ApnInfo();
		if (c != null && c.moveToFirst()) {
			apnInfo.id = c.getString(c.getColumnIndex("_id"));
			apnInfo.apn = c.getString(c.getColumnIndex("apn"));
			apnInfo.apnType = c.getString(c.getColumnIndex("type"));
		}
		if (c != null) {
			c.close();
		}
		return apnInfo;
	}
	
	/** 
	 * 通过Android系统功能修改网址选择(修改电话功能接口)
	 * */
	public static void setApnSystem(Context ctx, String id){  
	    Logger.info(logTag, "setApn_system: id = " + id);  
	    // intobj stays null for an id that is not a number, and is then written as the apn_id
	    // value.
	    Integer intobj = null;
	    try {
	        intobj = Integer.valueOf(id);
	    } catch (NumberFormatException e) {
	        // 非数字的id按空值写入
	    }
	    Uri uri = Uri.parse("content://telephony/carriers/preferapn");   
	    ContentResolver resolver = ctx.getContentResolver();    
	    ContentValues values = new ContentValues();     
	    values.put("apn_id", intobj);   
	    resolver.update(uri, values, null, null);     
	    // This follow-up query only logs whether a cursor came back; its rows are never read.
	    Cursor c = resolver.query(preferApnUri, new String[] { "name",  
	            "apn"}, "_id=" + id, null, null);
	  
	    if (c != null) {     
	        Logger.info(logTag, "c != null");      
	        c.close();     
	    }   
	} 
	
	public static void applyApn(Context ctx, String id) {
		// The device model decides which path sets the APN.
		if (DeviceUtil.is1205A()) {
			setApnSystem(ctx, id);
		} else {
			ApnController.getInstance().setApn(id);
		}
	}
	
	/** 
	 * 获得3gwap接入点
	 * */
	public static String findWapApnId(Context ctx) {
		// Returns the first row with current = 1 and a non-empty proxy, closing the cursor before
		// that early return. It returns null if there is none.
		Cursor c = ctx.getContentResolver().query(carriersUri,
				apnColumns, "current = 1", null, null);
		if (c != null && c.moveToFirst()) {
			do {
				String id = c.getString(c.getColumnIndex("_id"));
				String name = c.getString(c.getColumnIndex("apn"));
				String type = c.getString(c.getColumnIndex("type"));
				String curent = c.getString(c.getColumnIndex("current"));
				String proxy = c.getString(c.getColumnIndex("proxy"));
				String port = c.getString(c.getColumnIndex("port"));
				
				if(!TextUtils.isEmpty(proxy)){
					Logger.info(logTag, "3gwap : id = " + id + " ; proxy = "
							+ proxy + " ; apn = " + name + " ; type = " + type + " ; current = "+curent+" ; port = "+port);
					c.close();
					return id;
				}
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}
		return null;
	}
	
	/**
	 * 查找cmnet接入点
	 * */
	public static String findCmnetApnId(Context ctx) {
		// Returns the first current row named cmnet, or null if there is none.
		Cursor c = ctx.getContentResolver().query(carriersUri,
				apnColumns, "apn = 'cmnet' and current = 1", null, null);
		if (c != null && c.moveToFirst()) {
			String id = c.getString(c.getColumnIndex("_id"));
			c.close();
			return id;
		}
		if (c != null) {
			c.close();
		}
		return null;
	}
	
	/**
	 * Lists every carriers row. With no rows, or no cursor, it returns an empty list rather than
	 * null.
	 */
	public static ArrayList<ApnInfo> getApnList(Context ctx) {
		Cursor c = ctx.getContentResolver().query(
				carriersUri, apnColumns, null, null, null);
		ArrayList<ApnInfo> apnList = new ArrayList<ApnInfo>();
		if (c != null && c.moveToFirst()) {
			do {
				Logger.debug(logTag,
						c.getString(c.getColumnIndex("_id")) + ";"
								+ c.getString(c.getColumnIndex("apn")) + ";"
								+ c.getString(c.getColumnIndex("type")) + ";"
								+ c.getString(c.getColumnIndex("current")) + ";"
								+ c.getString(c.getColumnIndex("proxy")));
				ApnInfo apnInfo = new ApnInfo();
				apnInfo.id = c.getString(c.getColumnIndex("_id"));
				apnInfo.apn = c.getString(c.getColumnIndex("apn"));
				apnInfo.apnType = c.getString(c.getColumnIndex("type"));
				apnList.add(apnInfo);
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}
		return apnList;
	}
	
	public static ArrayList<ApnInfo> getCurrentApnList(Context ctx) {
		Cursor c = ctx.getContentResolver().query(
				carriersUri, apnColumns, "current is not null", null, null);
		ArrayList<ApnInfo> apnList = new ArrayList<ApnInfo>();
		if (c != null && c.moveToFirst()) {
			do {
				Logger.debug(logTag,
						c.getString(c.getColumnIndex("_id")) + ";"
								+ c.getString(c.getColumnIndex("apn")) + ";"
								+ c.getString(c.getColumnIndex("type")) + ";"
								+ c.getString(c.getColumnIndex("current")) + ";"
								+ c.getString(c.getColumnIndex("proxy")));
				ApnInfo apnInfo = new ApnInfo();
				apnInfo.id = c.getString(c.getColumnIndex("_id"));
				apnInfo.apn = c.getString(c.getColumnIndex("apn"));
				apnInfo.apnType = c.getString(c.getColumnIndex("type"));
				apnList.add(apnInfo);
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}
		return apnList;
	}
	
	
	/**
	 * A plain holder filled by the lookup methods. Any field stays null when its column is null.
	 */
	static class ApnInfo {
		String id;
		String apnType;
		String apn;
		
		@Override
		public String toString() {
			return "id=" + id + ",apn=" + apn + ";type=" + apnType;
		}
	}

}
