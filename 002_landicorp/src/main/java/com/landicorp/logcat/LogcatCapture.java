/*
 * Captures an Android logcat buffer into a dated file by running "logcat -f" as a child process
 * and supervising it from a background thread. start2 spawns a CaptureTask thread that runs
 * startCapture. startCapture refuses to run while a capture is active, kills leftover logcat
 * processes found through "ps", creates the directory, and then blocks in runLogcatLoop. The loop
 * restarts the process when the date-based file name changes or the file disappears, and polls
 * every 50 ms until stop destroys the stored process and sets stopped. The stopped flag and the
 * process reference are shared between the capture thread and callers of stop.
 */
package com.landicorp.logcat;

import com.landicorp.file.FileUtil;
import com.landicorp.util.ThreadUtil;
import com.landicorp.system.DateTimes;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LogcatCapture {
	
	public static final String BUFFER_MAIN="main";
	private String buffer=BUFFER_MAIN;
	public static final String BUFFER_RADIO="radio";
	public static final String BUFFER_EVENTS="events";
	
	private static final String TAG="landi_tag_andcomlib_Logcat";
	
	/**
	 * It starts true so that the first startCapture passes its check, and it is set to false only
	 * once a capture is running.
	 */
	volatile boolean stopped=true;
	FileUtil fileStore=new FileUtil();
	//每天一个日志文件
	String currentFile;
	Process process=null;
	
	int retryCount=0;
	/**
	 * It holds pids still listed after five kill attempts, so that killOldLogcat skips them on
	 * later starts.
	 */
	List<String> killedPids=new ArrayList<String>();
	
	
	/*
	* private field define
	* */
	private String directory=TestLogger.logDirectory;
	
	public String getBuffer() {
		return buffer;
	}
	public void setBuffer(String buffer) {
		this.buffer = buffer;
	}
	public String getDirectory() {
		return directory;
	}
	public void setDirectory(String directory) {
		this.directory = directory.endsWith(File.separator)
				?directory:directory+File.separator;
	}
	/*
	* private method define
	* */
	private String buildFileName(){
		String groupName="";
		// The buffer name picks a suffix, and main or any other name gets none. For example the
		// events buffer gives "<dir><date>_event_logcat.txt".
		if(buffer.equals(BUFFER_RADIO)) groupName="_radio";
		if(buffer.equals(BUFFER_EVENTS)) groupName="_event";
		String dir=directory.endsWith(File.separator)?directory:directory+File.separator;
		String fileName=dir+DateTimes.currentDate()+groupName+"_logcat.txt";
		return fileName;
		
	}
	private boolean prepareEnv(){
		Logger.log(TAG,"initEnv:"+directory);
		boolean ret=false;
		if(ret=fileStore.makeDirs(directory)){
		}
		return ret;
	}

	private synchronized Process getProcess() {
		return process;
	}
	private synchronized void setProcess(Process process){
		this.process=process;
	}
	
	private void runLogcatLoop() {
		boolean dateChange=false;
		Process p=null;
		while(!isStopped()){
			String currentFileName=null;
			currentFileName=buildFileName();
			// currentFile is set by startCapture before the loop runs, so the first comparison
			// never sees null. When the date rolls over, the built name differs and a restart is
			// forced.
			if(!currentFile.equals(currentFileName)){
				Logger.log(TAG,"====> lastFileName != currentFileName");
				currentFile=currentFileName;
				dateChange=true;
			}
			if(dateChange||!fileStore.exists(currentFile)){
				if(dateChange) {
					Logger.log(TAG,"++++++++++++date change++++++++++++++++++++++++++");
				}else{
					Logger.log(TAG,"++++++++++++file no exits++++++++++++++++++++++++++");
				}
				// The old process is destroyed before the new one starts, so that only one logcat
				// writes the file.
				destroyProcess(getProcess());
				p=startLogcatProcess();
				setProcess(p);
				dateChange=false;
			}
			// If the start failed and returned null, it is tried again on the next pass without
			// the 50 ms sleep.
			if(p==null){
				Logger.log(TAG,"#######logcat process == null##################");
				p=startLogcatProcess();
				setProcess(p);
			}else{
				ThreadUtil.sleep(50);
			}
		}
	}
	private Process startLogcatProcess() {
		Logger.log(TAG,"-------------excuseLogcatCmd start------------------------");
		Process logcat=null;
		try {
			currentFile=buildFileName();
			if(!prepareEnv()){
				Logger.log(TAG,"===> excuseLogcatCmd initEnv error");
				return null;
			}
			// "-v time" adds a timestamp to each line, and "-f" makes logcat write the file
			// itself, so this class never reads the process output.
			String cmd="logcat -b "+buffer+" -v time -f "+currentFile;
			Logger.log(TAG,"logcat cmd:"+cmd);
			logcat=Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// Without this pause the loop's next exists check can run before logcat has created the
		// file, and that check would trigger another restart.
		ThreadUtil.sleep(1000);
		Logger.log(TAG,"===========excuseLogcatCmd end=============================");
		return logcat;
	}
	private synchronized void destroyProcess(Process logcat) {
		if(logcat==null){
			return;
		}
		Logger.log(TAG,"destory logcat process");
		logcat.destroy();
		logcat=null;
	}

	private boolean startCapture() {
		// The check and the update of stopped happen under one lock, so two concurrent starts
		// cannot both get past it.
		synchronized(this){
			if(!isStopped()){
				Logger.log(TAG,"a app have start logcat.please stop it first");
				return false;
			}
			killOldLogcat();
			if(!prepareEnv()){
				Logger.log(TAG,"init file env error");
				return false;
			}
			setStopped(false);
		}
		currentFile=buildFileName();
		Logger.log(TAG,"start logcat "+buffer+":"+currentFile);
		runLogcatLoop();
		return true;
	}

	private void killOldLogcat() {
		List<String> processes=listProcesses("logcat");
		Iterator<String> iter=processes.iterator();
		while(iter.hasNext()){
			String pid=iter.next();
			if(killedPids.contains(pid)){
				continue;
			}
			// Each remaining pid from ps gets up to five kill attempts in killPid.
			killPid(Integer.parseInt(pid));
		}
	}
	//kills the pid up to 5 times; a pid still listed afterwards is remembered and skipped later
	private void killPid(int pid){
		// After each attempt the ps list is scanned, and killed becomes false only if the pid is
		// still present. If that list is empty, killed keeps its value from the previous attempt.
		boolean killed=true;
		for(int i=0;i<5;i++){
			Logger.log(TAG,"====> logcat pid:"+pid);
			android.os.Process.killProcess(pid);
			List<String> processes=listProcesses("logcat");
			Iterator<String> iter=processes.iterator();
			while(iter.hasNext()){
				if(pid==Integer.parseInt(iter.next())){
                    killed=false;
                    break;
                }else{
					killed=true;
				}
			}
			if(killed){
				break;
			}
		}
		if(!killed){
			killedPids.add(pid+"");
		}
	}
	
	private List<String> listProcesses(String query) {
		List<String> processes=new ArrayList<String>();
		Process ps=null;
		BufferedReader reader=null;
		try {
			ps = Runtime.getRuntime().exec("ps");
			reader=new BufferedReader(new InputStreamReader(ps.getInputStream()));
			String line;
			processes.clear();
			while((line=reader.readLine())!=null){
				if(line.contains(query)){
					Logger.log(TAG, "PS:"+line);
					// Lines owned by "shell" or "root" are skipped, so only the other logcat
					// processes are collected.
					if(line.contains("shell")||line.contains("root")) continue;
					byte[] pidChar=new byte[6];
					// The pid is taken from the fixed byte columns 10 to 15 of the ps line and
					// then trimmed. A line shorter than 16 bytes throws, the catch below ends the
					// scan, and the pids found so far are returned.
					System.arraycopy(line.getBytes(), 10,pidChar , 0, 6);
					processes.add(new String(pidChar).trim());
				}
			}
		} catch (Exception e) {
            e.printStackTrace();
		} finally {
			if(reader!=null){
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(ps!=null){
				ps.destroy();
			}
		}
		return processes;
	}

	private synchronized boolean isStopped() {
		return this.stopped;
	}
	private synchronized void setStopped(boolean stopped) {
		this.stopped = stopped;
	}
	/*
	* public method define
	* */
	public void start2() {
		startInBackground();
	}

	/**
	 * Destroying the process and then setting stopped ends the loop within one 50 ms poll.
	 */
	public void stop() {
		destroyProcess(getProcess());
		Logger.log(TAG,"stop logcat "+buffer);
		stopped=true;
	}
	private void startInBackground() {
		CaptureTask capTask=new CaptureTask();
		new Thread(capTask).start();
	}
	
	/**
	 * The thread lives as long as the capture, because startCapture blocks in runLogcatLoop until
	 * stop.
	 */
	class CaptureTask implements Runnable{

		@Override
		public void run() {
			startCapture();
		}
		
	}
	
}
