/*
 * Runs an audio communication calibration on a background thread, records the result in files, and
 * can upload the model's folder to an FTP server. startCalibration passes a CalibrateCallback to
 * ftpClient.verifyDevice. When onComplete fires, it first resets ftpClient. It then writes the XML
 * and text records on success, or a failure text on error, and reports through the abstract
 * showMessage, showSuccess and showError hooks that a subclass supplies. The calibrating flag, set
 * when calibration starts, decides whether the backup folder is uploaded afterwards. The FTP
 * fields are read only when the upload thread runs, so the setters must be called before
 * onComplete.
 */
package com.landicorp.adapter;

import android.content.Context;
import android.util.Log;

import com.landicorp.file.FileUtil;
import com.landicorp.fileload.FtpFileLoader;
import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.api.CalibrateParamCallback;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.setting.CommParamLoader;
import com.landicorp.storage.SdCardHelper;
import com.landicorp.system.SystemInfo;
import com.landicorp.test.bluetooth.BluetoothNativeBase;

/*
* For communication parameter calibration. Obtain the calibration results and upload to FTP server
*
* */
public abstract class CalibrationUploader {
	 /**
	  * Each path is built once, when the class loads, from the SD card path and the device model;
	  * a model "X1" gives ".../TestApp/X1/X1.xml". The SD card path is joined without a separator,
	  * so it is expected to end with one. All three share the folder that uploadBackup sends.
	  */
	 public static final String   configXmlPath = new SdCardHelper().getSdCardPath() + "TestApp/"+ SystemInfo.getModel() + "/" + SystemInfo.getModel() + ".xml";
     public static final String   txtLogPath = new SdCardHelper().getSdCardPath() + "TestApp/"+ SystemInfo.getModel() + "/" + SystemInfo.getModel() + ".txt";
     public static final String   backupDirPath = new SdCardHelper().getSdCardPath() + "TestApp/" + SystemInfo.getModel();
	private Context context;
	/**
	 * Despite its name this is a BluetoothNativeBase. It runs the calibration through
	 * verifyDevice, and disconnectFtp resets it.
	 */
	BluetoothNativeBase ftpClient; 
	/**
	 * The host comes from the "landicorp.host" system property when that property is set,
	 * otherwise from the default; setFtpServer replaces both host and port.
	 */
	String ftpHost= System.getProperty("landicorp.host", "203.0.113.10");
	int ftpPort= 21;
	String ftpUser = "ftpuser";
	String ftpPassword = "FTP_PASSWORD_PLACEHOLDER";
	/**
	 * The success branch of onComplete saves the calibrated audio parameters to this path through
	 * CommParamLoader.
	 */
	String paramFilePath = "com/landicorp/robert/comm/setting/M15CommParams.xml";
	/**
	 * When true, onComplete starts uploadBackup after the result files are written.
	 */
	boolean calibrating = false;
	
	public void setFtpServer(String ftpHost, int ftpPort){
		this.ftpHost= ftpHost;
		this.ftpPort= ftpPort;
	}
	
	public void setFtpCredentials(String ftpUser, String ftpPassword){
		this.ftpUser= ftpUser;
		this.ftpPassword= ftpPassword;
	}
	
	public void setParamFilePath(String paramFilePath){
		this.paramFilePath= paramFilePath;
	}
	
	/**
	 * The device object is created here at once, so it exists before any calibration starts.
	 */
	public CalibrationUploader(Context ctx){
		this.context= ctx;
		ftpClient = BluetoothNativeBase.create(ctx, 3, 1);
	}
	
	/**
	 * Calibration runs on its own thread so the caller is not blocked. This overload always asks
	 * for the upload afterwards. verifyDevice gets an empty string as its first argument.
	 */
	public void startCalibration(){
		this.calibrating = true;
		new Thread(){
			@Override
			public void run() {
				super.run();
				 ftpClient.verifyDevice("", new CalibrateCallback());
			}
		}.start();
	}
	
	/**
	 * Same as startCalibration(), except that uploadFtp decides whether the backup folder is
	 * uploaded once the result is in.
	 */
	public void startCalibration(boolean uploadFtp){
		this.calibrating = uploadFtp;
		new Thread(){
			@Override
			public void run() {
				super.run();
				 ftpClient.verifyDevice("", new CalibrateCallback());
			}
		}.start();
	}
	
	/**
	 * The reset runs on a separate thread, so it may still be running while onComplete writes its
	 * files.
	 */
	public void disconnectFtp(){
		new Thread(){
			@Override
			public void run() {
				super.run();
				ftpClient.reset();
			}
		}.start();
	}
	
