package com.landicorp.bluetooth.comm.api;

import com.landicorp.robert.comm.setting.CommParamLoader;

/**
 * Keeps one set of Bluetooth parameters and saves it to, or loads it from, an XML file in the
 * format of BluetoothCommParams.xml.
 */
public class CommParamStore {

	private final CommParamLoader<BluetoothCommParam> loader = new CommParamLoader<BluetoothCommParam>("bluetooth");

	private BluetoothCommParam params;

	public CommParamStore() {
	}

	public CommParamStore(BluetoothCommParam params) {
		this.params = params;
	}

	public boolean save(String path) {
		return params != null && loader.SaveToFileSystem(path, params);
	}

	/**
	 * On failure the parameters held so far are kept.
	 */
	public boolean load(String path) {
		BluetoothCommParam loaded = loader.LoadFromFileSystem(path);
		if (loaded == null) {
			return false;
		}
		params = loaded;
		return true;
	}

	public BluetoothCommParam getParams() {
		return params;
	}
}
