/*
 * Small mutable message passed through SyncQueue to the decode thread. CCommController's decode
 * thread reads only what, and acts only on NOTIFY_RESET.
 */
package com.landicorp.robert.comm.control;

/**
 * 交给解码线程处理的通知(what/arg1/arg2/obj 与 Message 同义)。
 */
public class HandoutNotify {
	/** 丢弃尚未收齐的帧和未解完的波形 */
	public static final int NOTIFY_RESET = 3;

	public int what;
	public int arg1;
	public int arg2;
	public Object obj;

	public HandoutNotify(int what, int arg1, int arg2, Object obj) {
		this.what = what;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.obj = obj;
	}
}