	/**
	 * These hooks are called from the calibration callbacks below to report progress, success and
	 * errors.
	 */
	public abstract void showMessage(String message);
	public abstract void showSuccess(String message);
	public abstract void showError(int errorCode, String message);
	
	
	/**
	 * Gets progress, information and the final result from verifyDevice.
	 */
	class CalibrateCallback implements CalibrateParamCallback{
			@Override
			public void onProgress(double arg0) {
				// The progress value is only logged; the user always sees the same fixed message.
				Log.e("onProgress", "正在适配，请稍后..." + arg0);
				showMessage("正在适配，请稍后...");
			}
			@Override
			public void onInformation(String information) {
				Log.e("onInformation", ""+ information);
			}
			@Override
			public void onComplete(int errorCode, CommParameter params) {
				disconnectFtp();
				// 0 means success and writes both result files. -1 and -2 have fixed messages. Any
				// other code puts its number in the text; -5, for example, ends with "code:-5".
				// The UI and the text file get the same message.
				if(errorCode == 0) {

					saveAdapterXml(params);
					writeResultTxt(params);
					showSuccess("适配成功");
				}else if (errorCode == -1) {
					showError(errorCode,"获取适配失败，没有兼容性参数");
					writeFailureTxt("获取适配失败，没有兼容性参数");
				}else if (errorCode == -2) {
					showError(errorCode,"获取适配失败，设备没接入");
					writeFailureTxt("获取适配失败，设备没接入");
				}else {
					showError(errorCode,"其他错误 , code:" + errorCode);
					writeFailureTxt("其他错误 , code:" + errorCode);
				}
				// The upload depends only on the flag, not on errorCode, so a failure record is
				// uploaded too.
				if(calibrating){
					uploadBackup();
				}
			}
	}

	/**
	 * Builds an XML document with one phone element from the audio parameters. It writes a copy to
	 * adapter.xml in the app's private files folder first, and writes the SD card copy only if
	 * that succeeds. The CommParamLoader save at the end runs whatever happened to the file
	 * writes.
	 */
	private void saveAdapterXml(CommParameter params){
		//保存适配的数据,他的目的同writeResultTxt差不多,只是保存格式变了
		FileUtil fileUtil = new FileUtil();
		String fileName = configXmlPath;
		// Deleting and then recreating the file keeps the write below from building on an earlier
		// result.
		fileUtil.deleteFile(fileName);
		fileUtil.createFile(fileName);
		String configData = "";
		configData += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		configData += "<params>";
		configData += "<audio class=\"com.landicorp.robert.comm.setting.AudioCommParam\">";
		// When the brand is null or empty, the manufacturer attribute is left out of the phone
		// element.
		if(null == SystemInfo.getBrand() || SystemInfo.getBrand().equals("")){
			configData += " <phone model=\""+SystemInfo.getModel()+"\">\r\n";
		}else {
			configData += " <phone manufacturer = \""+SystemInfo.getBrand()+"\" model=\""+SystemInfo.getModel()+"\">\r\n";		
		}
		configData += " \t<Wave type=\"int\">"+ params.getAudioCommParam().XCP_getWave()+"</Wave>\r\n";
		configData += " \t<SendBaud type=\"short\">"+ params.getAudioCommParam().XCP_getSendBaud() +"</SendBaud>\r\n";
		configData += " \t<SendVolume type=\"float\">"+ params.getAudioCommParam().XCP_getSendVolume() +"</SendVolume>\r\n";
		configData += " \t<RecvBaud type=\"short\">"+ params.getAudioCommParam().XCP_getRecvBaud() +"</RecvBaud>\r\n";
		configData += " \t<Voltage type=\"short\">"+ params.getAudioCommParam().XCP_getVoltage() +"</Voltage>\r\n";
		configData += " \t<AudioSource type=\"int\">"+ params.getAudioCommParam().XCP_getAudioSource() +"</AudioSource>\r\n";
		configData += " \t<FrameLength type =\"short\">"+ params.getAudioCommParam().XCP_getFrameLength() +"</FrameLength>\r\n";
		configData += " </phone>";
		configData += "</audio>";
		configData += "</params>";
		boolean isSave = false;
		boolean locSuccess = fileUtil.writeText(context.getFilesDir()+"/adapter.xml", configData, true);
		Log.i("landi_tag_andcomlib_TestLogger","local addr:"+ context.getFilesDir()+"/adapter.xml");
		if(locSuccess){
			// This SD card write happens only after the private copy succeeded.
			isSave = fileUtil.writeText(fileName, configData, true);
			Log.i("landi_tag_andcomlib_TestLogger","写入结果到xml文件："+isSave);
		}else{
			Log.i("landi_tag_andcomlib_TestLogger", "create File error.fileName:"+fileName);
		}
		CommParamLoader<AudioCommParam> commParamsLoader = new CommParamLoader<AudioCommParam>("audio");
		commParamsLoader.SaveToFileSystem(paramFilePath, params.getAudioCommParam());
	}

