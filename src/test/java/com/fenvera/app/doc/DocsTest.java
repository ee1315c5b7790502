/*
 * Robolectric tests of the Docs tab against the GDataServer started by AppTestBase: each test
 * seeds the server with folders and documents, starts the app, adds the account and waits for the
 * first listing, then acts through taps, touches, toolbar buttons, menus and dialogs. Checks cover
 * the list's titles, the GData.GDocs rows, files written under external storage and the server's
 * own state. Asynchronous work is waited for with Device.await, or let run with Device.settle
 * before a check. Helpers find rows by title, so titles within a test are unique, and every helper
 * that uses app needs start to have run.
 */
package com.fenvera.app.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fenvera.provider.GData;
import com.fenvera.stubs.Device;
import com.fenvera.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Docs tab's jobs, from the app's start, against the online service's stand-in. */
public class DocsTest extends AppTestBase {
	private front app;

	/** Opening files in the Files tab lists them in Docs as local files; then back to Docs. */
	private void openInFilesTab(String nameEnd) {
		final TabHost tabs = app.findViewById(R.id.tabmain);
		// Tab 2 holds the Files list, whose adapter items are File objects; every file whose name
		// ends with nameEnd is clicked, then tab 0 brings Docs back.
		tabs.setCurrentTab(2);
		Device.settle();
		final ListView files = app.findViewById(R.id.list_file);
		for (int i = 0; i < files.getAdapter().getCount(); i++)
			if (((File) files.getAdapter().getItem(i)).getName().endsWith(nameEnd))
				shadowOf(files).performItemClick(i);
		tabs.setCurrentTab(0);
	}

	private void start(int rows) {
		app = startApp();
		addAccount();
		// rows is how many the list shows once the first listing after adding the account is done;
		// in these tests that count includes items inside folders.
		assertTrue(Device.await(() -> shown().size() == rows));
	}

	private ListView list() {
		return app.findViewById(R.id.list_doc);
	}

