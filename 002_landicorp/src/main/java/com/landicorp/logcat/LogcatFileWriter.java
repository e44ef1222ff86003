/*
 * Runs logcat into a dated file and lets stop end that process safely from another thread. start3
 * creates a WriterTask that snapshots generation, starts "logcat -f" and stores the process under
 * the instance lock, destroying any earlier one. stop increments generation and destroys the
 * stored process under the same lock, so a task whose start finishes after stop discards its own
 * process. A second path, startLogging, reads the process output itself through pumpOutput, adds a
 * timestamp to each line in the dated file and switches files when the date changes.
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

public class LogcatFileWriter {
	
	public static final String BUFFER_MAIN="main";
	private String buffer=BUFFER_MAIN;
	public static final String BUFFER_RADIO="radio";
	public static final String BUFFER_EVENTS="events";
	
	private static final String TAG="landi_tag_andcomlib_Logcat";
	
	volatile boolean stopped=true;
	FileUtil fileStore=new FileUtil();
	String currentFile;
	Process process=null;
	// Bumped by stop so a WriterTask created before it does not keep its process.
	private volatile int generation=0;
	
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
		// This creates the day's file itself, not just the directory, and the result is whatever
		// FileUtil.createFile returns.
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
			// The file is opened in append mode as UTF-8. On failure the method returns null, and
			// writeLine then ignores every write.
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
		while(!isStopped()){
			// readLine gives null at end of stream or on an IOException, and the loop then sleeps
			// 1 ms and polls again.
			line=readLine(reader);
			if(line!=null){
				// At a date change the name moves from "<dir>D1_logcat.txt" to
				// "<dir>D2_logcat.txt". That change, or a deleted file, closes the old writer and
				// creates and reopens the new file before the line is written.
				if(!currentFile.equals(buildFileName())||!file.exists()){
					closeWriter(fileWriter);

					fileStore.createFile(buildFileName());
					currentFile=buildFileName();
					fileWriter=openWriter(currentFile);
					file=new File(currentFile);
				}
				// Each line is written as "[<time>] <line>\r\n".
				content="["+DateTimes.currentTime()+"] "+line+"\r\n";
				writeLine(content,fileWriter);
			}else{
				ThreadUtil.sleep(1);
			}
		}
		// Once stopped is true, the writer, the reader and the process are released in that order.
		closeWriter(fileWriter);
		closeReader(reader);
		logcatProcess.destroy();
	}

	private Process startProcess() {
		Process logcatProcess=null;
		try {
			currentFile=buildFileName();
			fileStore.createFile(currentFile);
			// There is no "-v time" here, and "-f" makes logcat write the file directly.
			String cmd="logcat -b "+buffer+" -f "+currentFile;
			logcatProcess=Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return logcatProcess;
	}
	private boolean startLogging() {
		// It returns false when a capture is already running or the file cannot be created.
		// Otherwise it blocks in pumpOutput and returns true, even if no process could be started.
		if(!isStopped()){
			Logger.log(TAG,"a app have start logcat.please stop it first");
			return false;
		}
		if(!prepareEnv()){
			return false;
		}
		setStopped(false);
		Logger.log(TAG,"start logcat "+buffer+":"+buildFileName());
		currentFile=buildFileName();
		Process logcatProcess=startProcess();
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
	public void start3() {
		startInBackground();
	}

	/**
	 * Ends the process stored by WriterTask. A task that has not run yet destroys its own
	 * process once it starts.
	 */
	public void stop() {
		Logger.log(TAG,"stop logcat "+buffer);
		synchronized(this){
			// generation is incremented under the same lock the task uses to store its process, so
			// a task created before this call sees a mismatch and destroys its own process.
			generation++;
			if(process!=null){
				process.destroy();
				process=null;
			}else{
				Logger.log(TAG,"----p == null");
			}
		}
	}
	private void startInBackground() {
		WriterTask writeTask=new WriterTask();
		new Thread(writeTask).start();
	}
	
	class WriterTask implements Runnable{
		/**
		 * The snapshot is taken when start3 constructs the task on the caller's thread, so any
		 * stop issued after start3 returns invalidates it.
		 */
		private final int gen=generation;

		@Override
		public void run() {
			// The process starts outside the lock, and the generation check below handles a stop
			// that ran in between.
			Process p=startProcess();
			if(p==null) return;
			synchronized(LogcatFileWriter.this){
				if(gen!=generation){
					p.destroy();
					return;
				}
				// A process left by an earlier start3 is destroyed, so only the newest one is
				// kept.
				if(process!=null) process.destroy();
				process=p;
			}
		}
		
	}
	
}
