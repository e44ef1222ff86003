package com.landicorp.mpos.reader.model;

import android.content.Context;

/** The application context handed to the reader by initReader. */
public class MPosContext {

	private static Context context;

	public static void setContext(Context c) {
		context = c;
	}
}
