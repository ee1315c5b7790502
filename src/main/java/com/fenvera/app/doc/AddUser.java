/*
 * Collects an account name and password, obtains three auth tokens from
 * GDataConnection.getGoogleAuth (for GDataDocs.SERVICE, GDataDocs.SERVICE_SPREADSHEET and
 * GDataPicasa.SERVICE) and saves them as a user row. When the launching intent carries a data URI,
 * the form is prefilled from that row and the row is later updated; otherwise a new row is
 * inserted at GData.GUsers.CONTENT_URI. The click handler shows a progress dialog and runs
 * doAddUser on a new thread, so the network calls stay off the UI thread.
 */
package com.fenvera.app.doc;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvera.gdata.GDataConnection;
import com.fenvera.gdata.GDataDocs;
import com.fenvera.gdata.GDataPicasa;
import com.fenvera.provider.GData;
import com.fenvera.util.ViewUtil;

public class AddUser extends Activity {

	/**
	 * Row URI from the launching intent; null means a new user is inserted, non-null means that
	 * row is prefilled and then updated.
	 */
	private Uri mUri = null;
	
	private Dialog dlgProgress;
	private Button btnOK;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		mUri = intent.getData();

		setTitle(R.string.app_account);
		setContentView(R.layout.adduser);
		
		if (mUri != null) {
			Cursor c = getContentResolver().query(mUri, null, null, null, null);
			// An empty cursor leaves the account field blank; the cursor is closed either way.
			if (c.moveToFirst()) {
				String account = c.getString(c.getColumnIndex("userid"));
				if (!TextUtils.isEmpty(account))
					((EditText)findViewById(R.id.account)).setText(account);
			}
			c.close();
		}
		
		btnOK = ((Button)findViewById(R.id.ok));
		btnOK.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				final String account = ((EditText)findViewById(R.id.account)).getText().toString();
				final String password = ((EditText)findViewById(R.id.password)).getText().toString();
				final boolean premier = ((CheckBox)findViewById(R.id.premier)).isChecked();
				final boolean defaultuser = ((CheckBox)findViewById(R.id.defaultuser)).isChecked();
				// An empty account or password makes the click do nothing: no dialog and no
				// thread.
				if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
					dlgProgress = ViewUtil.dlgProgress(AddUser.this, R.string.progress_auth, false);
					Runnable run = new Runnable() {
						public void run() {
							// doAddUser returns true only after the row was written, so on any
							// failure the activity stays open for another try.
							if (doAddUser(account, password, premier, defaultuser))
								AddUser.this.finish();
							dlgProgress.dismiss();
						}
					};
					new Thread(run).start();
				}
			}
		});
		
	}

	
	
	/**
	 * Requests tokens in the order docs, spreadsheet, picasa and stops at the first null. Each
	 * toast goes through btnOK.post because this runs on the worker thread. Both docs tokens share
	 * one error message and picasa has its own. Any exception leaves res false. Only the three
	 * tokens are stored, not the password.
	 */
	private boolean doAddUser(String account, String password, boolean premier, boolean defaultuser) {
		boolean res = false;
		
		try { 
			String auth_docs = GDataConnection.getGoogleAuth(GDataDocs.SERVICE, account, password, GDataConnection.DEFAULT_SOURCE);

			if (auth_docs == null) {

				btnOK.post(new Runnable() {
					public void run() {
						Toast.makeText(getBaseContext(), R.string.error_docs_account, 
							Toast.LENGTH_LONG).show();
					}
				});

			} else {
				String auth_spread = GDataConnection.getGoogleAuth(GDataDocs.SERVICE_SPREADSHEET, account, password, GDataConnection.DEFAULT_SOURCE);
				if (auth_spread == null) {

					btnOK.post(new Runnable() {
						public void run() {
							Toast.makeText(getBaseContext(), R.string.error_docs_account, 
								Toast.LENGTH_LONG).show();
						}
					});

				} else {
					String auth_picasa = GDataConnection.getGoogleAuth(GDataPicasa.SERVICE, account, password, GDataConnection.DEFAULT_SOURCE);
					if (auth_picasa == null) {
						btnOK.post(new Runnable() {
							public void run() {
								Toast.makeText(getBaseContext(), R.string.error_picasa_account, 
									Toast.LENGTH_LONG).show();
							}
						});
					} else {

						ContentValues v = new ContentValues();
						
						v.put("userid", account);
						// Both check boxes are stored as 1 or 0, and flags always starts at 0.
						v.put("def_user",  defaultuser ? 1 : 0);
						v.put("premier",  premier ? 1 : 0);
						v.put("flags",  0);
						v.put("auth_gdocs",  auth_docs);
						v.put("auth_picasa",  auth_picasa);
						v.put("auth_spread",  auth_spread);
						
						if (mUri != null)
							getContentResolver().update(mUri, v, null, null);
						else
							getContentResolver().insert(GData.GUsers.CONTENT_URI, v);
						
						res = true;
					}
				}
			}
		}
		catch (Exception e) {
		}

		return res;
	}
	
}
