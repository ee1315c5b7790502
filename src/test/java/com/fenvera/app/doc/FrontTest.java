/*
 * Robolectric tests of the app's main screen: its first start, the help page, the version dialog
 * shown at start, and the remove-ads offer from both the main menu and the text editor.
 * nextActivity takes one started intent from the queue at a time. Tests that are not about the
 * first start call it once to drop the AddUser start, so the next call returns the intent that the
 * test's own action started. The menu helper fails if onPrepareOptionsMenu does not offer the item
 * before it selects it.
 */
package com.fenvera.app.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TabHost;

import com.fenvera.stubs.Device;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FrontTest extends AppTestBase {

	/**
	 * Each call takes one intent off the started-activity queue.
	 */
	private static Intent nextActivity(front app) {
		return shadowOf(app).getNextStartedActivity();
	}

	/** Selects the item the way the options menu front prepares offers it. */
	private static void menu(front app, int id) {
		final RoboMenu menu = new RoboMenu(app);
		app.onPrepareOptionsMenu(menu);
		assertNotNull(menu.findItem(id));
		app.onOptionsItemSelected(menu.findItem(id));
	}

	@Test
	public void firstStartOpensAddUserAndShowsThreeTabs() {
		final front app = startApp();
		// On a first start the app opens AddUser.
		assertEquals(AddUser.class.getName(), nextActivity(app).getComponent().getClassName());
		final TabHost tabs = app.findViewById(R.id.tabmain);
		// Three tabs, with the first one selected.
		assertEquals(3, tabs.getTabWidget().getTabCount());
		assertEquals(0, tabs.getCurrentTab());
		// with no account the service's work tells so, not a failed sign-in
		tabs.setCurrentTab(1);
		Device.settle();
		assertTrue(ShadowToast.showedToast(app.getString(R.string.error_account)));
		assertFalse(ShadowToast.showedToast(app.getString(R.string.error_docs_account)));
		assertFalse(ShadowToast.showedToast(app.getString(R.string.error_picasa_account)));
	}

	@Test
	public void helpMenuShowsHelpPage() {
		final front app = startApp();
		// Drops the AddUser start so the next intent is the help page's.
		nextActivity(app);
		menu(app, R.id.menu_help);
		final Intent intent = nextActivity(app);
		assertEquals(Help.class.getName(), intent.getComponent().getClassName());
		// The help screen is built from the very intent the app started.
		final Help help = Robolectric.buildActivity(Help.class, intent).setup().get();
		final WebView web = help.findViewById(R.id.help);
		// handed over as written, not as a URL's data, where '#' and '%' would be read as codes
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Docs"));
	}

	@Test
	public void versionTextShowsOnceUntilDismissed() {
		startApp();
		// The version dialog shown at start.
		final AlertDialog version = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(version.isShowing());
		assertTrue(shadowOf(version).getMessage().toString().length() > 0);
		// Cancelling it and then pausing and resuming must not show a new dialog: the latest
		// dialog stays the same object.
		version.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().resume();
		assertSame(version, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void removeAdsOffersTheStoreWhileTheAdLayoutStays() {
		final front app = startApp();
		nextActivity(app);
		final ViewGroup content = app.findViewById(android.R.id.content);
		final ViewGroup root = (ViewGroup) content.getChildAt(0);
		// The root layout's last child keeps the adver_size height.
		assertEquals(app.getResources().getDimensionPixelSize(R.dimen.adver_size),
				root.getChildAt(root.getChildCount() - 1).getLayoutParams().height);
		// With this false, the remove-ads item is offered in the menu.
		assertFalse(front.checkDocsPicsKeyInstall(app));

		menu(app, R.id.menu_remove_ads);
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The positive button leads to a store intent with the "market" scheme.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final Intent store = nextActivity(app);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market", store.getData().getScheme());
	}

	@Test
	public void removeAdsFromTheEditorMenuOpensTheStore() {
		final front app = startApp();
		nextActivity(app);
		// The new docs item starts TextEditor, which is then built from that intent.
		menu(app, R.id.menu_docs_newitem);
		final TextEditor editor = Robolectric.buildActivity(TextEditor.class, nextActivity(app)).setup().get();
		final RoboMenu menu = new RoboMenu(editor);
		// Create and then prepare, so the editor's menu holds the remove-ads item.
		editor.onCreateOptionsMenu(menu);
		editor.onPrepareOptionsMenu(menu);
		assertTrue(editor.onOptionsItemSelected(menu.findItem(R.id.menu_remove_ads)));
		final Intent store = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market", store.getData().getScheme());
	}
}
