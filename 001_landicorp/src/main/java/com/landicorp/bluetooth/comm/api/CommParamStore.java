package com.landicorp.bluetooth.comm.api;

import com.landicorp.robert.comm.setting.CommParamLoader;

/**
 * Keeps one BluetoothCommParam in an XML file on the file system, in CommParamLoader's format under
 * the name "bluetooth" (the format of the bundled BluetoothCommParams.xml).
 */
public class CommParamStore {

	private CommParamLoader<BluetoothCommParam> loader = new CommParamLoader<BluetoothCommParam>("bluetooth");

	private BluetoothCommParam param;

	public CommParamStore() {
	}

	public CommParamStore(BluetoothCommParam param) {
		this.param = param;
	}

	/**
	 * Returns false when there is no parameter to save or the file cannot be written.
	 */
	public boolean save(String pathName) {
		return param != null && loader.SaveToFileSystem(pathName, param);
	}

	/**
	 * On failure the parameter becomes null.
	 */
	public boolean load(String pathName) {
		param = loader.LoadFromFileSystem(pathName);
		return param != null;
	}

	public BluetoothCommParam getParams() {
		return param;
	}
}
