package com.landicorp.liu.comm.api;

import com.landicorp.robert.comm.setting.CommParamLoader;

/**
 * The Bluetooth managers' name for CommParamLoader: load reads the parameter file from the class path.
 */
public class ParamLoader<T> extends CommParamLoader<T> {

	public ParamLoader(String name) {
		super(name);
	}

	public T load(String path) {
		return LoadFromResource(path);
	}
}
