/*
 * Stand-in for the device around the app: mounted external storage, the media store
 * (MediaStoreProvider) and the system's running of the services the app starts, which
 * Robolectric only records.
 */
package com.fenvera.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

public final class Device {

	private static final long TIMEOUT = 15000;
	private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private static final Map<String, Integer> lastStartId = new HashMap<>();
	private static int startId;
	private static Application runningFor;

	private Device() {
	}

	public static void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	public static boolean await(BooleanSupplier cond) {
		final long end = System.currentTimeMillis() + TIMEOUT;
		while (!cond.getAsBoolean() && System.currentTimeMillis() < end)
			round();
		return cond.getAsBoolean();
	}

	public static void settle() {
		final long end = System.currentTimeMillis() + TIMEOUT;
		for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end;)
			quiet = round() ? 0 : quiet + 1;
	}

	public static Uri addImage(String bucket, String fileName, byte[] data) {
		final File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/" + bucket);
		final File file = new File(dir, fileName);
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		final ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DATA, file.getPath());
		return RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
	}

	/** One round of the system's work; true when anything was (or still is) busy. */
	private static boolean round() {
		final Application app = RuntimeEnvironment.getApplication();
		if (app != runningFor)
			running.clear();
		runningFor = app;
		boolean busy = false;
		for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null;)
			stop(i.getComponent().getClassName());
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; busy = true)
			start(i);
		final ShadowLooper looper = shadowOf(Looper.getMainLooper());
		busy |= !looper.isIdle();
		looper.idle();
		for (String name : running.keySet().toArray(new String[0])) {
			final ShadowService s = shadowOf(running.get(name).get());
			final int id = Math.max(s.getStopSelfId(), s.getStopSelfResultId());
			if (s.isStoppedBySelf() && (id <= 0 || id == lastStartId.get(name)))
				stop(name);
		}
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return busy || appThreadRunning();
	}

	@SuppressWarnings("unchecked")
	private static void start(Intent intent) {
		final String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> c = running.get(name);
		if (c == null) {
			try {
				c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
			running.put(name, c);
		}
		lastStartId.put(name, ++startId);
		// Start ids come from one counter shared by all services and never reset. The system
		// instead numbers each service's starts on their own from 1. A stopSelf id still has to
		// match only the latest start of that service.
		c.withIntent(intent).startCommand(0, startId);
	}

	private static void stop(String name) {
		final ServiceController<? extends Service> c = running.remove(name);
		if (c != null)
			c.destroy();
	}

	/** True while a thread other than this one runs the app's code (not the stand-ins'). */
	private static boolean appThreadRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey() == Thread.currentThread() || e.getKey().getState() != Thread.State.RUNNABLE)
				continue;
			for (StackTraceElement f : e.getValue()) {
				if (f.getClassName().startsWith("com.fenvera.") && !f.getClassName().startsWith("com.fenvera.stubs."))
					return true;
			}
		}
		return false;
	}
}