	private List<String> shown() {
		final ListView list = list();
		final List<String> titles = new ArrayList<>();
		// Reads every adapter row, off-screen ones too, in list order, through the adapter's
		// Cursor.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			final Cursor c = (Cursor) list.getAdapter().getItem(i);
			titles.add(c.getString(c.getColumnIndex(GData.GDocs.TITLE)));
		}
		return titles;
	}

	/** The docs row of that title as the provider holds it, or null. */
	private static ContentValues row(String title) {
		final Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(GData.GDocs.CONTENT_URI,
				null, "title=?", new String[] { title }, null);
		ContentValues v = null;
		// Only the first matching row is kept; v stays null when none matches.
		if (c.moveToFirst())
			DatabaseUtils.cursorRowToContentValues(c, v = new ContentValues());
		c.close();
		return v;
	}

	private static String col(String title, String column) {
		final ContentValues v = row(title);
		// Null both for a missing row and for a null column.
		return v == null ? null : v.getAsString(column);
	}

	private File downloaded(String name) {
		// external storage, then folder_main, then folder_downfile, then the name: where synced
		// and exported files land in these tests.
		return new File(Environment.getExternalStorageDirectory(), app.getString(R.string.folder_main) + "/"
				+ app.getString(R.string.folder_downfile) + "/" + name);
	}

	private View rowView(String title) {
		// Settling first lets the list lay out its rows. getChildAt counts only visible children,
		// so the adapter position is shifted by the first visible one: position 5 with 3 first
		// visible is child 2. The title must be on screen.
		Device.settle();
		return list().getChildAt(shown().indexOf(title) - list().getFirstVisiblePosition());
	}

	private void tap(String title) {
		// Item click at the title's adapter position, then settle for whatever it starts.
		shadowOf(list()).performItemClick(shown().indexOf(title));
		Device.settle();
	}

	/** Touches the row's left strip, which selects it. */
	private void select(String title) {
		final View v = rowView(title);
		// A down and then an up at x=10, halfway down the row (its top plus half its height), both
		// with downtime 0.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			list().dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10,
					v.getTop() + v.getHeight() / 2f, 0));
	}

	private void toolbar(int button) {
		// The button is looked up within the doc_command bar.
		app.findViewById(R.id.doc_command).findViewById(button).performClick();
		Device.settle();
	}

	/** Long-presses the row and goes down its context menu by the items' titles. */
	private void contextMenu(String title, int... items) {
		assertTrue(rowView(title).performLongClick());
		// Each id is turned into its text and picked in order, so every pick but the last must
		// open the next dialog.
		for (int item : items)
			pick(app.getString(item));
	}

	/** Taps the item of that text in the dialog on top. */
	private void pick(String text) {
		final ListView l = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (text.equals(String.valueOf(l.getAdapter().getItem(i)))) {
				l.performItemClick(l.getChildAt(i), i, i);
				Device.settle();
				return;
			}
		fail("no item " + text);
	}

	private static Intent started(Class<?> cls) {
		// Drains the started-activity queue: intents for other classes before the first match are
		// dropped, and a miss throws AssertionError.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
				return i;
		throw new AssertionError(cls.getSimpleName() + " not started");
	}

	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static void type(Activity a, int field, String text) {
		((EditText) a.findViewById(field)).setText(text);
	}

	private static String read(File f) throws Exception {
		// Bytes are decoded with the platform's default charset.
		return new String(Files.readAllBytes(f.toPath()));
	}

	private static void back(Activity a) {
		// Only the key-down is sent, straight to onKeyDown.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void refreshOpenFolderBackAndSort() {
		// Alpha holds Beta and Budget; Zed and Doc sit at the root, and all five are listed after
		// start.
		final String alpha = server.addDoc("folder", "Alpha", null, null);
		server.addDoc("folder", "Beta", null, alpha);
		server.addDoc("spreadsheet", "Budget", "1,2", alpha);
		final String zed = server.addDoc("document", "Zed", "z", null);
		server.addDoc("document", "Doc", "d", null);
		start(5);
		// The progress bar is hidden once the listing is done.
		assertEquals(View.GONE, app.findViewById(R.id.doc_progress).getVisibility());
		// the service's UTC time, shown in the device's zone (pom.xml sets one whose offset has
		// changed since 1970)
		assertEquals(FileUtil.toTimeString(server.updated(zed)),
				((TextView) rowView("Zed").findViewById(R.id.info)).getText().toString());

		tap("Alpha");
		// Opening a folder lists only its children.
		assertTrue(Device.await(() -> shown().equals(List.of("Beta", "Budget"))));
		// coming back to the app requeries the cursors it manages: none may be closed
		for (Cursor c : shadowOf(app).getManagedCursors())
			assertFalse(c.isClosed());
		assertEquals("Docs/Alpha", ((TextView) app.findViewById(R.id.doc_header)).getText().toString());
		// A child's FOLDERID holds its parent folder's resource id.
		assertEquals(alpha, col("Beta", GData.GDocs.FOLDERID));

		// back at the root, a folder inside another one is no longer listed; documents all are
		app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Device.settle();
		assertEquals("Docs", ((TextView) app.findViewById(R.id.doc_header)).getText().toString());
		assertEquals(List.of("Alpha", "Doc", "Zed", "Budget"), shown());

		shadowOf(app).clickMenuItem(R.id.menu_docs_sort);
		pick("Title");
		// Title order is alphabetical, and the choice is saved as docorder 1 in the pref
		// preferences.
		assertEquals(List.of("Alpha", "Budget", "Doc", "Zed"), shown());
		assertEquals(1, app.getSharedPreferences("pref", 0).getInt("docorder", -1));
	}

	@Test
	public void downloadAsFormatAndSyncThenEditUploads() throws Exception {
		final String notes = server.addDoc("document", "Notes", "hello", null);
		start(1);

		tap("Notes");
		// Exporting as pdf writes Notes.pdf with the server's content but leaves the row without a
		// local file link.
		pick("pdf");
		assertTrue(Device.await(() -> downloaded("Notes.pdf").length() > 0));
		assertEquals("hello", read(downloaded("Notes.pdf")));
		assertNull(col("Notes", GData.GDocs.LOCALFILE));

		tap("Notes");
		// Sync download writes Notes.txt, links it in LOCALFILE and sets CHECKED to 1.
		pick(app.getString(R.string.menu_syncdownload));
		final File txt = downloaded("Notes.txt");
		assertTrue(Device.await(() -> txt.getPath().equals(col("Notes", GData.GDocs.LOCALFILE))));
		assertEquals("hello", read(txt));
		assertEquals("1", col("Notes", GData.GDocs.CHECKED));

		tap("Notes");
		// A synced document opens in TextEditor, whose loaded text ends with an added newline.
		final TextEditor editor = open(TextEditor.class, started(TextEditor.class));
		assertEquals("hello\n", ((EditText) editor.findViewById(R.id.textcontent)).getText().toString());
		type(editor, R.id.textcontent, "hello world");
		shadowOf(editor).clickMenuItem(R.id.menu_edit_save);
		assertTrue(editor.isFinishing());
		// Saving finishes the editor, uploads the new text, rewrites the local copy and leaves
		// WORKSTATE 0 and CHECKED 1.
		assertTrue(Device.await(() -> "hello world".equals(server.content(notes))));
		assertEquals("hello world", read(txt));
		assertEquals("0", col("Notes", GData.GDocs.WORKSTATE));
		assertEquals("1", col("Notes", GData.GDocs.CHECKED));
	}

	@Test
	public void newNoteIsSavedAndUploaded() throws Exception {
		start(0);
		shadowOf(app).clickMenuItem(R.id.menu_docs_newitem);
		final TextEditor editor = open(TextEditor.class, started(TextEditor.class));
		// The first line of a new note becomes its title.
		type(editor, R.id.textcontent, "Shopping\nmilk");
		shadowOf(editor).clickMenuItem(R.id.menu_edit_save);

		// RESOURCEID is set once the upload is done; after that the server copy, the local
		// Shopping.txt and the link all match.
		assertTrue(Device.await(() -> col("Shopping", GData.GDocs.RESOURCEID) != null));
		final String rid = col("Shopping", GData.GDocs.RESOURCEID);
		assertEquals("Shopping\nmilk", server.content(rid));
		assertEquals("Shopping\nmilk", read(downloaded("Shopping.txt")));
		assertEquals(downloaded("Shopping.txt").getPath(), col("Shopping", GData.GDocs.LOCALFILE));
		assertEquals("1", col("Shopping", GData.GDocs.CHECKED));
		assertEquals(List.of("Shopping"), shown());
	}

	@Test
	public void uploadFromToolbarRefusesFileOver5MB() throws Exception {
		final File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		Files.write(new File(dir, "report.txt").toPath(), "quarterly".getBytes());
		// One byte past 5 MiB.
		Files.write(new File(dir, "big.txt").toPath(), new byte[5 * 1024 * 1024 + 1]);
		start(0);

		// Both .txt files are opened so both become local rows in Docs.
		openInFilesTab(".txt");
		assertTrue(Device.await(() -> shown().size() == 2));

		select("report.txt");
		select("big.txt");
		toolbar(R.id.btn_upload);
		// The oversized file is named in a toast while the other selected file is still uploaded;
		// the server ends with just one document.
		assertEquals(app.getString(R.string.error_too_large_file, "big.txt"), ShadowToast.getTextOfLatestToast());
		assertTrue(Device.await(() -> col("report.txt", GData.GDocs.RESOURCEID) != null));
		assertEquals("quarterly", server.content(col("report.txt", GData.GDocs.RESOURCEID)));
		assertEquals("1", col("report.txt", GData.GDocs.CHECKED));
		assertNull(col("big.txt", GData.GDocs.RESOURCEID));
		assertEquals(1, server.docIds().size());
	}

	@Test
	public void deleteLocalRemoteBothAndLink() {
		final String a = server.addDoc("document", "A", "a", null);
		final String b = server.addDoc("document", "B", "b", null);
		final String c = server.addDoc("document", "C", "c", null);
		start(3);
		select("A");
		select("B");
		select("C");
		// All three are synced first so each has a local file to delete or keep.
		toolbar(R.id.btn_download_sync);
		assertTrue(Device.await(() -> col("A", GData.GDocs.LOCALFILE) != null
				&& col("B", GData.GDocs.LOCALFILE) != null && col("C", GData.GDocs.LOCALFILE) != null));

		// Delete local removes the file and LOCALFILE but keeps the server copy.
		contextMenu("A", R.string.menu_delete, R.string.menu_delete_local);
		assertTrue(Device.await(() -> col("A", GData.GDocs.LOCALFILE) == null));
		assertFalse(downloaded("A.txt").exists());
		assertEquals("a", server.content(a));

		// Delete remote removes the server copy and RESOURCEID but keeps the file.
		contextMenu("B", R.string.menu_delete, R.string.menu_delete_remote);
		assertTrue(Device.await(() -> server.content(b) == null));
		assertTrue(Device.await(() -> col("B", GData.GDocs.RESOURCEID) == null));
		assertTrue(downloaded("B.txt").exists());

		select("C");
		toolbar(R.id.btn_delete);
		// Delete both drops the row, the server copy and the file.
		pick(app.getString(R.string.menu_delete_both));
		assertTrue(Device.await(() -> row("C") == null));
		assertNull(server.content(c));
		assertFalse(downloaded("C.txt").exists());

		// Delete link drops only the row and leaves the file, so A is the last title listed.
		contextMenu("B", R.string.menu_delete, R.string.menu_delete_link);
		assertNull(row("B"));
		assertTrue(downloaded("B.txt").exists());
		assertEquals(List.of("A"), shown());
	}

	@Test
	public void moveIntoFolderAndBackToRoot() {
		final String box = server.addDoc("folder", "Box", null, null);
		final String memo = server.addDoc("document", "Memo", "m", null);
		start(2);

		contextMenu("Memo", R.string.menu_docs_movefolder);
		// The move dialog lists folders by title, and Box is picked.
		pick("Box");
		assertTrue(Device.await(() -> server.parents(memo).equals(List.of(box))));
		assertTrue(Device.await(() -> box.equals(col("Memo", GData.GDocs.FOLDERID))));

		tap("Box");
		assertTrue(Device.await(() -> shown().equals(List.of("Memo"))));
		select("Memo");
		toolbar(R.id.btn_movefolder);
		// Moving to the root folder clears the server's parents and FOLDERID, so the open Box
		// shows nothing.
		pick(app.getString(R.string.docs_root_folder));
		assertTrue(Device.await(() -> server.parents(memo).isEmpty()));
		assertTrue(Device.await(() -> col("Memo", GData.GDocs.FOLDERID) == null));
		assertEquals(List.of(), shown());
	}

	@Test
	public void newFolderAndRename() {
		final String draft = server.addDoc("document", "Draft", "x", null);
		start(1);

		shadowOf(app).clickMenuItem(R.id.menu_docs_newfolder);
		// The folder name comes back as an activity result, which the test hands to receiveResult
		// itself.
		final ShadowActivity.IntentForResult ask = shadowOf(app).getNextStartedActivityForResult();
		final EditTitle folder = open(EditTitle.class, ask.intent);
		type(folder, R.id.title, "Projects");
		folder.findViewById(R.id.ok).performClick();
		shadowOf(app).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(folder).getResultIntent());
		assertTrue(Device.await(() -> shown().contains("Projects")));
		assertTrue(server.title(col("Projects", GData.GDocs.RESOURCEID)) != null);
		// A created folder's resource id starts with folder:.
		assertTrue(col("Projects", GData.GDocs.RESOURCEID).startsWith("folder:"));

		contextMenu("Draft", R.string.menu_edit_title);
		final EditTitle rename = open(EditTitle.class, started(EditTitle.class));
		// Rename opens EditTitle filled with the current title.
		assertEquals("Draft", ((EditText) rename.findViewById(R.id.title)).getText().toString());
		type(rename, R.id.title, "Final");
		rename.findViewById(R.id.ok).performClick();
		assertTrue(Device.await(() -> "Final".equals(server.title(draft))));
		assertTrue(Device.await(() -> shown().contains("Final")));
	}

	@Test
	public void docMovedOnServiceOutOfOpenedFolderStaysLinked() {
		final String inbox = server.addDoc("folder", "Inbox", null, null);
		final String archive = server.addDoc("folder", "Archive", null, null);
		final String memo = server.addDoc("document", "Memo", "m", inbox);
		start(3);
		// Memo is synced so its row has a local file before the server moves it.
		tap("Memo");
		pick(app.getString(R.string.menu_syncdownload));
		assertTrue(Device.await(() -> col("Memo", GData.GDocs.LOCALFILE) != null));
		tap("Inbox");
		assertTrue(Device.await(() -> shown().equals(List.of("Memo"))));

		server.moveDoc(memo, archive);
		shadowOf(app).clickMenuItem(R.id.menu_docs_refresh);
		// After the move, a refresh inside Inbox no longer lists Memo.
		assertTrue(Device.await(() -> shown().isEmpty()));
		back(app);
		shadowOf(app).clickMenuItem(R.id.menu_docs_refresh);
		Device.settle();
		final Cursor c = app.getContentResolver().query(GData.GDocs.CONTENT_URI, null, "title=?", new String[] { "Memo" }, null);
		assertEquals(1, c.getCount());
		c.close();
		// Back at the root and refreshed, Memo still has exactly one row, with the same resource
		// id.
		assertEquals(memo, col("Memo", GData.GDocs.RESOURCEID));
	}

	@Test
	public void deletingFolderOnlineBringsItsOpenedSubfolderToRoot() {
		final String boathouse = server.addDoc("folder", "Boathouse", null, null);
		server.addDoc("folder", "Oars", null, boathouse);
		start(2);
		tap("Boathouse");
		// Opening Boathouse lists Oars, which the root listing after back leaves out.
		assertTrue(Device.await(() -> shown().equals(List.of("Oars"))));
		back(app);
		assertTrue(Device.await(() -> shown().equals(List.of("Boathouse"))));

		contextMenu("Boathouse", R.string.menu_delete, R.string.menu_delete_remote);
		// Once Boathouse is deleted remotely, Oars shows at the root with FOLDERID cleared.
		assertTrue(Device.await(() -> shown().equals(List.of("Oars"))));
		assertNull(col("Oars", GData.GDocs.FOLDERID));
	}

	@Test
	public void badTokenMarksRowFailed() {
		server.addDoc("document", "Plan", "p", null);
		start(1);
		// Tokens revoked after the first listing make the next request fail.
		server.revokeTokens();

		tap("Plan");
		pick(app.getString(R.string.menu_syncdownload));
		// A failed download marks WORKSTATE -1, links no file, shows error_download and makes the
		// row's workstate mark visible.
		assertTrue(Device.await(() -> "-1".equals(col("Plan", GData.GDocs.WORKSTATE))));
		assertNull(col("Plan", GData.GDocs.LOCALFILE));
		assertEquals(app.getString(R.string.error_download), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, rowView("Plan").findViewById(R.id.workstate).getVisibility());
	}

	@Test
	public void refreshFromMenuShowsDocAddedLater() {
		server.addDoc("document", "Old", "o", null);
		start(1);
		server.addDoc("document", "New", "n", null);
		Device.settle();
		// Settling shows that New does not appear without a refresh.
		assertEquals(List.of("Old"), shown());
		final RoboMenu menu = new RoboMenu(app);
		// The menu is built and prepared before its refresh item is chosen.
		app.onPrepareOptionsMenu(menu);
		app.onOptionsItemSelected(menu.findItem(R.id.menu_docs_refresh));
		// New is listed before Old.
		assertTrue(Device.await(() -> shown().equals(List.of("New", "Old"))));
	}

	@Test
	public void editorBackWithChangesAsksSaveDontSaveCancel() throws Exception {
		final File memo = new File(Environment.getExternalStorageDirectory(), "memo.txt");
		memo.getParentFile().mkdirs();
		Files.write(memo.toPath(), "one".getBytes());
		start(0);
		openInFilesTab(memo.getName());
		assertTrue(Device.await(() -> shown().equals(List.of("memo.txt"))));

		tap("memo.txt");
		TextEditor editor = open(TextEditor.class, started(TextEditor.class));
		type(editor, R.id.textcontent, "two");
		back(editor);
		// Cancel keeps the editor open; don't save then closes it and leaves the file as it was.
		pick(app.getString(R.string.cancel));
		assertFalse(editor.isFinishing());
		back(editor);
		pick(app.getString(R.string.menu_edit_save_not));
		assertTrue(editor.isFinishing());
		assertEquals("one", read(memo));

		tap("memo.txt");
		editor = open(TextEditor.class, started(TextEditor.class));
		type(editor, R.id.textcontent, "two");
		back(editor);
		// Save writes the new text before the editor closes.
		pick(app.getString(R.string.menu_edit_save));
		assertTrue(editor.isFinishing());
		assertEquals("two", read(memo));

		// a save that fails says so and keeps the text, still unsaved
		tap("memo.txt");
		editor = open(TextEditor.class, started(TextEditor.class));
		type(editor, R.id.textcontent, "three");
		// Replacing the file by a directory of the same name makes the save fail.
		assertTrue(memo.delete() && memo.mkdir());
		back(editor);
		pick(app.getString(R.string.menu_edit_save));
		// The editor stays open with its text and shows a toast; don't save then closes it.
		assertFalse(editor.isFinishing());
		assertEquals(app.getString(R.string.error_save_file), ShadowToast.getTextOfLatestToast());
		assertEquals("three", ((EditText) editor.findViewById(R.id.textcontent)).getText().toString());
		back(editor);
		pick(app.getString(R.string.menu_edit_save_not));
		assertTrue(editor.isFinishing());
	}

	@Test
	public void viewInBrowserAndShowDirectory() {
		server.addDoc("document", "Web", "w", null);
		start(1);
		tap("Web");
		pick(app.getString(R.string.menu_syncdownload));
		assertTrue(Device.await(() -> col("Web", GData.GDocs.LOCALFILE) != null));

		contextMenu("Web", R.string.menu_view_browser);
		// View in browser starts ACTION_VIEW on the row's LINKALTERNATE, which points at the
		// gdata.server address.
		final Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString().startsWith(System.getProperty("gdata.server")));
		assertEquals(col("Web", GData.GDocs.LINKALTERNATE), view.getDataString());

		contextMenu("Web", R.string.menu_file_directory);
		// Show directory switches to tab 2, headed with the folder holding the synced file.
		assertEquals(2, ((TabHost) app.findViewById(R.id.tabmain)).getCurrentTab());
		assertEquals(downloaded("Web.txt").getParent(),
				((TextView) app.findViewById(R.id.file_header)).getText().toString());
	}
}
