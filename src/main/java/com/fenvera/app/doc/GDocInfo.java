/*
 * Copies one document row from the cursor's current position into public fields. It then works out
 * where the file exists: remote when resourceid is non-empty, local when localfile is non-empty,
 * and both when both hold.
 */
package com.fenvera.app.doc;

import android.database.Cursor;
import android.text.TextUtils;

public final class GDocInfo {
	public long id;
	public int doctype;
	public String title;
	public long updated;
	public String resourceID;
	public String localfile;
	public int workstate;
	public boolean bChecked;
	
	public boolean bFileRemote;
	public boolean bFileLocal;
	public boolean bFileBoth;

	public GDocInfo(Cursor c) {
		id = getLongCursor(c, "_id");
		doctype = getIntCursor(c, "doctype");
		title = getStringCursor(c, "title");
		updated = getLongCursor(c, "updated");
		resourceID = getStringCursor(c, "resourceid");
		localfile = getStringCursor(c, "localfile");
		workstate = getIntCursor(c, "workstate");
		// Only a stored 1 counts as checked; 0 or any other value gives false.
		bChecked = getIntCursor(c, "checked") == 1;

		
		bFileRemote = !TextUtils.isEmpty(resourceID);
		bFileLocal = !TextUtils.isEmpty(localfile);
		
		bFileBoth = bFileRemote && bFileLocal;
	}
	
	/**
	 * getColumnIndex returns -1 for a missing column, so the cursor must include every column the
	 * constructor reads.
	 */
	static public String getStringCursor(Cursor c, String colname) {
		return c.getString(c.getColumnIndex(colname));
	}

	static public long getLongCursor(Cursor c, String colname) {
		return c.getLong(c.getColumnIndex(colname));
	}

	static public int getIntCursor(Cursor c, String colname) {
		return c.getInt(c.getColumnIndex(colname));
	}
}
