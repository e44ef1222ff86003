/*
 * A play thread variant that takes items through decrease(0) without checking the count first. Its
 * SuspendPlay also drops all pending items and interrupts the play thread.
 */
package com.landicorp.robert.comm.link;

import com.landicorp.robert.comm.setting.CSetting;

/**
 * 播放线程类
 * 
 */
public class PlayThreadEfficient extends PlayThread{

	/**
	 * 构造函数
	 * @param sParam
	 */
	public PlayThreadEfficient(CSetting sParam) {
		super(sParam);
	}
	
	/**
	 * 改为阻塞形式
	 */
	@Override
	protected PlayData getPlayData(){
		return playQueue.decrease(0);
	}
	
	/**
	 * 
	 * 方法描述：挂起播放
	 * @return
	 */
	public boolean SuspendPlay(){
		synchronized(lockObject)
		{
			if(!bSuspend)
			{
				bSuspend =true;
				playQueue.clear();
				interrupt();
			}
			synchronized(this){
			}
		}
		return true;
	}
	
	/**
	 * 
	 * 方法描述：继续播放
	 * @return
	 */
	public boolean ResumePlay(){
		return super.ResumePlay();
	}
}
