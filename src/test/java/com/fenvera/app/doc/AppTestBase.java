package com.fenvera.app.doc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenvera.provider.GData;
import com.fenvera.stubs.Device;
import com.fenvera.stubs.GDataServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the online services' stand-in with one account; starts the app as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static final String ACCOUNT = "tester@example.com";
	protected static final String PASSWORD = "secret";

	protected GDataServer server;
	protected ActivityController<front> controller;

	@Before
	public void startServer() {
		server = GDataServer.start(ACCOUNT, PASSWORD);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected front startApp() {
		Device.setUp();
		controller = Robolectric.buildActivity(front.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		Device.settle();
		return controller.get();
	}

	/** Adds the account through the AddUser screen front (or a menu) opened, else a new one. */
	protected void addAccount() {
		final AddUser add = enterAccount(ACCOUNT, PASSWORD);
		assertTrue(Device.await(add::isFinishing));
		Device.settle();
	}

	/** Fills in the AddUser screen last started (or a new one) and taps OK. */
	protected AddUser enterAccount(String account, String password) {
		return enterAccount(account, password, true);
	}

	/** As above, with the "Make default" box ticked or not. */
	protected AddUser enterAccount(String account, String password, boolean makeDefault) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || !AddUser.class.getName().equals(intent.getComponent().getClassName()))
			intent = new Intent(RuntimeEnvironment.getApplication(), AddUser.class);
		final AddUser add = Robolectric.buildActivity(AddUser.class, intent).setup().get();
		((EditText) add.findViewById(R.id.account)).setText(account);
		((EditText) add.findViewById(R.id.password)).setText(password);
		((CheckBox) add.findViewById(R.id.defaultuser)).setChecked(makeDefault);
		add.findViewById(R.id.ok).performClick();
		return add;
	}

	/** Live threads running code of that class. */
	protected static int threadsIn(Class<?> cls) {
		int n = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement f : stack)
				if (f.getClassName().startsWith(cls.getName() + "$")) {
					n++;
					break;
				}
		return n;
	}

	/** Files this process holds open. */
	protected static int openFiles() {
		return new File("/proc/self/fd").list().length;
	}

	protected static int users() {
		final Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
				.query(GData.GUsers.CONTENT_URI, null, null, null, null);
		final int n = c.getCount();
		c.close();
		return n;
	}
}
