/*
 * Edits an album's title and access, or creates an album when the intent has no data URI. onCreate
 * loads the current title and access from the URI's row, and onClick sends commandAlbumModify only
 * when either of them changed, or commandAlbumCreate for a new album. The result stays
 * RESULT_CANCELED unless OK is pressed with a non-empty title, which returns the title and the
 * access flag.
 */
package com.fenvera.app.doc;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.fenvera.gdata.GDataService;

public class EditAlbum extends Activity implements View.OnClickListener {
	
	private Uri mUri;
	private Cursor mCursor;
	
	private EditText mText;
	private RadioGroup mGroup;
	private long mID;
	private String mOriginText;
	private boolean mAccess;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.editor_album);

		mText = (EditText)findViewById(R.id.title);
		mGroup = (RadioGroup)findViewById(R.id.access);
		Button b = (Button)findViewById(R.id.ok);
		b.setOnClickListener(this);

		mUri = getIntent().getData();

		if (mUri != null) {
			mCursor = managedQuery(mUri, null, null, null, null);
			if (mCursor != null) {
				if (mCursor.moveToFirst()) {
					// The album id comes from the URI's last path segment, not from a cursor
					// column.
					mID = ContentUris.parseId(mUri);
					mOriginText = mCursor.getString(mCursor.getColumnIndex("title"));
					// Access counts as private only for the exact string "private"; any other
					// value selects public.
					mAccess = mCursor.getString(mCursor.getColumnIndex("access")).equals("private");

					mText.setText(mOriginText);
					mGroup.check(mAccess ? R.id.access_private : R.id.access_public);
				}				
			}
		}		
		else {
			String title = getIntent().getStringExtra("title");
			if (!TextUtils.isEmpty(title)) {
				mText.setText(title);
			}
		}
		
		setResult(RESULT_CANCELED);
	} 

	public void onClick(View arg0) {
		// An empty title ignores the click and keeps the activity open.
		if (mText.getText().length() > 0) {
			String title = mText.getText().toString();
			boolean access = mGroup.getCheckedRadioButtonId() == R.id.access_private;
			
			if (mUri != null) {
				if (!title.equals(mOriginText) || access != mAccess) {
					GDataService.commandAlbumModify(this, mID, title, access ? "private" : "public");
				}
			} else  {
				GDataService.commandAlbumCreate(this, title, access ? "private" : "public");
			}
		
			setResult(RESULT_OK, new Intent()
				.putExtra("access", access)
				.putExtra("title", title)
				);
			finish();			
		}
	}
}
