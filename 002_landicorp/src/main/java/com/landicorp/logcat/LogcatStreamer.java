/*
 * Streams a logcat buffer into dated files by reading the child process output and writing each
 * line with a timestamp. start4 runs startLogging on a new StreamTask thread. startLogging checks
 * and clears stopped under the instance lock, creates the day's file, launches "logcat -b
 * <buffer>" and blocks in pumpOutput. pumpOutput moves to a new file when the date-based name
 * changes or the file is deleted. stop sets stopped, after which the loop closes its streams and
 * destroys the process.
 */
package com.landicorp.logcat;

import com.landicorp.file.FileUtil;
import com.landicorp.util.ThreadUtil;
import com.landicorp.system.DateTimes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class LogcatStreamer {
	
	public static final String BUFFER_MAIN="main";
	private String buffer=BUFFER_MAIN;
	public static final String BUFFER_RADIO="radio";
	public static final String BUFFER_EVENTS="events";
	
	private static final String TAG="landi_tag_andcomlib_Logcat";
	
	/**
	 * It starts true, and startLogging refuses to run while it is false.
	 */
	volatile boolean stopped=true;
	FileUtil fileStore=new FileUtil();
	String currentFile;
	
	private String directory=TestLogger.logDirectory;
	
	public void setBuffer(String buffer) {
		this.buffer = buffer;
	}
	public String getBuffer() {
		return buffer;
	}
	public String getDirectory() {
		return directory;
	}
	public void setDirectory(String directory) {
		this.directory = directory.endsWith(File.separator)
				?directory:directory+File.separator;
	}
	/**
	 * For example the radio buffer gives "<dir><date>_radio_logcat.txt".
	 */
	private String buildFileName(){
		String groupName="";
		if(buffer.equals(BUFFER_RADIO)) groupName="_radio";
		if(buffer.equals(BUFFER_EVENTS)) groupName="_event";
		String dir=directory.endsWith(File.separator)?directory:directory+File.separator;
		String fileName=dir+DateTimes.currentDate()+groupName+"_logcat.txt";
		return fileName;
	}
	
	private boolean prepareEnv(){
		Logger.log(TAG,"initEnv:"+buildFileName());
		boolean ret=false;
		if(ret=fileStore.createFile(buildFileName())){
			
		}
		return ret;
	}
	
	private void writeLine(String content,OutputStreamWriter fileWriter){
		if(fileWriter==null) return;
		try {
			fileWriter.write(content);
			fileWriter.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private String readLine(BufferedReader reader){
		String line=null;
		try {
			line=reader.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return line;
	}
	
	private OutputStreamWriter openWriter(String fileName){
		OutputStreamWriter fw=null;
		try {
			fw=new OutputStreamWriter(new FileOutputStream(fileName,true),"utf-8");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return fw;
	}
	private void closeWriter(OutputStreamWriter fileWriter){
		try {
			if(fileWriter!=null) fileWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private void closeReader(BufferedReader reader) {
		try {
			if(reader!=null) reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	private void pumpOutput(Process logcatProcess) {
		String line;
		BufferedReader reader=new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));
		String content;
		OutputStreamWriter fileWriter=openWriter(currentFile);
		File file=new File(currentFile);
		// readLine blocks, so stopped is checked only after a line arrives or the stream ends, and
		// that is when a stop takes effect.
		while(!isStopped()){
			line=readLine(reader);
			if(line!=null){
				// When the date-based name changes or the file is removed, the old writer is
				// closed and a fresh file is created and opened before the line is written.
				if(!currentFile.equals(buildFileName())||!file.exists()){
					closeWriter(fileWriter);
					fileStore.createFile(buildFileName());
					currentFile=buildFileName();
					fileWriter=openWriter(currentFile);
					file=new File(currentFile);
				}
				// A logcat line L is written as "[<time>] L\r\n".
				content="["+DateTimes.currentTime()+"] "+line+"\r\n";
				writeLine(content,fileWriter);
			}else{
				ThreadUtil.sleep(1);
			}
		}
		closeWriter(fileWriter);
		closeReader(reader);
		logcatProcess.destroy();
	}

	private Process startProcess() {
		Process logcatProcess=null;
		try {
			// Without "-f", logcat sends its output to stdout, and pumpOutput reads it from there.
			String cmd="logcat -b "+buffer;
			logcatProcess=Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			e.printStackTrace();
			// On an exec failure stopped is reset, so a later start4 can run again.
			setStopped(true);
		}
		return logcatProcess;
	}
	private boolean startLogging() {
		// The check and the update of stopped happen under one lock, so two concurrent start4
		// calls cannot both start a stream.
		synchronized(this){
			if(!isStopped()){
				Logger.log(TAG,"a app have start logcat.please stop it first");
				return false;
			}
			if(!prepareEnv()){
				return false;
			}
			setStopped(false);
		}
		Logger.log(TAG,"start logcat "+buffer+":"+buildFileName());
		currentFile=buildFileName();
		Process logcatProcess=startProcess();
		// When the process is null, the method returns true without streaming, and stopped has
		// already been reset in startProcess.
		if(logcatProcess!=null){
			pumpOutput(logcatProcess);
		}
		return true;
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
	public void start4() {
		startInBackground();
	}

	/**
	 * stop only sets the flag, and the streaming thread closes the streams and destroys the
	 * process after its next read returns.
	 */
	public void stop() {
		Logger.log(TAG,"stop logcat "+buffer);
		setStopped(true);
	}
	private void startInBackground() {
		StreamTask streamTask=new StreamTask();
		new Thread(streamTask).start();
	}
	
	class StreamTask implements Runnable{

		@Override
		public void run() {
			startLogging();
		}
		
	}
	
}
