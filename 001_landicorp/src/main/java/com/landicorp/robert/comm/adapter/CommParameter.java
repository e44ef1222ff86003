/*
 * Holds one audio-jack parameter set and one Bluetooth parameter set, plus a tag saying which kind
 * the object was built or loaded for. The tagged constructor clones only the set matching the tag,
 * while the copy constructor shares both set references with its source. clone() makes its own
 * copies of both sets. load and save persist only the audio set, through a loader keyed by the
 * "audio" name. A successful load also sets the tag to audio.
 */
package com.landicorp.robert.comm.adapter;

import com.landicorp.bluetooth.comm.api.BluetoothCommParam;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.setting.CommParamLoader;

public class CommParameter implements Cloneable {
	public enum CommParamType{TYPE_AUDIOJACK,TYPE_BLUETOOTH}
	
	private static final String STR_COMM_AUDIOJACK_NAME="audio";
	private AudioCommParam mAudioCommParam=new AudioCommParam();
	private BluetoothCommParam mBluetoothCommParam=new BluetoothCommParam();
	public AudioCommParam getAudioCommParam() {
		return mAudioCommParam;
	}


	public BluetoothCommParam getBluetoothCommParam() {
		return mBluetoothCommParam;
	}

	/**
	 * Picks the set by the tag passed in rather than the stored one; a null argument makes the
	 * enum switch throw NullPointerException.
	 */
	public Object getCommParam(CommParamType CommParamType) {
		switch (CommParamType) {
		case TYPE_AUDIOJACK:
			return mAudioCommParam;
		case TYPE_BLUETOOTH:
			return mBluetoothCommParam;
		default:
			return null;
		}
	}


	/**
	 * Stays null after the no-argument constructor until a successful load sets it.
	 */
	private CommParamType mCommParamType;

	/**
	 * Each object builds its own loader here, including objects made by the copy constructor;
	 * clone() instead shares the loader through the shallow super.clone().
	 */
	private CommParamLoader<AudioCommParam> mCommParamLoader=new CommParamLoader<AudioCommParam>(STR_COMM_AUDIOJACK_NAME);

	public CommParameter(){}
	
	/**
	 * Copies references, not clones, so a change made through either object's getters reaches the
	 * same parameter objects.
	 */
	public CommParameter(CommParameter commParameter){
		this.mAudioCommParam=commParameter.mAudioCommParam;
		this.mBluetoothCommParam=commParameter.mBluetoothCommParam;
		this.mCommParamType=commParameter.mCommParamType;
	}
	
	/**
	 * The set that does not match the tag keeps its default fresh instance. A commParam of the
	 * wrong class throws ClassCastException at the cast.
	 */
	public CommParameter(Object commParam, CommParamType CommParamType) {
		this.mCommParamType = CommParamType;
		switch (this.mCommParamType) {
			case TYPE_AUDIOJACK:
				this.mAudioCommParam = ((AudioCommParam) commParam).clone();
				break;
			case TYPE_BLUETOOTH:
				this.mBluetoothCommParam = ((BluetoothCommParam) commParam).clone();
				break;
			default:

				break;
			}
	}
	
	@Override
	public synchronized String toString(){
		String resultString="";
		if(mAudioCommParam!=null){
			resultString+=mAudioCommParam.toString();
		}
		return resultString;
	}
	@Override
	public synchronized CommParameter clone(){
		try {
			// super.clone() is shallow, so the tag and loader are shared; both parameter sets are
			// then replaced with their own clones.
			CommParameter commParameter=(CommParameter) super.clone();
			if(mAudioCommParam!=null){
				commParameter.mAudioCommParam=this.mAudioCommParam.clone();
			}else{
				commParameter.mAudioCommParam=null;
			}
			if(mBluetoothCommParam!=null){
				commParameter.mBluetoothCommParam=this.mBluetoothCommParam.clone();
			}else{
				commParameter.mBluetoothCommParam=null;
			}
			return commParameter;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	public synchronized boolean load(String pathName){
		// The loader's result is stored directly, so a failed load leaves the audio set null;
		// after that toString returns "" and save returns false.
		mAudioCommParam=mCommParamLoader.LoadFromFileSystem(pathName);
		if(mAudioCommParam!=null){
			mCommParamType=CommParamType.TYPE_AUDIOJACK;
			return true;
		} else {
			return false;
		}
	}

	public synchronized boolean save(String pathName){
		if(mAudioCommParam==null)return false;
		return mCommParamLoader.SaveToFileSystem(pathName, mAudioCommParam);
	}
}
