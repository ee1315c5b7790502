/*
 * Renames a document, or only returns a title when started without a URI. doEdit starts it for a
 * result, passing the title and a string resource id for the window title under the "idtitle"
 * extra. With a URI, onCreate reads _id and title from that row, and the row's title replaces the
 * passed one. onClick returns the entered title with RESULT_OK and asks GDataService to rename a
 * found row.
 */
package com.fenvera.app.doc;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fenvera.gdata.GDataService;

public final class EditTitle extends Activity implements View.OnClickListener {
	
	private static final String tagTitleID = "idtitle";

	private Uri mUri;
	private Cursor mCursor;
	
	private EditText mText;
	private long mID;
	
	/**
	 * Column order matters, because onCreate reads _id at index 0 and title at index 1.
	 */
	private static final String[] PROJECTION = new String[] {
		"_id",
		"title"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.title_editor);

		mText = (EditText)findViewById(R.id.title);
		Button b = (Button)findViewById(R.id.ok);
		b.setOnClickListener(this);

		mUri = getIntent().getData();

		if (mUri != null) {
			mCursor = managedQuery(mUri, PROJECTION, null, null, null);
			if (mCursor != null) {
				if (mCursor.moveToFirst()) {
					// mID stays 0 if the cursor is empty, and onClick treats 0 as no row to
					// rename.
					mID = mCursor.getLong(0);
					mText.setText(mCursor.getString(1));
				}				
			}
		}
		else {
			String title = getIntent().getStringExtra("title");
			if (!TextUtils.isEmpty(title)) {
				mText.setText(title);
			}
		}
		
		// Falls back to R.string.app_edit_title when the caller passed no idtitle extra.
		int idTitle = getIntent().getIntExtra(tagTitleID, R.string.app_edit_title);
		
		setTitle(idTitle);
		// This is the default result, so leaving with back reports a cancel.
		setResult(RESULT_CANCELED);
	} 

	public void onClick(View v) {
		if (mText.getText().length() > 0) {
			String title = mText.getText().toString();
			// The rename is sent only when the URI's row was found. Without a URI, the title is
			// just returned to the caller.
			if (mCursor != null && mID != 0) {
				GDataService.commandDocTitle(this, mID, title);
			}
			
			setResult(RESULT_OK, new Intent()
				.putExtra("title", title)
				);
			finish();
		}
	}
	
	/**
	 * Both branches build the same intent, except that only the first one sets the URI as data.
	 */
	static public void doEdit(Activity active, Uri uri, String title, int request, int idtitle) {
		if (uri != null) {
			active.startActivityForResult(
				 new Intent(active, EditTitle.class).
					setAction(Intent.ACTION_EDIT)
					.setData(uri)
					.putExtra("title", title)
					.putExtra(tagTitleID, idtitle)
					
					, request);
		}
		else {
			active.startActivityForResult(
					 new Intent(active, EditTitle.class).
						setAction(Intent.ACTION_EDIT)
						.putExtra("title", title)
						.putExtra(tagTitleID, idtitle)
						, request);
		}
	}
}