	/**
	 * Writes one line of "key:value" fields, each followed by " ^!^ ", such as "model:X1 ^!^
	 * adapterResult:success ^!^ wave:...". Unlike the XML, it also holds the play and record
	 * sample frequencies.
	 */
	private void writeResultTxt(CommParameter params){
		//保存适配的数据,他的目的同saveAdapterXml差不多,只是保存格式变了
		FileUtil fileUtil = new FileUtil();
		String adapterResult = "success";
		boolean isSuccess = false;
		String fileName = txtLogPath;
		fileUtil.deleteFile(fileName);
		isSuccess = fileUtil.createFile(fileName);
		String writeExSuccess = "";
		// The empty branch leaves out the Manufacturers field when the brand is null or empty.
		if(null == SystemInfo.getBrand() || SystemInfo.getBrand().equals("")){
		}else{
			writeExSuccess += "Manufacturers:"+SystemInfo.getBrand()+" ^!^ ";
		}
		writeExSuccess += "model:"+SystemInfo.getModel()+" ^!^ ";
		writeExSuccess += "adapterResult:"+adapterResult+" ^!^ ";
		
		writeExSuccess += "wave:"+params.getAudioCommParam().XCP_getWave()+" ^!^ ";
		writeExSuccess += "sendBaud:"+params.getAudioCommParam().XCP_getSendBaud()+" ^!^ ";
		writeExSuccess += "sendVolume:"+params.getAudioCommParam().XCP_getSendVolume()+" ^!^ ";
		writeExSuccess += "recvBaud:"+params.getAudioCommParam().XCP_getRecvBaud()+" ^!^ ";
		writeExSuccess += "voltage:"+params.getAudioCommParam().XCP_getVoltage()+" ^!^ ";
		writeExSuccess += "audioSource:"+ params.getAudioCommParam().XCP_getAudioSource()+" ^!^ ";
		writeExSuccess += "frameLength:"+ params.getAudioCommParam().XCP_getFrameLength()+" ^!^ ";
		writeExSuccess += "playSampleFrequency:"+ params.getAudioCommParam().XCP_getPlaySampleFrequency()+" ^!^ ";
		writeExSuccess += "recorderSampleFrequency:"+ params.getAudioCommParam().XCP_getRecordSampleFrequency()+" ^!^ ";
		// Nothing is written if createFile failed; the failure is only logged.
		if(isSuccess){
			isSuccess = fileUtil.writeText(fileName, writeExSuccess, true);	
			Log.i("landi_tag_andcomlib_TestLogger","写入到txt文件："+isSuccess);
		}else{
			Log.i("landi_tag_andcomlib_TestLogger", "create File error.fileName:"+fileName);
		}	
	}

	/**
	 * Uses the same leading fields as writeResultTxt, with the error message as adapterResult. It
	 * shares txtLogPath, so it replaces any earlier success record.
	 */
	private void writeFailureTxt(String adapterResult){
		FileUtil fileUtil = new FileUtil();
		boolean isSuccess = false;
		String fileName = txtLogPath;
		fileUtil.deleteFile(fileName);
		isSuccess = fileUtil.createFile(fileName);
		String writeExSuccess = "";
		if(null == SystemInfo.getBrand() || SystemInfo.getBrand().equals("")){
		}else{
			writeExSuccess += "Manufacturers:"+SystemInfo.getBrand()+" ^!^ ";
		}
		writeExSuccess += "model:"+SystemInfo.getModel()+" ^!^ ";
		writeExSuccess += "adapterResult:"+adapterResult+" ^!^ ";
		if(isSuccess){
			isSuccess = fileUtil.writeText(fileName, writeExSuccess, true);
			Log.i("landi_tag_andcomlib_TestLogger","写入到txt文件："+isSuccess);
		}else{
			Log.i("landi_tag_andcomlib_TestLogger", "create File error.fileName:"+fileName);
		}
	}
	
	
	/**
	 * Uploads the whole model folder to "/BackUploadAdapter/<model>" on a new thread, and only
	 * logs the returned state. The 20000 argument is passed through unchanged. The synchronized
	 * lock covers only starting the thread, not the upload itself.
	 */
	private synchronized void  uploadBackup() {
		new Thread(){
			@Override
			public void run() {
				FtpFileLoader ftp= new FtpFileLoader(ftpHost, ftpPort, ftpUser, ftpPassword);
				int ftpState= ftp.uploadDirectory(backupDirPath, "/BackUploadAdapter/" + SystemInfo.getModel(), 20000);
				Log.e("upload result", ftpState + "");
			};
		}.start();
	}
	
}
