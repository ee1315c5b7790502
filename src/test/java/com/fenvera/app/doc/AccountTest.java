/*
 * Robolectric tests of adding, editing, deleting and choosing the default account, driven through
 * the AddUser and ViewAccount screens from the app's launcher start, with results read back from
 * the GData.GUsers provider. startApp must run before openAccounts, which clicks the menu of the
 * activity startApp built. addAccount opens AddUser from the last started intent when it names
 * AddUser, so an edit intent left queued makes it log in again into that row.
 */
package com.fenvera.app.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.fenvera.provider.GData;
import com.fenvera.stubs.Device;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

	@Test
	public void firstStartAddsAccountWithThreeTokens() {
		startApp();
		addAccount();
		final Cursor c = usersByDefault();
		assertTrue(c.moveToFirst());
		assertEquals(ACCOUNT, c.getString(c.getColumnIndex("userid")));
		assertEquals(1, c.getInt(c.getColumnIndex("def_user")));
		final String docs = c.getString(c.getColumnIndex("auth_gdocs"));
		final String spread = c.getString(c.getColumnIndex("auth_spread"));
		final String pics = c.getString(c.getColumnIndex("auth_picasa"));
		c.close();
		// All three services' tokens must be stored, none empty and no two alike.
		assertFalse(docs.isEmpty() || spread.isEmpty() || pics.isEmpty());
		assertTrue(!docs.equals(spread) && !docs.equals(pics) && !spread.equals(pics));
	}

	@Test
	public void wrongPasswordShowsErrorAndStoresNothing() {
		startApp();
		// Counting toasts beforehand means only a toast shown by this attempt satisfies the wait
		// below.
		final int toasts = ShadowToast.shownToastCount();
		final AddUser add = enterAccount(ACCOUNT, "wrong");
		assertTrue(Device.await(() -> ShadowToast.shownToastCount() > toasts));
		assertEquals(add.getString(R.string.error_docs_account), ShadowToast.getTextOfLatestToast());
		// Nothing is stored, and AddUser stays open for another attempt.
		assertEquals(0, users());
		assertFalse(add.isFinishing());
	}

	@Test
	public void emptyPasswordDoesNothing() {
		startApp();
		final int toasts = ShadowToast.shownToastCount();
		final AddUser add = enterAccount(ACCOUNT, "");
		// Nothing is expected to happen, so pending work is let run and then no new toast and no
		// row may have appeared.
		Device.settle();
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(0, users());
		assertFalse(add.isFinishing());
	}

	@Test
	public void accountAddedWithDefaultUntickedLeavesTheDefault() {
		startApp();
		addAccount();
		// The same account again gives a second row, since this AddUser was opened without a row's
		// URI.
		final AddUser add = enterAccount(ACCOUNT, PASSWORD, false);
		assertTrue(Device.await(add::isFinishing));
		final Cursor c = usersByDefault();
		assertEquals(2, c.getCount());
		c.moveToFirst();
		final long first = c.getLong(c.getColumnIndex("_id"));
		c.moveToNext();
		// The later row has the larger _id and, with the box unticked, stays non-default behind
		// the first.
		assertTrue(c.getLong(c.getColumnIndex("_id")) > first);
		assertEquals(0, c.getInt(c.getColumnIndex("def_user")));
		c.close();
	}

	@Test
	public void tapMakesAccountDefault() {
		startApp();
		addAccount();
		addAccount();
		final ViewAccount accounts = openAccounts();
		final ListView list = accounts.findViewById(R.id.account_main);
		// the newer row is the default and listed first
		final long older = list.getItemIdAtPosition(1);
		// Position 1 is the older row; a tap makes it default and finishes ViewAccount.
		shadowOf(list).performItemClick(1);
		assertTrue(accounts.isFinishing());
		final Cursor c = usersByDefault();
		c.moveToFirst();
		// The older row now comes first and the newer one has lost its flag, so just one row is
		// default.
		assertEquals(older, c.getLong(c.getColumnIndex("_id")));
		c.moveToNext();
		assertEquals(0, c.getInt(c.getColumnIndex("def_user")));
		c.close();
	}

	@Test
	public void tapOnTheFirstRowMakesItDefault() {
		startApp();
		// The only account, added with the box unticked; a tap on its row must still leave
		// def_user at 1.
		final AddUser add = enterAccount(ACCOUNT, PASSWORD, false);
		assertTrue(Device.await(add::isFinishing));
		final ViewAccount accounts = openAccounts();
		shadowOf((ListView) accounts.findViewById(R.id.account_main)).performItemClick(0);
		assertTrue(accounts.isFinishing());
		final Cursor c = usersByDefault();
		c.moveToFirst();
		assertEquals(1, c.getInt(c.getColumnIndex("def_user")));
		c.close();
	}

	@Test
	public void editLogsInAgainIntoTheSameRow() {
		startApp();
		addAccount();
		final String token = token();
		final ViewAccount accounts = openAccounts();
		final long id = ((ListView) accounts.findViewById(R.id.account_main)).getItemIdAtPosition(0);
		// Item 1 is Edit; its intent must carry this row's URI.
		contextMenu(accounts, 1);
		// peek leaves the intent queued, so addAccount below opens AddUser on this row instead of
		// a new one.
		final Intent edit = shadowOf(accounts).peekNextStartedActivity();
		assertEquals(ContentUris.withAppendedId(GData.GUsers.CONTENT_URI, id), edit.getData());
		addAccount();
		assertEquals(1, users());
		assertNotEquals(token, token());
	}

	@Test
	public void deleteAfterOk() {
		startApp();
		addAccount();
		contextMenu(openAccounts(), 2);
		// The confirmation's first item carries out the delete.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertEquals(0, users());
	}

	@Test
	public void optionsMenuAddsAnotherAccount() {
		startApp();
		addAccount();
		final ViewAccount accounts = openAccounts();
		shadowOf(accounts).clickMenuItem(R.id.menu_account_add);
		final Intent add = shadowOf(accounts).peekNextStartedActivity();
		assertEquals(AddUser.class.getName(), add.getComponent().getClassName());
		// With no data URI, AddUser inserts a new row rather than editing one.
		assertNull(add.getData());
		addAccount();
		assertEquals(2, users());
	}

	private ViewAccount openAccounts() {
		// The started intent is taken off the queue here and used to build ViewAccount.
		shadowOf(controller.get()).clickMenuItem(R.id.menu_account);
		final Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		return Robolectric.buildActivity(ViewAccount.class, intent).setup().get();
	}

	/** Long-presses the first row and picks item (0 default, 1 edit, 2 delete) of its context menu. */
	private static void contextMenu(ViewAccount accounts, int item) {
		final ListView list = accounts.findViewById(R.id.account_main);
		// The context menu shows as the latest AlertDialog, whose item at that position is
		// clicked.
		list.showContextMenuForChild(list.getChildAt(0));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
	}

	private static Cursor usersByDefault() {
		// No selection or sort order: every row in the provider's default order, which these tests
		// read as default account first.
		return RuntimeEnvironment.getApplication().getContentResolver()
				.query(GData.GUsers.CONTENT_URI, null, null, null, null);
	}

	private static String token() {
		final Cursor c = usersByDefault();
		c.moveToFirst();
		final String token = c.getString(c.getColumnIndex("auth_gdocs"));
		c.close();
		return token;
	}
}
