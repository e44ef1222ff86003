/*
 * Re-exports the generated icon drawable and main layout resource IDs through nested holder
 * classes.
 */
package com.landicorp.adapter;

public final class ResourceIds {
	public static final class DrawableIds{
		public static int icon = R.drawable.icon;
	}
	public static final class LayoutIds{
		public static int layout = R.layout.main;
	}
	public static final class Ids{
	}
}
