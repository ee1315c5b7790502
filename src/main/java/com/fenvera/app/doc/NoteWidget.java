/*
 * Fills a home-screen widget with one note. For each widget id it loads the note row id that
 * NoteWidgetConfig saved, queries that GDocsNotes row, and sets the title from its name column and
 * the body from FileUtil.readFile applied to its description column. It then pushes the views to
 * the AppWidgetManager. Removing a widget drops its saved id.
 */
package com.fenvera.app.doc;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.widget.RemoteViews;

import com.fenvera.provider.GData;
import com.fenvera.util.FileUtil;

public class NoteWidget extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds)
			updateAppWidget(context, appWidgetManager, appWidgetId);
	}
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds)
			NoteWidgetConfig.deletePrefID(context, appWidgetId);
	}
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.note_widget);
		long id = NoteWidgetConfig.loadPrefID(context, appWidgetId);
		// An id of 0 or less means no note is set for this widget; the layout is still pushed
		// below without any text set.
		if (id > 0) {
			Cursor c = context.getContentResolver().query(
					ContentUris.withAppendedId(GData.GDocsNotes.CONTENT_URI, id), null, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					views.setTextViewText(R.id.title, c.getString(c.getColumnIndex(GData.GDocsNotes.NAME)));
					// A failed read leaves the content view as the layout has it, while the title
					// set above stays.
					try {
						views.setTextViewText(R.id.textcontent, 
								FileUtil.readFile(c.getString(c.getColumnIndex(GData.GDocsNotes.DESCRIPTION))));
					} catch (Exception e) {
					}
				}
				c.close();
			}
		}
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}
}
