/*
 * Describes one discovered device: its channel, name, identifier and Bluetooth paired flag. It is
 * Parcelable so it can travel in Android intents and bundles. The parcel holds the channel as a
 * Serializable followed by the two strings, and CREATOR reads them back in the same order.
 */
package com.landicorp.robert.comm.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;

public class DeviceInfo implements Parcelable{
	private DeviceCommunicationChannel mDevChannel=null;
	private String mName=null;
	private String mIdentifier=null;
	/**
	 * Not written to the parcel, so a DeviceInfo rebuilt by CREATOR always has false here.
	 */
	private boolean mBtPairedStatus=false;
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		mName = name;
	}
	public String getIdentifier() {
		return mIdentifier;
	}
	public void setIdentifier(String identifier) {
		mIdentifier = identifier;
	}
	public DeviceCommunicationChannel getDevChannel() {
		return mDevChannel;
	}
	public void setDevChannel(DeviceCommunicationChannel devChannel) {
		mDevChannel = devChannel;
	}
	public boolean getBtPairedStatus() {
		return mBtPairedStatus;
	}
	public void setBtPairedStatus(boolean pairedStatus) {
		mBtPairedStatus = pairedStatus;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the read order in createFromParcel; a null channel comes back as
		// null.
		dest.writeSerializable(mDevChannel);
		dest.writeString(mName);
		dest.writeString(mIdentifier);
	}

	public static final Parcelable.Creator<DeviceInfo> CREATOR =
			new Parcelable.Creator<DeviceInfo>() {
		
		@Override
		public DeviceInfo createFromParcel(Parcel source) {
			DeviceInfo di=new DeviceInfo();
			di.setDevChannel((DeviceCommunicationChannel)source.readSerializable());
			di.setName(source.readString());
			di.setIdentifier(source.readString());
			return di;
		}

		@Override
		public DeviceInfo[] newArray(int size) {
			
			return new DeviceInfo[size];
		}
	};
	
	
	
	
	
	
}
