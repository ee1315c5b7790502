/*
 * Lets the user pick a note for a home-screen widget: onCreate lists the rows of GData.GDocsNotes,
 * and a click on a row saves that row's id in private shared preferences, redraws the widget
 * through NoteWidget and returns RESULT_OK with the widget id. The static savePrefID, loadPrefID
 * and deletePrefID all use the same "prefix_" + widget id key, so other classes in the package can
 * read or drop the chosen note for a widget.
 */
package com.fenvera.app.doc;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvera.provider.GData;

public class NoteWidgetConfig extends Activity {
	/**
	 * Stays INVALID_APPWIDGET_ID unless the launching intent carries EXTRA_APPWIDGET_ID; the click
	 * listener saves the note under this value.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	private static final String PREFS_NAME = 	"com.fenvera.app.doc.docsnotes.config";
	private static final String PREF_PREFIX_KEY = "prefix_";

	private ListView mList;
	private NoteAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else so that leaving by back, or by the finish() below, reports a
		// cancel to the widget host.
		setResult(RESULT_CANCELED);
		setTitle(R.string.app_notes);
		setContentView(R.layout.note_config);

		mList = (ListView)findViewById(R.id.list_note);
		
		Cursor c = managedQuery(GData.GDocsNotes.CONTENT_URI, null, null, null, null);
		mAdapter = new NoteAdapter(this, c);
		mList.setAdapter(mAdapter);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// Without a widget id there is nothing to configure, so the screen closes; the click
		// listener is attached only in the other branch.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		} else {
			mList.setOnItemClickListener(mItemClickListen);
		}
	}

	private final AdapterView.OnItemClickListener mItemClickListen = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows with id 0 or below are ignored and the screen stays open; this keeps 0 free as
			// the "nothing stored" value that loadPrefID returns.
			if (id > 0) {
				// commit() writes synchronously, so the id is stored before the widget update
				// below runs.
				savePrefID(NoteWidgetConfig.this, mAppWidgetId, id);

				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(NoteWidgetConfig.this);
				NoteWidget.updateAppWidget(NoteWidgetConfig.this, appWidgetManager, mAppWidgetId);

				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				setResult(RESULT_OK, resultValue);
				finish();
			}		
		}
	};

	
	
	// properties for other components
	static void savePrefID(Context context, int appWidgetId, long id) {
		SharedPreferences.Editor	prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putLong(PREF_PREFIX_KEY + appWidgetId, id);
		prefs.commit();
	}

	static long loadPrefID(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Returns 0 when no note has been saved for this widget.
		long id = prefs.getLong(PREF_PREFIX_KEY + appWidgetId, 0);
		return id;
	}

	static void deletePrefID(Context context, int appWidgetId) {
		SharedPreferences.Editor	prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.remove(PREF_PREFIX_KEY + appWidgetId);
		prefs.commit();
	}
	public final class NoteAdapter extends CursorAdapter {
		public NoteAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {
			try {
				TextView v = (TextView)view.findViewById(R.id.title);
				String s = c.getString(c.getColumnIndex("name"));
				v.setText(s);
			} catch (Exception e) {
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View row = LayoutInflater.from(context).inflate(R.layout.album_item, null);
			return row;
		}
	}

}
