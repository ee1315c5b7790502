/*
 * Stand-in for Android's media store (authority "media"), images only, as the older media store
 * the app was written for: inserts take _data, bucket_id and bucket_display_name come from the
 * parent folder, deleting a row deletes its file, openFile opens the image file.
 */
package com.fenvera.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Keeps the images table in an in-memory SQLite database, because the helper is given no file
 * name, so the rows last only as long as this provider object, unlike the device's media store,
 * which keeps them on storage.
 */
public class MediaStoreProvider extends ContentProvider {

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
						+ " _display_name TEXT, mime_type TEXT, bucket_id TEXT, bucket_display_name TEXT,"
						+ " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, orientation INTEGER DEFAULT 0,"
						+ " _size INTEGER, width INTEGER, height INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static boolean isItem(Uri uri) {
		return TextUtils.isDigitsOnly(uri.getLastPathSegment());
	}

	private static String where(Uri uri, String selection) {
		if (!isItem(uri))
			return selection;
		return "_id=?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		if (!isItem(uri))
			return selectionArgs;
		final int n = selectionArgs == null ? 0 : selectionArgs.length;
		final String[] a = new String[n + 1];
		a[0] = uri.getLastPathSegment();
		if (n > 0)
			System.arraycopy(selectionArgs, 0, a, 1, n);
		return a;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final Cursor c = mHelper.getReadableDatabase().query("images", projection, where(uri, selection),
				args(uri, selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final ContentValues v = new ContentValues(values);
		final File file = new File(v.getAsString("_data"));
		final String name = file.getName();
		final String parent = file.getParent();
		final long now = System.currentTimeMillis() / 1000;
		if (!v.containsKey("bucket_id"))
			v.put("bucket_id", String.valueOf(parent.toLowerCase().hashCode()));
		if (!v.containsKey("bucket_display_name"))
			v.put("bucket_display_name", new File(parent).getName());
		if (!v.containsKey("_display_name"))
			v.put("_display_name", name);
		if (!v.containsKey("title"))
			v.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
		if (!v.containsKey("mime_type"))
			v.put("mime_type", name.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
		if (!v.containsKey("date_added"))
			v.put("date_added", now);
		if (!v.containsKey("date_modified"))
			v.put("date_modified", file.lastModified() / 1000);
		if (!v.containsKey("_size"))
			v.put("_size", file.length());
		final long id = mHelper.getWritableDatabase().insert("images", null, v);
		final Uri res = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(uri, null);
		return res;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final Cursor c = query(uri, new String[] { "_data" }, selection, selectionArgs, null);
		while (c.moveToNext())
			new File(c.getString(0)).delete();
		c.close();
		final int n = mHelper.getWritableDatabase().delete("images", where(uri, selection), args(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		final int n = mHelper.getWritableDatabase().update("images", values, where(uri, selection), args(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		if (!isItem(uri))
			return "vnd.android.cursor.dir/image";
		// the type the row was given from its file
		final Cursor c = query(uri, new String[] { "mime_type" }, null, null, null);
		final String type = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return type;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		final Cursor c = query(uri, new String[] { "_data" }, null, null, null);
		final String data = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		if (data == null)
			throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.parseMode(mode));
	}
}
