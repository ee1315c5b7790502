/*
 * Configuration screen for a picture widget, where the user picks one device image from a grid
 * built by PicSelAdapter. The image's MediaStore id is saved in private SharedPreferences under a
 * key built from the widget id. The widget is then redrawn through PicWidget.updateAppWidget, and
 * RESULT_OK is returned with the widget id. The static preference helpers let other code read or
 * remove that choice for a given widget.
 */
package com.fenvera.app.doc;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

public class PicWidgetConfig extends Activity {	
	private static final String PREFS_NAME = "com.fenvera.app.doc.picswidget.config"; 
    private static final String PREF_PREFIX_KEY = "prefix_";
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private GridView mGrid;   
    private PicSelAdapter mAdapter;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setting RESULT_CANCELED first means backing out, or an early finish, reports
		// cancellation to the widget host.
		setResult(RESULT_CANCELED);
		setTitle(R.string.app_pics);
		setContentView(R.layout.picsel_config);		
		mGrid = (GridView)findViewById(R.id.grid_pic);
		// The null projection returns all columns, including the _ID that PicSelAdapter reads, and
		// managedQuery ties the cursor to this activity's lifecycle.
		Cursor c = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		mAdapter = new PicSelAdapter(this, c);
		mGrid.setAdapter(mAdapter);
		Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // With no extras the id stays INVALID_APPWIDGET_ID, so the activity closes.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
            finish();
        else
            mGrid.setOnItemClickListener(mItemClickListen);
	}
	@Override
	protected void onDestroy() {
		// This stops the adapter's worker threads so they do not keep running after the screen is
		// gone.
		mAdapter.quit();
		super.onDestroy();
	}
	private final AdapterView.OnItemClickListener mItemClickListen = new AdapterView.OnItemClickListener() {								
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A CursorAdapter reports the row's _ID as id. Only positive ids are saved, which
			// keeps 0 free as loadPrefID's "nothing saved" value.
			if (id > 0) {				
				savePrefID(PicWidgetConfig.this, mAppWidgetId, id);
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(PicWidgetConfig.this);
	            // The widget is updated before finish so it shows the chosen picture immediately.
	            PicWidget.updateAppWidget(PicWidgetConfig.this, appWidgetManager, mAppWidgetId);
	            Intent resultValue = new Intent();
	            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
	            setResult(RESULT_OK, resultValue);
	            finish();
			}
		}
	};	
    static void savePrefID(Context context, int appWidgetId, long id) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // For widget id 42 the key is "prefix_42", so each widget keeps its own choice.
        prefs.putLong(PREF_PREFIX_KEY + appWidgetId, id);
        prefs.commit();
    }
    // Read the saved picture id for this widget; 0 if none is saved.
    static long loadPrefID(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long id = prefs.getLong(PREF_PREFIX_KEY + appWidgetId, 0);
        return id;
    }
    static void deletePrefID(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.remove(PREF_PREFIX_KEY + appWidgetId);
        // commit() writes synchronously, so the entry is gone before this method returns.
        prefs.commit();
    }
}
