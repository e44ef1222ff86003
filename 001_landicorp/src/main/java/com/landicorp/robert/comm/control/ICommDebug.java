package com.landicorp.robert.comm.control;

/**
 * Debug output control of the communication library (CommunicationManagerBase.getLogCtrl()).
 * The level is a set of bit flags: 1 text log to file, 2 text log to logcat, 4 PCM data to file.
 */
public interface ICommDebug {
	public boolean setDebugLevel(int level);

	public int getCurrentDebugLevel();

	public boolean setDebugOutputDir(String filepath);

	public String getCurrentDebugOutputDir();
}
