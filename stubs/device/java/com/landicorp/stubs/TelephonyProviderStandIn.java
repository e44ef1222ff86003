package com.landicorp.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the system's telephony provider (authority "telephony"), which only the phone
 * process has: the APN table "carriers" in an in-memory database, "carriers/current" (rows with
 * current = 1) and "carriers/preferapn" (the preferred row, chosen by updating apn_id). Tests
 * register it with Robolectric.setupContentProvider(TelephonyProviderStandIn.class, "telephony").
 */
public class TelephonyProviderStandIn extends ContentProvider {

	SQLiteDatabase db;
	long preferredId = -1;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY, name TEXT, apn TEXT, type TEXT,"
				+ " current INTEGER, proxy TEXT, port TEXT, mmsc TEXT, mmsproxy TEXT, mmsport TEXT)");
		return true;
	}

	/** The selection that the path adds: "current" or "preferapn". */
	private String where(Uri uri, String selection) {
		String last = uri.getLastPathSegment();
		String own = "current".equals(last) ? "current = 1"
				: "preferapn".equals(last) ? "_id = " + preferredId : null;
		if (own == null) {
			return selection;
		}
		return selection == null ? own : "(" + own + ") AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query("carriers", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert("carriers", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if ("preferapn".equals(uri.getLastPathSegment())) {
			Long id = values.getAsLong("apn_id");
			preferredId = id == null ? -1 : id;
			return 1;
		}
		return db.update("carriers", values, where(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("carriers", where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
