/*
 * Robolectric tests of the Pics tab. The album list shows local image buckets next to the test
 * server's remote albums, and the picture grid shows one album at a time. The tests cover upload,
 * download, delete, creating and editing albums, refresh and selection, and they also check open
 * file and thread counts. Each test calls open, which adds the images, adds the account, shows tab
 * 1 and sets the fields a, albums and grid for the helpers. Helpers find rows by the cursor's
 * "title" column and read album details from the GAlbum provider and MediaStore. After each action
 * that starts work, the tests call Device.settle or wait for a condition with Device.await.
 */
package com.fenvera.app.doc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.fenvera.gdata.GDataService;
import com.fenvera.provider.GData;
import com.fenvera.stubs.Device;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PicsTest extends AppTestBase {

	private front a;
	private ListView albums;
	private GridView grid;

	@Test
	public void albumListHoldsBucketsAndRemoteAlbumsAndOpensRemotePhotos() {
		// A public remote album holding six photos.
		final String trip = server.addAlbum("Trip", "public");
		for (int i = 1; i <= 6; i++)
			server.addPhoto(trip, "p" + i + ".jpg", ("p" + i).getBytes());
		open("Camera/c1.jpg", "Camera/c2.jpg", "Shots/s1.jpg");
		assertTrue(album("Camera") >= 0 && album("Shots") >= 0 && album("Trip") >= 0);
		// Three rows: the buckets Camera and Shots and the remote album Trip.
		assertEquals(3, albums.getAdapter().getCount());
		// The cnt column for the Camera bucket counts its two images.
		assertEquals(2, count("Camera"));
		// Open files are counted before the album's thumbnails are loaded.
		final int files = openFiles();
		openAlbum("Trip");
		assertTrue(Device.await(() -> grid.getAdapter().getCount() == 6));
		Device.settle();
		// each thumbnail's download is closed; only the connections kept for reuse (one a thread,
		// both ends in this process) stay open
		assertTrue(openFiles() - files < 8);
		// The remote album's header ends with "/Trip*".
		assertTrue(((TextView) a.findViewById(R.id.pic_header)).getText().toString().endsWith("/Trip*"));
		assertEquals(6, count("Trip"));
		// coming back to the app requeries the cursors it manages: none may be closed
		for (Cursor c : shadowOf(a).getManagedCursors())
			assertFalse(c.isClosed());
		// Back leaves the grid and shows the album list again.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, albums.getVisibility());
		assertEquals(View.GONE, grid.getVisibility());
	}

	@Test
	public void closingTheAppStopsItsThumbnailLoaders() {
		// Thumbnail loader threads are counted before the app starts, so earlier tests' threads
		// don't count.
		final int before = threadsIn(PicAdapter.class);
		open();
		// Showing the Pics tab starts two loader threads.
		assertEquals(before + 2, threadsIn(PicAdapter.class));
		controller.pause().stop().destroy();
		// After destroy the count has to fall back to what it was before.
		assertTrue(Device.await(() -> threadsIn(PicAdapter.class) == before));
	}

	@Test
	public void createAlbumFromMenuAndModifyWithItsUri() {
		open();
		final RoboMenu m = new RoboMenu(a);
		a.onPrepareOptionsMenu(m);
		a.onOptionsItemSelected(m.findItem(R.id.menu_album_create));
		// titles with "&" reach the service as they were typed
		editAlbum(lastStarted(), "Beach & Dunes", true);
		assertTrue(Device.await(() -> album("Beach & Dunes") >= 0));
		assertTrue(server.albumTitles().contains("Beach & Dunes"));
		// The album was made private.
		assertEquals("private", access("Beach & Dunes"));

		final long id = albums.getAdapter().getItemId(album("Beach & Dunes"));
		// The same album is edited through its GAlbum URI, with the row id taken from the list
		// adapter.
		editAlbum(new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(GData.GAlbum.CONTENT_URI, id)), "Sun & Sea", false);
		assertTrue(Device.await(() -> server.albumTitles().contains("Sun & Sea")));
		assertFalse(server.albumTitles().contains("Beach & Dunes"));
		// The rename replaces the old title on the server, and access becomes public.
		assertTrue(Device.await(() -> album("Sun & Sea") >= 0 && "public".equals(access("Sun & Sea"))));
	}

	@Test
	public void uploadPictureAndUploadThenDelete() {
		final String trip = server.addAlbum("Trip", "public");
		open("Camera/c1.jpg", "Camera/c2.jpg");
		openAlbum("Camera");
		// A long press selects c1.jpg; then the upload button is pressed.
		toolbar("c1.jpg", R.id.btnx_upload);
		chooseRemote("Trip");
		assertTrue(Device.await(() -> server.photoTitles(trip).contains("c1.jpg")));
		// A plain upload keeps the local image.
		assertTrue(image("Camera/c1.jpg").exists());

		toolbar("c2.jpg", R.id.btnx_uploaddelete);
		chooseRemote("Trip");
		// The wait lasts until the server has c2.jpg and the grid is down to one picture.
		assertTrue(Device.await(() -> server.photoTitles(trip).contains("c2.jpg") && grid.getAdapter().getCount() == 1));
		assertFalse(image("Camera/c2.jpg").exists());
		// Upload-then-delete removes the file and its MediaStore row too.
		assertEquals(0, media(image("Camera/c2.jpg")));
		assertEquals(1, count("Camera"));
		// Camera drops to 1 and Trip rises to 2, the two uploads.
		assertEquals(2, count("Trip"));
	}

	@Test
	public void uploadAlbumAndUploadThenDelete() {
		final String trip = server.addAlbum("Trip", "public");
		open("A/a1.jpg", "B/b1.jpg", "B/b2.jpg");
		context("A", R.id.menu_album_upload);
		chooseRemote("Trip");
		assertTrue(Device.await(() -> server.photoTitles(trip).contains("a1.jpg")));
		// A plain album upload keeps the local images.
		assertTrue(image("A/a1.jpg").exists());

		context("B", R.id.menu_album_uploaddelete);
		chooseRemote("Trip");
		// Upload-then-delete for the album must send both images and take bucket B off the list.
		assertTrue(Device.await(() -> server.photoTitles(trip).containsAll(Arrays.asList("b1.jpg", "b2.jpg"))
				&& album("B") < 0));
		assertFalse(image("B/b1.jpg").exists() || image("B/b2.jpg").exists());
		assertEquals(0, media(image("B/b1.jpg")) + media(image("B/b2.jpg")));
		// Bucket A, uploaded without delete, is still listed.
		assertTrue(album("A") >= 0);
	}

	@Test
	public void downloadPictureThenAlbumAndTapOpensThem() throws Exception {
		final String trip = server.addAlbum("Trip", "public");
		server.addPhoto(trip, "p1.jpg", "photo one".getBytes());
		server.addPhoto(trip, "p2.jpg", "photo two".getBytes());
		open();
		openAlbum("Trip");
		assertTrue(Device.await(() -> grid.getAdapter().getCount() == 2));
		// Drops earlier starts so the null check below sees only the tap.
		lastStarted();
		tap("p1.jpg");
		// A photo not yet downloaded opens nothing; the tap shows a toast instead.
		assertNull(lastStarted());
		assertEquals(a.getString(R.string.info_download_pic), ShadowToast.getTextOfLatestToast());

		toolbar("p1.jpg", R.id.btnx_download);
		final File p1 = downloaded("Trip/p1.jpg");
		assertTrue(Device.await(p1::exists));
		Device.settle();
		assertEquals("photo one", new String(Files.readAllBytes(p1.toPath())));
		// Only the chosen photo is downloaded, not the whole album.
		assertFalse(downloaded("Trip/p2.jpg").exists());
		tap("p1.jpg");
		final Intent view = lastStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// After the download, a tap opens a view intent whose URI resolves to the downloaded file.
		assertEquals(p1.getAbsolutePath(), path(view));

		back();
		// Downloading the album fetches p2.jpg.
		context("Trip", R.id.menu_album_download);
		assertTrue(Device.await(() -> downloaded("Trip/p2.jpg").exists()));
		Device.settle();
		assertTrue(p1.exists());
		// p1.jpg was already downloaded, and it still has exactly one MediaStore row.
		assertEquals(1, media(p1));
		openAlbum("Trip");
		tap("p2.jpg");
		assertEquals(downloaded("Trip/p2.jpg").getAbsolutePath(), path(lastStarted()));
	}

	@Test
	public void deletePictureAndAlbumAfterOk() {
		final String trip = server.addAlbum("Trip", "public");
		server.addPhoto(trip, "p1.jpg", "p1".getBytes());
		server.addPhoto(trip, "p2.jpg", "p2".getBytes());
		open("Camera/c1.jpg", "Camera/c2.jpg");
		openAlbum("Camera");
		toolbar("c1.jpg", R.id.btnx_delete);
		// Item 0 of the dialog confirms; item 1 cancels.
		okCancel(0);
		assertTrue(Device.await(() -> grid.getAdapter().getCount() == 1));
		assertFalse(image("Camera/c1.jpg").exists());
		// Deleting a local picture also removes its MediaStore row.
		assertEquals(0, media(image("Camera/c1.jpg")));

		back();
		openAlbum("Trip");
		assertTrue(Device.await(() -> grid.getAdapter().getCount() == 2));
		toolbar("p1.jpg", R.id.btnx_delete);
		okCancel(0);
		assertTrue(Device.await(() -> grid.getAdapter().getCount() == 1));
		// Deleting a remote picture removes it from the server album.
		assertEquals(Arrays.asList("p2.jpg"), server.photoTitles(trip));
		assertEquals(1, count("Trip"));

		back();
		context("Trip", R.id.menu_album_delete);
		// Cancel leaves the remote album on the server.
		okCancel(1);
		assertTrue(server.albumTitles().contains("Trip"));
		context("Trip", R.id.menu_album_delete);
		okCancel(0);
		context("Camera", R.id.menu_album_delete);
		okCancel(0);
		assertTrue(Device.await(() -> album("Trip") < 0 && album("Camera") < 0));
		assertFalse(server.albumTitles().contains("Trip"));
		// Deleting the local bucket deletes its remaining image file.
		assertFalse(image("Camera/c2.jpg").exists());
	}

	@Test
	public void uploadWithoutRemoteAlbumShowsError() {
		open("Camera/c1.jpg");
		openAlbum("Camera");
		// Drops earlier starts so the next call sees what the upload starts.
		lastStarted();
		toolbar("c1.jpg", R.id.btnx_upload);
		assertEquals(a.getString(R.string.error_no_remote_folder), ShadowToast.getTextOfLatestToast());
		// With no remote album to choose, the upload shows an error and starts EditAlbum.
		assertEquals(EditAlbum.class.getName(), lastStarted().getComponent().getClassName());
	}

	@Test
	public void refreshFromMenuShowsPhotoAndAlbumAddedLater() {
		final String trip = server.addAlbum("Trip", "public");
		server.addPhoto(trip, "p1.jpg", "p1".getBytes());
		open();
		openAlbum("Trip");
		assertTrue(Device.await(() -> grid.getAdapter().getCount() == 1));
		server.addPhoto(trip, "p2.jpg", "p2".getBytes());
		Device.settle();
		// The photo added on the server is not shown until a refresh.
		assertEquals(1, grid.getAdapter().getCount());
		menu(R.id.menu_pics_refresh);
		assertTrue(Device.await(() -> grid.getAdapter().getCount() == 2));

		back();
		server.addAlbum("Later", "public");
		Device.settle();
		// Likewise the new remote album stays off the list until the album refresh item is chosen.
		assertTrue(album("Later") < 0);
		menu(R.id.menu_album_refresh);
		assertTrue(Device.await(() -> album("Later") >= 0));
	}

	@Test
	public void selectAllAndClearFromPictureToolbar() {
		open("Camera/c1.jpg", "Camera/c2.jpg", "Camera/c3.jpg");
		openAlbum("Camera");
		toolbar("c1.jpg", R.id.btnx_selectall);
		assertEquals(View.VISIBLE, a.findViewById(R.id.pic_command).getVisibility());
		// Select all checks all three pictures.
		assertEquals(3, checked());
		a.findViewById(R.id.btnx_clear).performClick();
		Device.settle();
		// Clear hides the command bar and unchecks every picture.
		assertEquals(View.GONE, a.findViewById(R.id.pic_command).getVisibility());
		assertEquals(0, checked());
	}

	// ---- the app's screens

	/** Starts the app with these pictures ("Bucket/name") on the device, adds the account, shows Pics. */
	private void open(String... images) {
		a = startApp();
		for (String i : images)
			Device.addImage(i.substring(0, i.indexOf('/')), i.substring(i.indexOf('/') + 1), i.getBytes());
		addAccount();
		((TabHost) a.findViewById(R.id.tabmain)).setCurrentTab(1);
		Device.settle();
		albums = a.findViewById(R.id.list_album);
		grid = a.findViewById(R.id.grid_pic);
	}

	private void openAlbum(String title) {
		final int pos = album(title);
		// No row view is passed; the position and the adapter's id for it are enough for the
		// click.
		albums.performItemClick(null, pos, albums.getAdapter().getItemId(pos));
		Device.settle();
	}

	private void back() {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Device.settle();
	}

	private void tap(String title) {
		final int pos = pic(title);
		// Does not settle, so the tests read toasts and started intents right after the tap.
		grid.performItemClick(null, pos, grid.getAdapter().getItemId(pos));
	}

	/** Selects the picture with a long press, then taps the toolbar button. */
	private void toolbar(String title, int button) {
		final int pos = pic(title);
		// Calls the grid's long-click listener directly; it must report the press as handled.
		final AdapterView.OnItemLongClickListener l = grid.getOnItemLongClickListener();
		assertTrue(l.onItemLongClick(grid, null, pos, grid.getAdapter().getItemId(pos)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.pic_command).getVisibility());
		a.findViewById(button).performClick();
		Device.settle();
	}

	/** Long-presses the album row, then taps the context menu item. */
	private void context(String title, int id) {
		// Scrolls first so the album row has a child view to long-press.
		albums.setSelection(album(title));
		Device.settle();
		assertTrue(albums.showContextMenuForChild(albums.getChildAt(album(title) - albums.getFirstVisiblePosition())));
		final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		final ListView items = d.getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItemAtPosition(i)).getItemId() == id) {
				shadowOf(d).clickOnItem(i);
				Device.settle();
				return;
			}
		}
		// The failure reports the raw menu id.
		fail("no context item " + id);
	}

	private void menu(int id) {
		final RoboMenu m = new RoboMenu(a);
		a.onPrepareOptionsMenu(m);
		a.onOptionsItemSelected(m.findItem(id));
		Device.settle();
	}

	/** Pictures shown with the check on. */
	private int checked() {
		// Builds the grid's child views so each one's check image can be read.
		shadowOf(grid).populateItems();
		int n = 0;
		for (int i = 0; i < grid.getChildCount(); i++) {
			final ImageView check = grid.getChildAt(i).findViewById(R.id.imagecheck);
			if (check.getVisibility() == View.VISIBLE
					&& shadowOf(check.getDrawable()).getCreatedFromResId() == R.drawable.btn_check_on)
				n++;
		}
		return n;
	}

	private void chooseRemote(String title) {
		final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog must carry the remote-folder title.
		assertEquals(a.getString(R.string.app_select_remote_folder), shadowOf(d).getTitle().toString());
		final ListView items = d.getListView();
		for (int i = 0; i < items.getCount(); i++) {
			// Items are matched by their text; every match is clicked, and with none the dialog is
			// left as it is.
			if (title.equals(items.getItemAtPosition(i).toString()))
				shadowOf(d).clickOnItem(i);
		}
		Device.settle();
	}

	/**
	 * Index 0 or 1 of the latest alert dialog, confirm or cancel in these tests.
	 */
	private void okCancel(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Device.settle();
	}

	private void editAlbum(Intent intent, String title, boolean bPrivate) {
		final EditAlbum e = Robolectric.buildActivity(EditAlbum.class, intent).setup().get();
		final EditText t = e.findViewById(R.id.title);
		t.setText(title);
		((RadioGroup) e.findViewById(R.id.access)).check(bPrivate ? R.id.access_private : R.id.access_public);
		e.findViewById(R.id.ok).performClick();
		// The ok button must end the EditAlbum screen.
		assertTrue(e.isFinishing());
		Device.settle();
	}

	/**
	 * Drains every queued start and returns the last, or null when none was queued.
	 */
	private Intent lastStarted() {
		Intent last = null;
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;)
			last = i;
		return last;
	}

	// ---- rows and files

	private int album(String title) {
		for (int i = 0; i < albums.getAdapter().getCount(); i++) {
			final Cursor c = (Cursor) albums.getAdapter().getItem(i);
			if (title.equals(c.getString(c.getColumnIndex("title"))))
				return i;
		}
		return -1;
	}

	/**
	 * Unlike album, a missing picture fails the test at once.
	 */
	private int pic(String title) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			final Cursor c = (Cursor) grid.getAdapter().getItem(i);
			if (title.equals(c.getString(c.getColumnIndex("title"))))
				return i;
		}
		fail("no picture " + title);
		return -1;
	}

	private String albumColumn(String title, String column) {
		// Reads one column of the first GAlbum row with this title, or null when there is none.
		final Cursor c = a.getContentResolver().query(GData.GAlbum.CONTENT_URI, new String[] { column }, "title=?",
				new String[] { title }, null);
		final String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return v;
	}

	private int count(String title) {
		return Integer.parseInt(albumColumn(title, "cnt"));
	}

	private String access(String title) {
		return albumColumn(title, "access");
	}

	private int media(File file) {
		// Counts MediaStore image rows whose _data is this path, so 0 means no row is left.
		final Cursor c = a.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data=?",
				new String[] { file.getPath() }, null);
		final int n = c.getCount();
		c.close();
		return n;
	}

	private String path(Intent view) {
		// Resolves the view intent's content URI to a file path through its _data column.
		final Cursor c = a.getContentResolver().query(view.getData(), new String[] { "_data" }, null, null, null);
		assertTrue(c.moveToFirst());
		final String p = c.getString(0);
		c.close();
		return p;
	}

	private static File image(String path) {
		// Test images live under DCIM, one folder per bucket.
		return new File(Environment.getExternalStorageDirectory(), "DCIM/" + path);
	}

	private File downloaded(String path) {
		// Downloaded photos are placed under GDataService's download path, in a folder per album.
		return new File(GDataService.getDownpicPath(a), path);
	}
}
