/*
 * Stand-in for a user starting the app from the launcher: the online services' stand-in serves
 * one account (holding a folder and two documents), front starts, the services it starts run, and each screen shown is saved as a PNG
 * under target/ with its visible texts printed. On a first start (no account) AddUser shows; its
 * screen is saved, the account is entered there, and the Docs tab is saved after it.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.fenvera.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvera.app.doc.AddUser;
import com.fenvera.app.doc.R;
import com.fenvera.app.doc.front;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static final String ACCOUNT = "tester@example.com";
	public static final String PASSWORD = "secret";

	@Test
	public void start() throws IOException {
		final GDataServer server = GDataServer.start(ACCOUNT, PASSWORD);
		final String folder = server.addDoc("folder", "Projects", null, null);
		server.addDoc("document", "Meeting notes", "Agenda: budget, schedule.", null);
		server.addDoc("document", "Roadmap", "Spring: release 1.1.", folder);
		try {
			Device.setUp();
			final front app = Robolectric.buildActivity(front.class,
					new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
			Device.settle();
			final Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && AddUser.class.getName().equals(next.getComponent().getClassName())) {
				final AddUser add = Robolectric.buildActivity(AddUser.class, next).setup().get();
				show(add, "start-adduser");
				((EditText) add.findViewById(R.id.account)).setText(ACCOUNT);
				((EditText) add.findViewById(R.id.password)).setText(PASSWORD);
				add.findViewById(R.id.ok).performClick();
				Device.await(add::isFinishing);
				Device.settle();
			}
			show(app, "start");
		} finally {
			server.stop();
		}
	}

	private static void show(Activity activity, String name) throws IOException {
		final View decor = activity.getWindow().getDecorView();
		final File file = new File("target", name + ".png");
		final Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + activity.getClass().getSimpleName() + " (" + file.getAbsolutePath() + ")");
		print(decor);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			Context c = d.getContext();
			while (c instanceof ContextWrapper && c != activity)
				c = ((ContextWrapper) c).getBaseContext();
			if (d.isShowing() && c == activity) {
				System.out.println("-- dialog over it:");
				print(d.getWindow().getDecorView());
			}
		}
	}

	private static void print(View v) {
		if (!v.isShown())
			return;
		if (v instanceof TextView) {
			final TextView t = (TextView) v;
			if (t.getText().length() > 0)
				System.out.println("  " + t.getText());
			else if (t.getHint() != null)
				System.out.println("  [" + t.getHint() + "]");
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
