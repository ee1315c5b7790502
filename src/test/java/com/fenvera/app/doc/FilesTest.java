/*
 * Robolectric tests drive the Files tab through its list rows, left-strip touches, toolbar,
 * options menu and context menu, then check the files on external storage and the adapter's rows.
 * Each test calls open first. It starts the app, creates the named files and shows the third tab,
 * and sets the fields a, list and root that every helper reads. Each file's content is its own
 * path relative to root, so read can tell which source a copied, moved or unzipped file came from.
 * Helpers find a row by name with pos, then bring it into view with row before acting on it.
 */
package com.fenvera.app.doc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fenvera.provider.GData;
import com.fenvera.stubs.Device;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FilesTest extends AppTestBase {

	/**
	 * Set by open; they stay null until a test calls it.
	 */
	private front a;
	private ListView list;
	private File root;

	@Test
	public void browseParentRowAndBackKey() throws IOException {
		// write makes the parent folders, so this one name gives folders A and B as well as the
		// file.
		open("A/B/x.txt");
		click("A");
		click("B");
		assertEquals(path("A/B"), header());
		// Inside a subfolder, row 0 is the ".." row that leads to the parent folder.
		assertEquals("..", ((TextView) row(0).findViewById(R.id.filename)).getText().toString());
		list.performItemClick(row(0), 0, 0);
		assertEquals(path("A"), header());
		// The back key goes up one more level: from A/B the ".." row led to A, and back now leads
		// to root.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(root.getAbsolutePath(), header());
		assertTrue(pos("A") >= 0);
	}

	@Test
	public void sortFromMenuIsSaved() throws IOException {
		open("aaa.txt", "b.txt");
		// Both names start with the same letter, so this order and the reversed one after the
		// dialog tell the two orders apart.
		assertTrue(pos("aaa.txt") < pos("b.txt"));
		menu(R.id.menu_file_sort);
		// Index 2 is the third choice in the sort dialog; the test expects that index to be stored
		// under "fileorder" in the "pref" preferences.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertTrue(pos("b.txt") < pos("aaa.txt"));
		assertEquals(2, a.getSharedPreferences("pref", 0).getInt("fileorder", -1));
	}

	@Test
	public void refreshShowsNewFiles() throws IOException {
		open("a.txt");
		// The file is made after the list was built, so it must stay unlisted until the refresh
		// item is chosen.
		write(new File(root, "later.txt"));
		assertEquals(-1, pos("later.txt"));
		menu(R.id.menu_file_refresh);
		assertTrue(pos("later.txt") >= 0);
	}

	@Test
	public void newDirectoryAfterLongPressOnLaterRowOfLongerFolder() throws IOException {
		// A lists 11 rows (the ".." row plus ten files), so row 10 exists only there; B lists
		// four.
		open("A/1.txt", "A/2.txt", "A/3.txt", "A/4.txt", "A/5.txt", "A/6.txt", "A/7.txt", "A/8.txt", "A/9.txt", "A/10.txt", "B/1.txt", "B/2.txt", "B/3.txt");
		click("A");
		assertTrue(list.showContextMenuForChild(row(10)));
		// The context menu is closed without a choice, so the new folder must still be made in the
		// folder shown when the menu item is picked.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		click("..");
		click("B");
		menu(R.id.menu_file_directory);
		editTitle("Playlists");
		// The folder must be made in B, the folder shown at the time, not in A where the long
		// press was.
		assertTrue(new File(root, "B/Playlists").isDirectory());
		assertTrue(pos("Playlists") >= 0);
	}

	@Test
	public void openTextViewAndUnknown() throws IOException {
		open("n.txt", "p.pdf", "u.qqq");
		click("n.txt");
		Intent i = lastStarted();
		assertEquals(TextEditor.class.getName(), i.getComponent().getClassName());
		// The editor gets a content URI whose id is the GDocs row recorded for this file's
		// absolute path.
		assertEquals(docId("n.txt"), android.content.ContentUris.parseId(i.getData()));
		click("p.pdf");
		i = lastStarted();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("application/pdf", i.getType());
		assertEquals(path("p.pdf"), i.getData().getPath());
		click("u.qqq");
		// lastStarted cleared the earlier starts, so null means the tap on the unknown extension
		// started nothing and only the toast appears.
		assertNull(lastStarted());
		assertEquals(a.getString(R.string.error_file_not_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void copyPasteKeepsSources() throws IOException {
		open("A/f.txt", "A/D/g.txt", "B/");
		click("A");
		select("f.txt", "D");
		tool(R.id.btn_copy);
		click("..");
		click("B");
		assertTrue(btn(R.id.btn_paste).isEnabled());
		tool(R.id.btn_paste);
		// The content is the source's relative path, so "A/f.txt" proves B/f.txt came from
		// A/f.txt.
		assertEquals("A/f.txt", read("B/f.txt"));
		assertEquals("A/D/g.txt", read("B/D/g.txt"));
		// A copy leaves the sources, and the whole folder D was copied along with its file.
		assertTrue(new File(root, "A/D/g.txt").exists());
		assertTrue(pos("D") >= 0);
	}

	@Test
	public void cutPasteMoves() throws IOException {
		open("A/f.txt", "A/D/g.txt", "B/");
		click("A");
		select("f.txt", "D");
		tool(R.id.btn_cut);
		click("..");
		click("B");
		tool(R.id.btn_paste);
		assertEquals("A/D/g.txt", read("B/D/g.txt"));
		// After a cut both the file and the folder D are gone from A.
		assertArrayEquals(new String[0], new File(root, "A").list());
		// The command bar is hidden once the paste ends.
		assertEquals(View.GONE, a.findViewById(R.id.file_command).getVisibility());
	}

	@Test
	public void pasteRefusedInSourceFolderAndCopiedSubtree() throws IOException {
		open("A/f.txt", "B/C/");
		click("A");
		select("f.txt");
		tool(R.id.btn_copy);
		// Pasting into the folder the files came from leaves A with just its one file.
		tool(R.id.btn_paste);
		assertArrayEquals(new String[] { "f.txt" }, new File(root, "A").list());
		click("..");
		select("B");
		tool(R.id.btn_copy);
		click("B");
		click("C");
		// C lies inside the copied folder B, so pasting there is disabled, and pressing the button
		// anyway must not copy anything into C.
		assertFalse(btn(R.id.btn_paste).isEnabled());
		tool(R.id.btn_paste);
		assertArrayEquals(new String[0], new File(root, "B/C").list());
	}

	@Test
	public void folderPastesIntoSiblingWhoseNameStartsWithItsName() throws IOException {
		open("Garden/rose.txt", "GardenTools/");
		select("Garden");
		tool(R.id.btn_copy);
		// GardenTools starts with the same letters as Garden but is a sibling, not inside it, so
		// pasting there must be allowed.
		click("GardenTools");
		assertTrue(btn(R.id.btn_paste).isEnabled());
		tool(R.id.btn_paste);
		assertEquals("Garden/rose.txt", read("GardenTools/Garden/rose.txt"));
	}

	@Test
	public void pasteWhoseCopyFailsShowsTheErrorAndEnds() throws IOException {
		// B holds a file named like the copied folder, so the folder's file can't be copied
		open("A/D/g.txt", "B/D");
		click("A");
		select("D");
		tool(R.id.btn_copy);
		click("..");
		click("B");
		// The count is taken before the paste so the wait below notices only a toast the paste
		// shows.
		final int toasts = ShadowToast.shownToastCount();
		tool(R.id.btn_paste);
		assertTrue(Device.await(() -> ShadowToast.shownToastCount() > toasts));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("g.txt"));
		// The last dialog shown, from the paste, has to be closed after the error.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void parentRowCannotBeSelected() throws IOException {
		open("A/f.txt", "A/g.txt");
		click("A");
		// Row 0 is the ".." row; touching its strip must leave nothing selected.
		touchStrip(0);
		assertNull(adapter().getSelected());
		select("g.txt");
		tool(R.id.btn_selectall);
		int[] sel = adapter().getSelected();
		// The adapter's order of selected positions is not checked, so they are sorted first.
		java.util.Arrays.sort(sel);
		// Select all takes rows 1 and 2 (f.txt and g.txt), never the ".." row at 0.
		assertArrayEquals(new int[] { 1, 2 }, sel);
	}

	@Test
	public void deleteFromToolbarAndContextMenu() throws IOException {
		open("A/f.txt", "A/D/g.txt", "A/h.txt");
		click("A");
		select("D");
		tool(R.id.btn_delete);
		// Item 0 of the confirm dialog is the one that goes ahead with the delete.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Device.settle();
		assertFalse(new File(root, "A/D").exists());
		context("h.txt", R.id.menu_file_delete);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Device.settle();
		assertArrayEquals(new String[] { "f.txt" }, new File(root, "A").list());
		// Two rows remain: the ".." row and f.txt.
		assertEquals(2, list.getCount());
	}

	@Test
	public void rename() throws IOException {
		open("a.txt");
		context("a.txt", R.id.menu_file_rename);
		editTitle("b.txt");
		// The content "a.txt" shows that b.txt is the same file under a new name.
		assertEquals("a.txt", read("b.txt"));
		assertEquals(-1, pos("a.txt"));
		assertTrue(pos("b.txt") >= 0);
	}

	@Test
	public void zipFileAndFolder() throws IOException {
		open("A/n.txt", "A/D/g.txt", "A/D/E/");
		click("A");
		context("n.txt", R.id.menu_zip);
		context("D", R.id.menu_zip);
		Device.settle();
		// The ".txt" is replaced, so n.txt gives n.zip.
		assertEquals(List.of("n.txt"), entries("A/n.zip"));
		// entries sorts the names, and 'E' sorts before 'g', so "D/E/" precedes "D/g.txt"; the
		// empty folder E is kept as its own entry.
		assertEquals(List.of("D/", "D/E/", "D/g.txt"), entries("A/D.zip"));
		assertTrue(pos("D.zip") >= 0);
	}

	@Test
	public void zipNamedSelection() throws IOException {
		open("A/n.txt", "A/D/g.txt");
		click("A");
		select("n.txt", "D");
		// menu_zip_sel zips the whole selection under the name typed next, with ".zip" added.
		context("D", R.id.menu_zip_sel);
		editTitle("pack");
		assertEquals(List.of("D/", "D/g.txt", "n.txt"), entries("A/pack.zip"));
		assertTrue(pos("pack.zip") >= 0);
	}

	@Test
	public void folderZipUnzipsToSameTreeAndIntoSubfolder() throws IOException {
		open("A/D/g.txt", "A/D/E/h.txt", "A/D/F/");
		click("A");
		context("D", R.id.menu_zip);
		// context leaves the zip work pending, so the test settles before using D.zip.
		Device.settle();
		select("D");
		tool(R.id.btn_delete);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Device.settle();
		assertFalse(new File(root, "A/D").exists());
		context("D.zip", R.id.menu_unzip);
		Device.settle();
		// The content is still the original relative path, so the file came out of the zip
		// unchanged.
		assertEquals("A/D/E/h.txt", read("A/D/E/h.txt"));
		assertEquals("A/D/g.txt", read("A/D/g.txt"));
		// The empty folder F is recreated from its folder entry.
		assertTrue(new File(root, "A/D/F").isDirectory());
		context("D.zip", R.id.menu_unzip_sub);
		Device.settle();
		// The subfolder variant unpacks into a folder named after the zip, so A/D/E/h.txt ends up
		// at A/D/D/E/h.txt.
		assertEquals("A/D/E/h.txt", read("A/D/D/E/h.txt"));
		assertTrue(pos("D") >= 0);
	}

	@Test
	public void send() throws IOException {
		open("a.txt");
		context("a.txt", R.id.menu_file_send);
		Intent i = lastStarted();
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertEquals("text/plain", i.getType());
		// The shared stream URI points at the file's absolute path.
		assertEquals(path("a.txt"), ((android.net.Uri) i.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void uploadToDocs() throws IOException {
		open("up.txt");
		addAccount();
		context("up.txt", R.id.menu_file_upload);
		// Uploading switches the view to the first tab.
		assertEquals(0, ((TabHost) a.findViewById(R.id.tabmain)).getCurrentTab());
		// The server must end up with exactly one document, titled after the file and holding its
		// content.
		assertTrue(Device.await(() -> server.docIds().size() == 1));
		String rid = server.docIds().iterator().next();
		assertEquals("up.txt", server.title(rid));
		assertEquals("up.txt", server.content(rid));
	}

	// Creates the files (a name ending with "/" is a folder), starts the app, shows the Files tab.
	private void open(String... paths) throws IOException {
		a = startApp();
		root = Environment.getExternalStorageDirectory();
		for (String p : paths) {
			File f = new File(root, p);
			if (p.endsWith("/"))
				f.mkdirs();
			else
				write(f);
		}
		((TabHost) a.findViewById(R.id.tabmain)).getTabWidget().getChildTabViewAt(2).performClick();
		// The list is looked up only after its tab has been shown.
		list = a.findViewById(R.id.list_file);
		Device.settle();
	}

	/**
	 * The content is the path relative to root, for example root/A/f.txt holds "A/f.txt"; parent
	 * folders are made first so nested names can be written.
	 */
	private void write(File f) throws IOException {
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), root.toPath().relativize(f.toPath()).toString());
	}

	private String read(String p) throws IOException {
		return Files.readString(new File(root, p).toPath());
	}

	private String path(String p) {
		return new File(root, p).getAbsolutePath();
	}

	/**
	 * Sorted so that the order of entries inside the zip plays no part in a comparison.
	 */
	private List<String> entries(String zip) throws IOException {
		List<String> names = new ArrayList<>();
		try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(new File(root, zip))) {
			z.stream().forEach(e -> names.add(e.getName()));
		}
		names.sort(null);
		return names;
	}

	private long docId(String p) {
		// Looks up GDocs rows whose localfile equals the file's absolute path and returns the
		// first row's id; the test fails if no row matches.
		Cursor c = a.getContentResolver().query(GData.GDocs.CONTENT_URI, new String[] { "_id" }, "localfile=?", new String[] { path(p) }, null);
		assertTrue(c.moveToFirst());
		long id = c.getLong(0);
		c.close();
		return id;
	}

	private FileListAdapter adapter() {
		return (FileListAdapter) list.getAdapter();
	}

	private String header() {
		return ((TextView) a.findViewById(R.id.file_header)).getText().toString();
	}

	/**
	 * Returns the first adapter position with this name, or -1. ".." is matched by the parent-row
	 * flag, and other rows are cast to File only after that flag is checked.
	 */
	private int pos(String name) {
		for (int i = 0; i < adapter().getCount(); i++) {
			if (name.equals("..") ? adapter().isParentFolder(i)
					: !adapter().isParentFolder(i) && ((File) adapter().getItem(i)).getName().equals(name))
				return i;
		}
		return -1;
	}

	/**
	 * Scrolls so the row has a child view; the child index is the position minus the first visible
	 * position, so position 10 with row 3 first gives child 7.
	 */
	private View row(int pos) {
		list.setSelection(pos);
		Device.settle();
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	private void click(String name) {
		int p = pos(name);
		list.performItemClick(row(p), p, p);
		Device.settle();
	}

	// A touch on the row's left strip, as a finger would.
	private void touchStrip(int pos) {
		// The touch goes 10 pixels in from the list's left edge, at the middle of the row, with
		// the up event 10 ms after the down.
		View r = row(pos);
		float y = r.getTop() + r.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, y, 0));
		Device.settle();
	}

	private void select(String... names) {
		for (String n : names)
			touchStrip(pos(n));
	}

	/**
	 * Looks only inside the file command bar, the toolbar these tests press.
	 */
	private View btn(int id) {
		return a.findViewById(R.id.file_command).findViewById(id);
	}

	private void tool(int id) {
		btn(id).performClick();
		Device.settle();
	}

	private void menu(int id) {
		// The items come from onPrepareOptionsMenu only; a missing item gives null to
		// onOptionsItemSelected.
		RoboMenu m = new RoboMenu(a);
		a.onPrepareOptionsMenu(m);
		a.onOptionsItemSelected(m.findItem(id));
		Device.settle();
	}

	// Long-presses the row, then taps the context menu item; work it starts is left pending.
	private void context(String name, int id) {
		assertTrue(list.showContextMenuForChild(row(pos(name))));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = d.getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItemAtPosition(i)).getItemId() == id) {
				shadowOf(d).clickOnItem(i);
				// Only the main looper is run, so a menu item that starts background work returns
				// before that work is done.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// The failure names the resource entry of the missing item.
		fail("no context item " + a.getResources().getResourceEntryName(id));
	}

	// Types the text in the EditTitle screen front opened, taps OK and hands its result back.
	private void editTitle(String text) {
		Intent i = lastStarted();
		EditTitle e = Robolectric.buildActivity(EditTitle.class, i).setup().get();
		((EditText) e.findViewById(R.id.title)).setText(text);
		e.findViewById(R.id.ok).performClick();
		// EditTitle's result code and intent are handed back to the app by hand, with the intent
		// that started it.
		shadowOf(a).receiveResult(i, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
		Device.settle();
	}

	/**
	 * Returns the next started activity, or null, and clears the rest, so the next call sees only
	 * activities started after this one.
	 */
	private Intent lastStarted() {
		Intent last = shadowOf(a).getNextStartedActivity();
		shadowOf(a).clearNextStartedActivities();
		return last;
	}
}
