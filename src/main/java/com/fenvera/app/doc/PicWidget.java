/*
 * Shows one media-store picture as a thumbnail in each home-screen widget. The widget id maps to
 * an image _id saved by PicWidgetConfig. updateAppWidget asks DrawUtil for a bitmap of the
 * thumb_size dimension, using the thumbnail cache folder, and pushes it. updateAppWidgetAll
 * repeats this for every placed PicWidget, so code outside the widget update cycle can refresh
 * them. Removing a widget drops its saved id.
 */
package com.fenvera.app.doc;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.RemoteViews;

import com.fenvera.gdata.GDataService;
import com.fenvera.util.DrawUtil;

import java.io.File;

public class PicWidget extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds)
			updateAppWidget(context, appWidgetManager, appWidgetId);
	}
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds)
			PicWidgetConfig.deletePrefID(context, appWidgetId);
	}
	public static void updateAppWidgetAll(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Only instances of this provider are returned, so note widgets are left as they are.
		int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, PicWidget.class));
		for (int appWidgetId : ids)
			updateAppWidget(context, appWidgetManager, appWidgetId);
	}
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.pic_widget);
		long id = PicWidgetConfig.loadPrefID(context, appWidgetId);
		if (id > 0) {
			// Any exception while loading leaves the image view as the layout has it; the views
			// are still pushed below.
			try {
				Bitmap bmp = DrawUtil.loadBitmapCache(context, 
						context.getResources().getDimensionPixelSize(R.dimen.thumb_size), 
						ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), 
						new File(GDataService.getThumbCachePath(context)));
				if (bmp != null)
					views.setImageViewBitmap(R.id.imagethumb, bmp);
				else // the picture is gone from the media store
					views.setImageViewResource(R.id.imagethumb, 0);
			} catch (Exception e) {
			}
		}
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}
}
