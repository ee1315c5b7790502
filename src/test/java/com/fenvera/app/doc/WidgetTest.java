/*
 * Robolectric tests for the app's picture and note home-screen widgets. Each test seeds data (a
 * red picture through Device, or a note file plus a row in the GData provider) and creates widgets
 * through the shadow AppWidgetManager. It then drives a configure activity, a broadcast, a
 * provider deletion or the back key, and inspects the view the widget manager last received for
 * each id. Tests that touch pictures call Device.setUp first so that storage is mounted and the
 * media store answers. Counts from openFiles and threadsIn are taken before an action and compared
 * afterwards, so anything opened along the way must be released.
 */
package com.fenvera.app.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvera.provider.GData;
import com.fenvera.stubs.Device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest extends AppTestBase {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The shadow keeps what was last applied to each widget id, so getViewFor always reflects that
	 * widget's latest update and shows nothing new until the app pushes one.
	 */
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	private long addRedPicture() {
		// Large enough to be scaled down to a thumbnail; square, so both sides are.
		Bitmap bmp = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless and ignores the quality argument, so the decoded pixels are exactly
		// Color.RED and shownColor can compare them for equality.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		// The inserted media-store URI ends in the row id, which is what the picture widget stores
		// as its choice.
		return ContentUris.parseId(Device.addImage("Camera", "red.png", out.toByteArray()));
	}

	// As the launcher does after placing a widget: the provider's configure activity with the id.
	private void configure(Class<? extends Activity> cls, int widgetId, int listId) {
		// A configure activity must answer RESULT_OK with this same id for the widget to be kept,
		// which the asserts below check.
		Intent i = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, cls)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		Activity a = Robolectric.buildActivity(cls, i).setup().get();
		AdapterView<?> list = a.findViewById(listId);
		// Each round forces the shadow to build item views and checks again, because the list
		// fills later. For the picture grid it also waits until the first cell's thumbnail is set,
		// so the click hits a loaded cell. Device.await returns false after its timeout, which
		// fails the assert.
		assertTrue(Device.await(() -> {
			shadowOf(list).populateItems();
			return list.getChildCount() > 0 && (listId != R.id.grid_pic
					|| ((ImageView) list.getChildAt(0).findViewById(R.id.imagethumb)).getDrawable() != null);
		}));
		// Picking the first item must finish the activity and echo the widget id in the result
		// intent.
		shadowOf(list).performItemClick(0);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(widgetId, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	/**
	 * Samples the centre pixel of the widget's thumbnail. 0 (transparent) stands for nothing
	 * shown, both for a widget never updated and for one whose image view holds no bitmap.
	 */
	private int shownColor(int widgetId) {
		ImageView v = widgets.getViewFor(widgetId).findViewById(R.id.imagethumb);
		if (!(v.getDrawable() instanceof BitmapDrawable))
			return 0;
		Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	@Test
	public void pictureWidgetShowsPickedPicture() {
		Device.setUp();
		long pic = addRedPicture();
		int id = widgets.createWidget(PicWidget.class, R.layout.pic_widget);
		// A new widget has no choice yet, so nothing is drawn.
		assertEquals(0, shownColor(id));
		final int files = openFiles();
		configure(PicWidgetConfig.class, id, R.id.grid_pic);
		// the picture, its cached thumbnail and the cache read back are all closed
		assertTrue(openFiles() <= files);
		// The pick is stored per widget id as the media-store row id of the clicked picture.
		assertEquals(pic, PicWidgetConfig.loadPrefID(app, id));
		assertEquals(Color.RED, shownColor(id));
		ImageView v = widgets.getViewFor(id).findViewById(R.id.imagethumb);
		// The 1000-pixel source must arrive scaled to the thumbnail dimension, not at full size.
		assertEquals(app.getResources().getDimensionPixelSize(R.dimen.thumb_size),
				((BitmapDrawable) v.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void noteWidgetShowsPickedNote() throws Exception {
		Device.setUp();
		File f = new File(app.getFilesDir(), "note.txt");
		FileWriter w = new FileWriter(f);
		w.write("first line\nsecond line");
		w.close();
		ContentValues cv = new ContentValues();
		cv.put(GData.GDocs.TITLE, "Shopping");
		cv.put(GData.GDocs.LOCALFILE, f.getPath());
		cv.put(GData.GDocs.DOCTYPE, 1);
		Uri row = app.getContentResolver().insert(GData.GDocs.CONTENT_URI, cv);
		int id = widgets.createWidget(NoteWidget.class, R.layout.note_widget);
		final int files = openFiles();
		configure(NoteWidgetConfig.class, id, R.id.list_note);
		assertTrue(openFiles() <= files);
		assertEquals(ContentUris.parseId(row), NoteWidgetConfig.loadPrefID(app, id));
		assertEquals("Shopping", ((TextView) widgets.getViewFor(id).findViewById(R.id.title)).getText().toString());
		// The file has no trailing newline, yet the widget text is expected to end with one: every
		// line read, including the last, is followed by a newline.
		assertEquals("first line\nsecond line\n",
				((TextView) widgets.getViewFor(id).findViewById(R.id.textcontent)).getText().toString());
	}

	@Test
	public void configWithoutWidgetIdClosesCancelled() {
		Device.setUp();
		// A baseline is taken so the final check compares against threads that existed before
		// these screens, not against zero.
		final int loaders = threadsIn(PicSelAdapter.class);
		for (Class<? extends Activity> cls : new Class[] {PicWidgetConfig.class, NoteWidgetConfig.class}) {
			// The intent carries no EXTRA_APPWIDGET_ID, so each screen must give up at once with
			// RESULT_CANCELED.
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, new Intent(app, cls)).setup();
			Activity a = c.get();
			assertTrue(a.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
			// The screens are taken through destroy because the loader-count check below depends
			// on the screen ending.
			c.pause().stop().destroy();
		}
		// the picture grid's loaders end with the screen
		assertTrue(Device.await(() -> threadsIn(PicSelAdapter.class) == loaders));
	}

	@Test
	public void mountBroadcastRefreshesEveryPictureWidget() throws Exception {
		Device.setUp();
		long pic = addRedPicture();
		// Two widgets show that every widget of the provider is refreshed, not just one.
		int[] ids = widgets.createWidgets(PicWidget.class, R.layout.pic_widget, 2);
		// Chosen earlier; the widgets stayed empty while the storage was away.
		for (int id : ids)
			PicWidgetConfig.savePrefID(app, id, pic);
		Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory()));
		// Delivered as the system does, to the receiver the manifest declares for it (Robolectric's
		// own delivery matches manifest receivers by action only, and the system's intent has data).
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(mounted, 0);
		// Exactly one manifest receiver must match both the action and the storage URI.
		assertEquals(1, receivers.size());
		((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, mounted);
		for (int id : ids)
			assertEquals(Color.RED, shownColor(id));
	}

	@Test
	public void deletingWidgetsDropsTheirChoice() {
		// No Device.setUp here, since only the stored choices and the providers' delete handling
		// are used.
		int pid = widgets.createWidget(PicWidget.class, R.layout.pic_widget);
		int nid = widgets.createWidget(NoteWidget.class, R.layout.note_widget);
		// 5 and 7 are arbitrary ids; nothing checks what they point to.
		PicWidgetConfig.savePrefID(app, pid, 5);
		NoteWidgetConfig.savePrefID(app, nid, 7);
		// What the host sends to a provider when the user removes its widget.
		widgets.getAppWidgetProviderFor(pid).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pid));
		widgets.getAppWidgetProviderFor(nid).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, nid));
		// After ACTION_APPWIDGET_DELETED each config class reports 0, the value for no choice.
		assertEquals(0, PicWidgetConfig.loadPrefID(app, pid));
		assertEquals(0, NoteWidgetConfig.loadPrefID(app, nid));
	}

	@Test
	public void backKeyAtDocsRootRefreshesEveryPictureWidget() {
		front main = startApp();
		long pic = addRedPicture();
		int[] ids = widgets.createWidgets(PicWidget.class, R.layout.pic_widget, 2);
		for (int id : ids)
			PicWidgetConfig.savePrefID(app, id, pic);
		// Saving the choice alone does not redraw a widget; the back key below does, and it must
		// finish before dispatchKeyEvent returns, since nothing waits afterwards.
		assertEquals(0, shownColor(ids[0]));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		for (int id : ids)
			assertEquals(Color.RED, shownColor(id));
		// a picture gone from the media store leaves the widgets empty
		app.getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pic), null, null);
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		for (int id : ids)
			assertEquals(0, shownColor(id));
	}
}
