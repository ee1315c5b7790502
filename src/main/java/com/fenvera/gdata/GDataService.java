/*
 * Carries out document and photo-album commands against the online services in the background. The
 * static command* helpers build an Intent and start the service. onStartCommand marks the row,
 * posts execute to a single HandlerThread so commands run one after another in arrival order, and
 * afterwards posts stopSelf(startId) to the main thread. execute sends docs work to docsRefresh or
 * docsCommand/docsRun, and picture work to picsRefresh, albumEdit, albumCommand and picWork, whose
 * string-resource results go to picError. Results land in the GData provider tables, and three
 * static flags with change notifications on the refresh Uris tell screens when a list refresh
 * runs.
 */
package com.fenvera.gdata;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.fenvera.app.doc.R;
import com.fenvera.provider.GData;
import com.fenvera.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Runs the commands against the online services, one at a time on a worker thread, with the
 * default user's tokens. The static helpers start it with an Intent whose extras are "command",
 * "_id", "workparam" and whatever else a command takes. A row's workstate holds its command while
 * queued, 1 while it runs, 0 when done and -1 when a docs command failed.
 */
public class GDataService extends Service
{
	/**
	 * Also names the worker thread.
	 */
	private static final String TAG = "GDataService";

	/**
	 * Docs codes sit below 400 and picture codes from 400 up; rowUri decides which of them carry a
	 * row that is marked when the command is queued.
	 */
	public static final int CMD_DOCS_REFRESH = 10;
	public static final int CMD_DOCS_CREATEFOLDER = 20;
	public static final int CMD_DOCS_TITLE = 30;
	public static final int CMD_DOCS_DELETE = 50;
	public static final int CMD_DOCS_DOWNLOAD = 101;
	public static final int CMD_DOCS_DOWNLOAD_SYNC = 102;
	public static final int CMD_DOCS_UPLOAD = 200;
	public static final int CMD_DOCS_UPDATE = 201;
	public static final int CMD_DOCS_MOVEFOLDER = 211;

	public static final int CMD_PICS_REFRESH = 400;
	public static final int CMD_ALBUM_REFRESH = 410;
	public static final int CMD_ALBUM_CREATE = 420;
	public static final int CMD_ALBUM_MODIFY = 430;
	public static final int CMD_ALBUM_UPLOAD = 440;
	public static final int CMD_ALBUM_UPLOAD_DELETE = 450;
	public static final int CMD_ALBUM_DELETE = 460;
	public static final int CMD_ALBUM_DOWNLOAD = 470;
	public static final int CMD_PIC_DELETE = 500;
	public static final int CMD_PIC_DOWNLOAD = 510;
	public static final int CMD_PIC_UPLOAD = 520;
	public static final int CMD_PIC_UPLOAD_DELETE = 530;

	/**
	 * No command code equals any of these three, so a queued row can be told apart from a running,
	 * finished or failed one.
	 */
	public static final int STATE_RUNNING = 1;
	public static final int STATE_DONE = 0;
	public static final int STATE_FAILED = -1;

	/**
	 * Written on the worker and read from other threads through the is*RefreshWork getters, hence
	 * volatile; static so a screen can check them without binding.
	 */
	private static volatile boolean sDocsRefresh = false;
	private static volatile boolean sAlbumRefresh = false;
	private static volatile boolean sPicsRefresh = false;

	/**
	 * Created in onCreate and ended in onDestroy; every command runs through mWorkHandler, while
	 * toasts and stopSelf go through mMainHandler.
	 */
	private HandlerThread mWorker;
	private Handler mWorkHandler;
	private Handler mMainHandler;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Start-only service: there is no binding interface.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs on the main thread, so this Handler posts to the main looper.
		mMainHandler = new Handler();
		mWorker = new HandlerThread(TAG);
		mWorker.start();
		mWorkHandler = new Handler(mWorker.getLooper());
	}

	@Override
	public void onDestroy()
	{
		// quit discards any commands still waiting in the worker's queue.
		mWorker.quit();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId)
	{
		// Nothing is queued for a null Intent; with START_NOT_STICKY a killed service is not
		// restarted to redo lost commands.
		if (intent != null)
		{
			final int command = intent.getIntExtra("command", 0);
			final long id = intent.getLongExtra("_id", 0);
			// Runs on the main thread before the post, so the row shows as queued at once. The
			// command code itself is the state written, and commands without a row are ignored by
			// setWorkState.
			setWorkState(command, id, command);
			mWorkHandler.post(new Runnable()
			{
				public void run()
				{
					try
					{
						// Exceptions are only logged, so one failing command does not stop the
						// worker from taking the next.
						execute(command, id, intent);
					}
					catch (Exception e)
					{
						Log.e(TAG, "command " + command + ": " + e);
					}
					// stopSelf(startId) ends the service only when this is the latest start
					// request, so commands queued after it keep the service alive until they
					// finish.
					mMainHandler.post(new Runnable()
					{
						public void run()
						{
							stopSelf(startId);
						}
					});
				}
			});
		}
		return START_NOT_STICKY;
	}

	/**
	 * Decodes the command's own extras from the Intent and routes it; picture branches pass their
	 * result to picError, which shows it only when nonzero.
	 */
	private void execute(int command, long id, Intent intent)
	{
		switch (command)
		{
		// docs commands
		case CMD_DOCS_REFRESH:
			docsRefresh(intent.getStringExtra("workparam"));
			break;
		case CMD_DOCS_CREATEFOLDER:
		case CMD_DOCS_TITLE:
		case CMD_DOCS_DELETE:
		case CMD_DOCS_DOWNLOAD:
		case CMD_DOCS_DOWNLOAD_SYNC:
		case CMD_DOCS_UPLOAD:
		case CMD_DOCS_UPDATE:
		case CMD_DOCS_MOVEFOLDER:
			docsCommand(command, id, intent);
			break;
		// pictures commands
		case CMD_PICS_REFRESH:
			picsRefresh(intent.getBooleanExtra("local", false), intent.getBooleanExtra("remote", false));
			break;
		case CMD_ALBUM_CREATE:
		case CMD_ALBUM_MODIFY:
			picError(albumEdit(command, id, intent.getStringExtra("title"), intent.getStringExtra("access")));
			break;
		case CMD_ALBUM_REFRESH:
		case CMD_ALBUM_UPLOAD:
		case CMD_ALBUM_UPLOAD_DELETE:
		case CMD_ALBUM_DELETE:
		case CMD_ALBUM_DOWNLOAD:
			picError(albumCommand(command, id, intent.getStringExtra("albumid")));
			break;
		case CMD_PIC_DELETE:
		case CMD_PIC_DOWNLOAD:
		case CMD_PIC_UPLOAD:
		case CMD_PIC_UPLOAD_DELETE:
			picError(picWork(command, id, intent.getStringExtra("albumid")));
			break;
		default:
			Log.w(TAG, "unknown command " + command);
		}
	}

	// ------------------------------------------------------------------ shared

	private static Intent intent(Context ctx, int command, long id)
	{
		// Every command Intent carries "command" and "_id"; the helpers add their own extras on
		// top.
		return new Intent(ctx, GDataService.class).putExtra("command", command).putExtra("_id", id);
	}

	private static void start(Context ctx, int command, long id)
	{
		ctx.startService(intent(ctx, command, id));
	}

	/**
	 * The row's Uri for the commands that work on one docs or pics row, or null for the others.
	 */
	private static Uri rowUri(int command, long id)
	{
		// Ids of 0 or less mean no row, as for refreshes and folder creation. CMD_DOCS_TITLE is
		// not listed, so a rename is not marked as queued here, though docsCommand still writes
		// running and the result.
		if (id <= 0)
			return null;
		if (command == CMD_DOCS_DELETE || command == CMD_DOCS_DOWNLOAD || command == CMD_DOCS_DOWNLOAD_SYNC
			|| command == CMD_DOCS_UPLOAD || command == CMD_DOCS_UPDATE || command == CMD_DOCS_MOVEFOLDER)
			return ContentUris.withAppendedId(GData.GDocs.CONTENT_URI, id);
		if (command == CMD_PIC_DELETE || command == CMD_PIC_DOWNLOAD || command == CMD_PIC_UPLOAD
			|| command == CMD_PIC_UPLOAD_DELETE)
			return ContentUris.withAppendedId(GData.GPics.CONTENT_URI, id);
		return null;
	}

	/**
	 * Writes state into the workstate column of the row the command works on, if it has one.
	 */
	private void setWorkState(int command, long id, int state)
	{
		final Uri uri = rowUri(command, id);
		if (uri == null)
			return;
		final ContentValues v = new ContentValues();
		v.put(GData.GDocs.WORKSTATE, state);
		getContentResolver().update(uri, v, null, null);
	}

	/**
	 * The default user's userid, auth_gdocs, auth_picasa and auth_spread, or null when there is no
	 * user.
	 */
	private String[] getDefaultUser()
	{
		// DEFAULT_SORT_ORDER decides which user row comes first and so counts as the default.
		final Cursor c = getContentResolver().query(GData.GUsers.CONTENT_URI,
			new String[] { GData.GUsers.USERID, GData.GUsers.AUTH_GDOCS, GData.GUsers.AUTH_PICASA,
			GData.GUsers.AUTH_SPREAD }, null, null, GData.GUsers.DEFAULT_SORT_ORDER);
		String[] user = null;
		if (c != null)
		{
			if (c.moveToFirst())
				user = new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3) };
			c.close();
		}
		return user;
	}

	private GDataDocs getDocs()
	{
		final String[] user = getDefaultUser();
		// A new client is built on each call, so a command always uses the tokens stored for the
		// user at that moment.
		return user == null ? null : new GDataDocs(user[0], user[1], user[3]);
	}

	private GDataPicasa getPicasa()
	{
		final String[] user = getDefaultUser();
		return user == null ? null : new GDataPicasa(user[0], user[2]);
	}

	private void showError(int resId)
	{
		showError(getString(resId));
	}

	private void showError(final String msg)
	{
		// The worker thread cannot show a toast directly, so the message is posted to the main
		// looper.
		mMainHandler.post(new Runnable()
		{
			public void run()
			{
				Toast.makeText(GDataService.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private static String makePath(Context ctx, int folder)
	{
		// The path is external storage, then folder_main, then the given folder name; missing
		// folders are created on each call.
		final File dir = new File(Environment.getExternalStorageDirectory(),
			ctx.getString(R.string.folder_main) + File.separator + ctx.getString(folder));
		if (!dir.exists())
			dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public static String getDownfilePath(Context ctx)
	{
		return makePath(ctx, R.string.folder_downfile);
	}

	public static String getDownpicPath(Context ctx)
	{
		return makePath(ctx, R.string.folder_downpicture);
	}

	public static String getThumbCachePath(Context ctx)
	{
		return makePath(ctx, R.string.folder_cachethumb);
	}

	/**
	 * Read together with the change notifications that the setters below send.
	 */
	public static boolean isDocsRefreshWork()
	{
		return sDocsRefresh;
	}

	public static boolean isAlbumRefreshWork()
	{
		return sAlbumRefresh;
	}

	public static boolean isPicsRefreshWork()
	{
		return sPicsRefresh;
	}

	/**
	 * The flag is set before the notification, so an observer reacting to it reads the new value.
	 */
	private void setDocsRefresh(boolean work)
	{
		sDocsRefresh = work;
		getContentResolver().notifyChange(GData.GDocs.CONTENT_REFRESH_URI, null);
	}

	private void setAlbumRefresh(boolean work)
	{
		sAlbumRefresh = work;
		getContentResolver().notifyChange(GData.GAlbum.CONTENT_REFRESH_URI, null);
	}

	private void setPicsRefresh(boolean work)
	{
		sPicsRefresh = work;
		getContentResolver().notifyChange(GData.GPics.CONTENT_REFRESH_URI, null);
	}

	// ------------------------------------------------------------------ docs

	/**
	 * The columns that describe a row's remote copy; a row whose remote copy is gone has them
	 * cleared.
	 */
	private static final String[] DOCS_REMOTE = { GData.GDocs.ETAG, GData.GDocs.RESOURCEID,
		GData.GDocs.CONTENTTYPE, GData.GDocs.CONTENTSRC, GData.GDocs.LINKEDIT, GData.GDocs.LINKMEDIA,
		GData.GDocs.LINKALTERNATE, GData.GDocs.LINKRESUME, GData.GDocs.FOLDERID, GData.GDocs.LINKEDITFOLDER };

	private static Intent docsIntent(Context ctx, int command, long id, String param)
	{
		// workparam carries a folder id, a format, a title or a new folder name, depending on the
		// command; execute and docsRun read it.
		return intent(ctx, command, id).putExtra("workparam", param);
	}

	/**
	 * folderid null refreshes the whole list, else that folder's contents.
	 */
	public static void commandDocRefresh(Context ctx, String folderid)
	{
		// id 0, so rowUri gives null and no row is marked.
		ctx.startService(docsIntent(ctx, CMD_DOCS_REFRESH, 0, folderid));
	}

	public static void commandDocDownladSync(Context ctx, long id)
	{
		// docsRun always exports this one as "txt" and records the file as the row's local copy.
		start(ctx, CMD_DOCS_DOWNLOAD_SYNC, id);
	}

	public static void commandDocUpload(Context ctx, long id)
	{
		start(ctx, CMD_DOCS_UPLOAD, id);
	}

	public static void commandDocUpdate(Context ctx, long id)
	{
		start(ctx, CMD_DOCS_UPDATE, id);
	}

	public static void commandDocDelete(Context ctx, long id, boolean bRemote, boolean bLocal)
	{
		// workparam is null here; "remote" and "local" choose which copies docsRun removes.
		ctx.startService(docsIntent(ctx, CMD_DOCS_DELETE, id, null)
			.putExtra("remote", bRemote)
			.putExtra("local", bLocal));
	}

	public static void commandDocMoveFolder(Context ctx, long id, String folderid)
	{
		ctx.startService(docsIntent(ctx, CMD_DOCS_MOVEFOLDER, id, folderid));
	}

	public static void commandDocCreateFolder(Context ctx, String title, String parentFolderid)
	{
		// The new title goes in workparam and the parent folder id in a separate "folderid" extra,
		// which is where docsRun reads them.
		ctx.startService(docsIntent(ctx, CMD_DOCS_CREATEFOLDER, 0, title).putExtra("folderid", parentFolderid));
	}

	public static void commandDocTitle(Context ctx, long id, String title)
	{
		ctx.startService(docsIntent(ctx, CMD_DOCS_TITLE, id, title));
	}

	private static Cursor queryRemoteDocsFolder(Context ctx)
	{
		// Folders are rows with doctype 0 that have a remote resourceid. Both list methods use
		// this sorted query, so positions match between them.
		return ctx.getContentResolver().query(GData.GDocs.CONTENT_URI,
			new String[] { GData.GDocs.TITLE, GData.GDocs.RESOURCEID }, "doctype = 0 AND resourceid is not null",
			null, GData.GDocs.DEFAULT_SORT_TITLE);
	}

	/**
	 * The root first, then the remote folders by title; getRemoteDocsFolderID takes an index of this.
	 */
	public static String[] getRemoteDocsFolder(Context ctx)
	{
		final Cursor c = queryRemoteDocsFolder(ctx);
		// One slot more than the rows, for the root at index 0; cursor position p lands at p + 1,
		// so two folders give three entries.
		final String[] items = new String[c.getCount() + 1];
		items[0] = ctx.getString(R.string.docs_root_folder);
		while (c.moveToNext())
			items[c.getPosition() + 1] = c.getString(0);
		c.close();
		return items;
	}

	public static String getRemoteDocsFolderID(Context ctx, int i)
	{
		// Index 0 is the root; any other index i maps to cursor row i - 1, and an index past the
		// end gives null.
		if (i == 0)
			return GDataDocs.ROOT_FOLDER;
		final Cursor c = queryRemoteDocsFolder(ctx);
		final String folderid = c.moveToPosition(i - 1) ? c.getString(1) : null;
		c.close();
		return folderid;
	}

	/**
	 * The row values of an entry; with a folderid, the row sits in that folder, and the entry's edit
	 * link (read from the folder's feed) is its link within it.
	 */
	private static ContentValues docValues(GEntryDoc e, String folderid)
	{
		final ContentValues v = new ContentValues();
		v.put(GData.GDocs.DOCTYPE, e.getDocType());
		v.put(GData.GDocs.TITLE, e.title);
		v.put(GData.GDocs.ETAG, e.etag);
		v.put(GData.GDocs.RESOURCEID, e.resourceId);
		// published and updated must be non-null, since getTime is called on them directly.
		v.put(GData.GDocs.PUBLISHED, e.published.getTime());
		v.put(GData.GDocs.UPDATED, e.updated.getTime());
		v.put(GData.GDocs.CONTENTTYPE, e.contentType);
		v.put(GData.GDocs.CONTENTSRC, e.contentSrc);
		v.put(GData.GDocs.LINKEDIT, e.linkedit);
		v.put(GData.GDocs.LINKMEDIA, e.linkeditmedia);
		v.put(GData.GDocs.LINKALTERNATE, e.linkalternate);
		v.put(GData.GDocs.LINKRESUME, e.linkresume);
		v.put(GData.GDocs.STARRED, e.starred ? 1 : 0);
		// Without a folderid the folder columns are not in v, so an update with these values keeps
		// the row's current folder.
		if (folderid != null)
		{
			v.put(GData.GDocs.FOLDERID, folderid);
			v.put(GData.GDocs.LINKEDITFOLDER, e.linkedit);
		}
		return v;
	}

	/**
	 * The rows matching where leave their folder.
	 */
	private void leaveFolder(String where, String arg)
	{
		final ContentValues v = new ContentValues();
		v.putNull(GData.GDocs.FOLDERID);
		v.putNull(GData.GDocs.LINKEDITFOLDER);
		getContentResolver().update(GData.GDocs.CONTENT_URI, v, where, new String[] { arg });
	}

	/**
	 * Deletes the row when localfile is empty, else clears its remote columns; the rows in the
	 * folder resourceid leave it.
	 */
	private void docsRemoteGone(long id, String resourceid, String localfile)
	{
		// Rows whose FOLDERID is this resourceid are cleared, which matters when the gone entry is
		// a folder; for a plain document no row matches.
		if (!TextUtils.isEmpty(resourceid))
			leaveFolder(GData.GDocs.FOLDERID + "=?", resourceid);
		final Uri uri = ContentUris.withAppendedId(GData.GDocs.CONTENT_URI, id);
		// With no local file nothing is left to keep, so the row goes; otherwise it stays as a
		// local-only document.
		if (TextUtils.isEmpty(localfile))
		{
			getContentResolver().delete(uri, null, null);
			return;
		}
		final ContentValues v = new ContentValues();
		for (String col : DOCS_REMOTE)
			v.putNull(col);
		getContentResolver().update(uri, v, null, null);
	}

	/**
	 * Reads the full list (folderid null) or one folder's feed, inserts each entry, then
	 * reconciles rows missing from the feed. The flag is cleared in finally, so an exception does
	 * not leave screens showing a refresh.
	 */
	private void docsRefresh(String folderid)
	{
		final GDataDocs docs = getDocs();
		if (docs == null)
		{
			showError(R.string.error_account);
			return;
		}
		setDocsRefresh(true);
		try
		{
			final ArrayList<GEntryDoc> list = folderid == null ? docs.getEntryAll() : docs.getEntryFolder(folderid);
			// Null means the feed request failed. An empty list is different: every row in scope
			// is then treated as missing below.
			if (list == null)
				showError(R.string.error_docs_account);
			else
			{
				final ContentResolver cr = getContentResolver();
				final HashSet<String> ids = new HashSet<String>();
				for (GEntryDoc e : list)
				{
					final ContentValues v = docValues(e, folderid);
					// a linked doc whose remote copy is newer than the row's is no longer in step
					final Cursor c = cr.query(GData.GDocs.CONTENT_URI, new String[] { GData.GDocs.LOCALFILE,
						GData.GDocs.UPDATED }, "resourceid=?", new String[] { e.resourceId }, null);
					// Example: a row with a local file and UPDATED 1000, against a feed entry
					// updated at 2000, gets CHECKED 0; otherwise v carries no CHECKED value.
					if (c.moveToFirst() && !TextUtils.isEmpty(c.getString(0)) && c.getLong(1) < e.updated.getTime())
						v.put(GData.GDocs.CHECKED, 0);
					c.close();
					cr.insert(GData.GDocs.CONTENT_URI, v);
					ids.add(e.resourceId);
				}
				// Reconcile scope: with no folderid, every row that has a remote copy; otherwise
				// only the rows recorded as being in that folder.
				final Cursor c = cr.query(GData.GDocs.CONTENT_URI, new String[] { GData.GDocs._ID,
					GData.GDocs.RESOURCEID, GData.GDocs.LOCALFILE }, folderid == null ? "resourceid is not null"
					: "folderid=?", folderid == null ? null : new String[] { folderid }, null);
				while (c.moveToNext())
					if (!ids.contains(c.getString(1)))
					{
						// a document gone from a folder's feed may have moved: only the whole list tells it is gone
						if (folderid == null)
							docsRemoteGone(c.getLong(0), c.getString(1), c.getString(2));
						else
							leaveFolder(GData.GDocs._ID + "=?", String.valueOf(c.getLong(0)));
					}
				c.close();
			}
		}
		finally
		{
			setDocsRefresh(false);
		}
	}

	private static int docsError(int command)
	{
		switch (command)
		{
		case CMD_DOCS_DOWNLOAD:
		case CMD_DOCS_DOWNLOAD_SYNC:
			return R.string.error_download;
		case CMD_DOCS_UPLOAD:
		case CMD_DOCS_UPDATE:
			return R.string.error_upload;
		case CMD_DOCS_DELETE:
			return R.string.error_delete;
		case CMD_DOCS_TITLE:
			return R.string.error_updatetitle;
		case CMD_DOCS_CREATEFOLDER:
			return R.string.error_createfolder;
		// The only remaining command that execute routes here is CMD_DOCS_MOVEFOLDER.
		default:
			return R.string.error_movefolder;
		}
	}

	/**
	 * Runs a command on one docs row (none for a new folder): workstate 1 while it runs, then 0, or
	 * -1 and the error shown.
	 */
	private void docsCommand(int command, long id, Intent intent)
	{
		// When the Uri matches no row, as expected for id 0 from folder creation, row stays empty
		// and docsRun reads nulls from it.
		final Uri uri = ContentUris.withAppendedId(GData.GDocs.CONTENT_URI, id);
		final ContentValues row = new ContentValues();
		final Cursor c = getContentResolver().query(uri, null, null, null, null);
		if (c.moveToFirst())
			DatabaseUtils.cursorRowToContentValues(c, row);
		c.close();
		final ContentValues v = new ContentValues();
		v.put(GData.GDocs.WORKSTATE, STATE_RUNNING);
		// Running is written before the client is built, so a long network call shows in the list.
		getContentResolver().update(uri, v, null, null);
		final GDataDocs docs = getDocs();
		String error;
		try
		{
			// A missing user counts as a failure too and ends in the failed state.
			error = docs == null ? getString(R.string.error_account) : docsRun(docs, command, intent, row, v);
		}
		catch (Exception e)
		{
			Log.e(TAG, "command " + command + ": " + e);
			error = getString(docsError(command));
		}
		// On failure, the values docsRun already put in v are discarded so that only the failed
		// state is written. On success, v holds docsRun's columns plus the state, which is
		// overwritten as done.
		if (error != null)
			v.clear();
		v.put(GData.GDocs.WORKSTATE, error == null ? STATE_DONE : STATE_FAILED);
		getContentResolver().update(uri, v, null, null);
		if (error != null)
			showError(error);
	}

	/**
	 * Does the work of docsCommand and puts the row's new values in v. Returns null when done,
	 * else the message to show.
	 */
	private String docsRun(GDataDocs docs, int command, Intent intent, ContentValues row, ContentValues v)
		throws Exception
	{
		final String fail = getString(docsError(command));
		final String param = intent.getStringExtra("workparam");
		// An empty row has no _id, so id falls back to 0.
		final long id = row.containsKey(GData.GDocs._ID) ? row.getAsLong(GData.GDocs._ID) : 0;
		final String title = row.getAsString(GData.GDocs.TITLE);
		final String resourceid = row.getAsString(GData.GDocs.RESOURCEID);
		final String localfile = row.getAsString(GData.GDocs.LOCALFILE);
		GEntryDoc doc;
		switch (command)
		{
		case CMD_DOCS_DOWNLOAD:
		case CMD_DOCS_DOWNLOAD_SYNC:
		{
			// Example: a sync of a row titled Notes writes the checked title plus ".txt" in the
			// download folder; a plain download with an empty format gets no extension.
			final String format = command == CMD_DOCS_DOWNLOAD_SYNC ? "txt" : param;
			final File file = new File(getDownfilePath(this), FileUtil.checkFilename(title)
				+ (TextUtils.isEmpty(format) ? "" : "." + format));
			// On failure the partly written file is deleted, so no broken copy is left in the
			// folder.
			if (!docs.downloadDoc(row.getAsString(GData.GDocs.CONTENTSRC), format, new FileOutputStream(file)))
			{
				file.delete();
				return fail;
			}
			// an export of a document stays a copy; a sync or raw download is the row's local file
			if (TextUtils.isEmpty(param) || row.getAsInteger(GData.GDocs.DOCTYPE) != GEntryDoc.docDocument)
			{
				v.put(GData.GDocs.LOCALFILE, file.getAbsolutePath());
				v.put(GData.GDocs.CHECKED, 1);
			}
			break;
		}
		case CMD_DOCS_UPLOAD:
		case CMD_DOCS_UPDATE:
		{
			// A row without a local file gives new File(null), which throws; docsCommand's catch
			// turns that into the upload error.
			final File file = new File(localfile);
			if (!file.exists())
				return getString(R.string.error_file_not_found, localfile);
			// The length is later cast to int for the client; files above MAX_FILE_UPLOAD are
			// refused before any network work.
			if (file.length() > GDataDocs.MAX_FILE_UPLOAD)
				return getString(R.string.error_too_large_file, title);
			final String type = GDataDocs.valideFormats.get(FileUtil.getFileExtention(file));
			final InputStream in = new FileInputStream(file);
			// a row with no remote copy yet (a new note) is uploaded even when asked to update
			if (command == CMD_DOCS_UPDATE && !TextUtils.isEmpty(resourceid))
				doc = docs.doUpdateContent(row.getAsString(GData.GDocs.LINKMEDIA), title, type, in,
					(int) file.length());
			else
				doc = docs.uploadDoc(title, type, in, (int) file.length(),
					row.getAsInteger(GData.GDocs.DOCTYPE) == GEntryDoc.docDocument);
			in.close();
			if (doc == null)
				return fail;
			v.putAll(docValues(doc, null));
			// CHECKED 1 marks the local file as in step with the remote copy just written.
			v.put(GData.GDocs.CHECKED, 1);
			break;
		}
		case CMD_DOCS_DELETE:
		{
			// Each side is acted on only if it was asked for and that copy exists; a row with no
			// resourceid has nothing to delete remotely.
			final boolean bRemote = intent.getBooleanExtra("remote", false) && !TextUtils.isEmpty(resourceid);
			final boolean bLocal = intent.getBooleanExtra("local", false) && !TextUtils.isEmpty(localfile);
			// A failed remote delete returns before the local file is touched, so neither copy is
			// half removed.
			if (bRemote && !docs.deleteDoc(resourceid))
				return fail;
			if (bLocal)
				new File(localfile).delete();
			// Example: both asked on a linked row deletes both copies, and docsRemoteGone with a
			// null localfile deletes the row. Only local asked on a linked row keeps the row and
			// its remote columns, and drops LOCALFILE. A local-only row always goes to
			// docsRemoteGone, which deletes it once its file is gone; the later workstate update
			// then finds no row.
			if (bRemote || TextUtils.isEmpty(resourceid))
				docsRemoteGone(id, resourceid, bLocal ? null : localfile);
			else if (bLocal)
			{
				v.putNull(GData.GDocs.LOCALFILE);
				v.put(GData.GDocs.CHECKED, 0);
			}
			break;
		}
		case CMD_DOCS_MOVEFOLDER:
		{
			doc = docs.moveToFolder(resourceid, param, row.getAsString(GData.GDocs.LINKEDITFOLDER));
			if (doc == null)
				return fail;
			// Moving to ROOT_FOLDER clears both folder columns; any other target stores the folder
			// id and the entry's edit link from the reply.
			final boolean root = GDataDocs.ROOT_FOLDER.equals(param);
			v.put(GData.GDocs.FOLDERID, root ? null : param);
			v.put(GData.GDocs.LINKEDITFOLDER, root ? null : doc.linkedit);
			break;
		}
		case CMD_DOCS_TITLE:
			// a local-only row has nothing to rename on the service
			if (TextUtils.isEmpty(resourceid))
			{
				v.put(GData.GDocs.TITLE, param);
				break;
			}
			doc = docs.doUpdateMetaTitle(row.getAsString(GData.GDocs.ETAG), row.getAsString(GData.GDocs.LINKEDIT),
				param);
			if (doc == null)
				return fail;
			// The reply's fresh etag replaces the stored one, and the next title change sends that
			// stored value.
			v.putAll(docValues(doc, null));
			break;
		case CMD_DOCS_CREATEFOLDER:
		{
			final String parent = intent.getStringExtra("folderid");
			doc = docs.doCreateFolder(param, parent);
			if (doc == null)
				return fail;
			// The folder is recorded only by this insert, placed in parent; v stays without result
			// columns.
			getContentResolver().insert(GData.GDocs.CONTENT_URI, docValues(doc, parent));
			break;
		}
		}
		return null;
	}

	// ------------------------------------------------------------------ pictures

	public static void commandPicRefresh(Context ctx, boolean bLocal, boolean bRemote)
	{
		// The two flags choose the media-store scan, the remote album list, or both.
		ctx.startService(intent(ctx, CMD_PICS_REFRESH, 0).putExtra("local", bLocal).putExtra("remote", bRemote));
	}

	public static void commandAlbumRefresh(Context ctx, long id)
	{
		start(ctx, CMD_ALBUM_REFRESH, id);
	}

	public static void commandAlbumCreate(Context ctx, String title, String access)
	{
		// Creating is modifying with id 0; commandAlbumModify picks CMD_ALBUM_CREATE from that.
		commandAlbumModify(ctx, 0, title, access);
	}

	public static void commandAlbumModify(Context ctx, long id, String title, String access)
	{
		ctx.startService(intent(ctx, id == 0 ? CMD_ALBUM_CREATE : CMD_ALBUM_MODIFY, id)
			.putExtra("title", title).putExtra("access", access));
	}

	public static void commandAlbumDelete(Context ctx, long id)
	{
		start(ctx, CMD_ALBUM_DELETE, id);
	}

	public static void commandAlbumDownload(Context ctx, long id)
	{
		start(ctx, CMD_ALBUM_DOWNLOAD, id);
	}

	/**
	 * 440 and 450 upload the local album id, 520 and 530 the pics row id, into the remote album
	 * albumid; 450 and 530 then delete the local pictures.
	 */
	public static void commandStartWithID(Context ctx, int command, long id, String albumid)
	{
		ctx.startService(intent(ctx, command, id).putExtra("albumid", albumid));
	}

	public static void commandPicDownload(Context ctx, long id)
	{
		start(ctx, CMD_PIC_DOWNLOAD, id);
	}

	public static void commandPicDelete(Context ctx, long id)
	{
		start(ctx, CMD_PIC_DELETE, id);
	}

	private static Cursor queryRemoteAlbums(Context ctx)
	{
		// Remote albums are type 1 and local media-store buckets are type 0; only remote ones are
		// listed.
		return ctx.getContentResolver().query(GData.GAlbum.CONTENT_URI,
			new String[] { GData.GAlbum.TITLE, GData.GAlbum.ALBUMID }, GData.GAlbum.TYPE + "=?",
			new String[] { "1" }, GData.GAlbum.DEFAULT_SORT_ORDER);
	}

	public static String[] getRemotePicsFolder(Context ctx)
	{
		final Cursor c = queryRemoteAlbums(ctx);
		// Unlike the docs folder list there is no root entry, so index i maps straight to cursor
		// position i.
		final String[] titles = new String[c.getCount()];
		while (c.moveToNext())
			titles[c.getPosition()] = c.getString(0);
		c.close();
		return titles;
	}

	public static String getRemotePicsFolderID(Context ctx, int i)
	{
		final Cursor c = queryRemoteAlbums(ctx);
		final String albumid = c.moveToPosition(i) ? c.getString(1) : null;
		c.close();
		return albumid;
	}

	private void picError(int resId)
	{
		// 0 means success in the results of albumEdit, albumCommand and picWork.
		if (resId != 0)
			showError(resId);
	}

	private static long time(Date date)
	{
		// A missing date is stored as 0.
		return date == null ? 0 : date.getTime();
	}

	private ArrayList<Long> rowIds(Uri table, String where, String... args)
	{
		final ArrayList<Long> ids = new ArrayList<Long>();
		// GAlbum._ID is the id column asked for, whatever table is passed in.
		final Cursor c = getContentResolver().query(table, new String[] { GData.GAlbum._ID }, where, args, null);
		while (c.moveToNext())
			ids.add(c.getLong(0));
		c.close();
		return ids;
	}

	/**
	 * Deletes the rows of table matching where that are not in keep; an album goes with its
	 * pictures.
	 */
	private void dropRows(Uri table, HashSet<Long> keep, String where, String... args)
	{
		// The ids are read in full before any delete, so the deletes do not run against an open
		// cursor.
		for (long id : rowIds(table, where, args))
		{
			if (keep.contains(id))
				continue;
			// Compared by reference; callers pass the GAlbum.CONTENT_URI constant itself, so an
			// album's pictures are deleted before its row.
			if (table == GData.GAlbum.CONTENT_URI)
				getContentResolver().delete(GData.GPics.CONTENT_URI, GData.GPics.ALBUMID + "=?",
					new String[] { String.valueOf(id) });
			getContentResolver().delete(ContentUris.withAppendedId(table, id), null, null);
		}
	}

	/**
	 * The album row of the same type and albumid is updated, or a new one made; returns its _id.
	 */
	private long putAlbum(ContentValues v)
	{
		// Matching on type as well as albumid keeps a local bucket and a remote album with equal
		// ids apart.
		final ArrayList<Long> ids = rowIds(GData.GAlbum.CONTENT_URI, "type=? AND albumid=?",
			v.getAsString(GData.GAlbum.TYPE), v.getAsString(GData.GAlbum.ALBUMID));
		if (!ids.isEmpty())
		{
			getContentResolver().update(ContentUris.withAppendedId(GData.GAlbum.CONTENT_URI, ids.get(0)), v, null, null);
			return ids.get(0);
		}
		// COUNT is set to 0 only for new rows; an update keeps the stored count.
		v.put(GData.GAlbum.COUNT, 0);
		return ContentUris.parseId(getContentResolver().insert(GData.GAlbum.CONTENT_URI, v));
	}

	private static ContentValues albumValues(GEntryAlbum a)
	{
		final ContentValues v = new ContentValues();
		v.put(GData.GAlbum.TYPE, 1);
		v.put(GData.GAlbum.TITLE, a.title);
		v.put(GData.GAlbum.ALBUMID, a.albumid);
		v.put(GData.GAlbum.ACCESS, a.access);
		v.put(GData.GAlbum.ETAG, a.etag);
		v.put(GData.GAlbum.LINKEDIT, a.linkedit);
		v.put(GData.GAlbum.MODIFIED, time(a.updated));
		return v;
	}

	private static ContentValues picValues(long album, GEntryPic e)
	{
		final ContentValues v = new ContentValues();
		v.put(GData.GPics.ALBUMID, album);
		v.put(GData.GPics.TYPE, 1);
		v.put(GData.GPics.REMOTEID, e.photoid);
		v.put(GData.GPics.TITLE, e.title);
		v.put(GData.GPics.CONTENTTYPE, e.contenttype);
		v.put(GData.GPics.WIDTH, e.width);
		v.put(GData.GPics.HEIGHT, e.height);
		v.put(GData.GPics.TIMESTAMP, e.timestamp);
		v.put(GData.GPics.THUMBNAIL, e.urlthumnail);
		v.put(GData.GPics.CONTENTURL, e.linkurl);
		v.put(GData.GPics.PUBLISHED, time(e.published));
		v.put(GData.GPics.UPDATED, time(e.updated));
		v.put(GData.GPics.ETAG, e.etag);
		v.put(GData.GPics.LINKEDIT, e.linkedit);
		return v;
	}

	/**
	 * The album row's type, albumid, linkedit, etag and title, or null when it is gone.
	 */
	private String[] albumRow(long id)
	{
		final Cursor c = getContentResolver().query(ContentUris.withAppendedId(GData.GAlbum.CONTENT_URI, id),
			new String[] { GData.GAlbum.TYPE, GData.GAlbum.ALBUMID, GData.GAlbum.LINKEDIT, GData.GAlbum.ETAG,
			GData.GAlbum.TITLE }, null, null, null);
		String[] row = null;
		if (c.moveToFirst())
			row = new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4) };
		c.close();
		return row;
	}

	/**
	 * Albums type 0 from the media store's buckets, with their pictures.
	 */
	private void refreshLocal()
	{
		final ContentResolver cr = getContentResolver();
		final HashMap<String, Long> albums = new HashMap<String, Long>();
		final HashSet<Long> pics = new HashSet<Long>();
		// With a null cursor nothing is inserted, so both dropRows calls below remove every local
		// row.
		final Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		if (c != null)
		{
			while (c.moveToNext())
			{
				final String bucket = c.getString(c.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
				// Each bucket gets its album row once per scan; later pictures in the same bucket
				// reuse the cached _id.
				Long album = albums.get(bucket);
				if (album == null)
				{
					final ContentValues a = new ContentValues();
					a.put(GData.GAlbum.TYPE, 0);
					a.put(GData.GAlbum.ALBUMID, bucket);
					a.put(GData.GAlbum.TITLE, c.getString(c.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)));
					album = putAlbum(a);
					albums.put(bucket, album);
				}
				final ContentValues v = new ContentValues();
				v.put(GData.GPics.ALBUMID, album);
				v.put(GData.GPics.TYPE, 0);
				v.put(GData.GPics.LOCALID, c.getLong(c.getColumnIndex(MediaStore.Images.Media._ID)));
				v.put(GData.GPics.TITLE, new File(c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA))).getName());
				v.put(GData.GPics.CONTENTTYPE, c.getString(c.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)));
				v.put(GData.GPics.ORIENTATION, c.getInt(c.getColumnIndex(MediaStore.Images.Media.ORIENTATION)));
				// DATE_ADDED is in seconds; multiplying by 1000 gives milliseconds, so 1500 is
				// stored as 1500000.
				v.put(GData.GPics.TIMESTAMP, c.getLong(c.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)) * 1000);
				// Each inserted _id is kept; local pics rows not inserted in this pass are dropped
				// below.
				pics.add(ContentUris.parseId(cr.insert(GData.GPics.CONTENT_URI, v)));
			}
			c.close();
		}
		dropRows(GData.GPics.CONTENT_URI, pics, "type=?", "0");
		dropRows(GData.GAlbum.CONTENT_URI, new HashSet<Long>(albums.values()), "type=?", "0");
	}

	/**
	 * The photos of the remote album into the pics rows of album row id; false when the feed
	 * failed.
	 */
	private boolean refreshRemoteAlbum(GDataPicasa p, long id, String albumid)
	{
		final ArrayList<GEntryPic> list = p.getAlbumPicsAll(albumid);
		if (list == null)
			return false;
		final HashSet<Long> keep = new HashSet<Long>();
		for (GEntryPic e : list)
			keep.add(ContentUris.parseId(getContentResolver().insert(GData.GPics.CONTENT_URI, picValues(id, e))));
		dropRows(GData.GPics.CONTENT_URI, keep, "albumid=?", String.valueOf(id));
		return true;
	}

	private void picsRefresh(boolean bLocal, boolean bRemote)
	{
		// This is the album refresh flag; albumCommand sets the pics flag for a single album's
		// refresh.
		setAlbumRefresh(true);
		try
		{
			if (bLocal)
				refreshLocal();
			if (bRemote)
			{
				final GDataPicasa p = getPicasa();
				// A null client and a failed feed both give a null list; the message tells which
				// happened.
				final ArrayList<GEntryAlbum> list = p == null ? null : p.getAlbumAll();
				if (list == null)
					showError(p == null ? R.string.error_account : R.string.error_picasa_account);
				else
				{
					final HashSet<Long> keep = new HashSet<Long>();
					for (GEntryAlbum a : list)
						keep.add(putAlbum(albumValues(a)));
					// Local albums are left alone; only remote albums missing from the feed go,
					// with their pictures.
					dropRows(GData.GAlbum.CONTENT_URI, keep, "type=?", "1");
				}
			}
		}
		finally
		{
			setAlbumRefresh(false);
		}
	}

	/**
	 * Creates a remote album (420) or modifies album row id (430); returns the error to show, or 0.
	 */
	private int albumEdit(int command, long id, String title, String access)
	{
		final GDataPicasa p = getPicasa();
		if (p == null)
			return R.string.error_account;
		// albumRow is read either way but indexed only when modifying, with linkedit at 2 and etag
		// at 3; for a create, row may be null.
		final String[] row = albumRow(id);
		final GEntryAlbum a = command == CMD_ALBUM_CREATE ? p.createAlbum(title, access)
			: p.modifyAlbum(row[2], row[3], title, access);
		if (a == null)
			return command == CMD_ALBUM_CREATE ? R.string.error_createfolder : R.string.error_updatetitle;
		// The service's reply updates, or inserts, the remote album row by its albumid.
		putAlbum(albumValues(a));
		return 0;
	}

	/**
	 * Refresh, upload (and delete), delete or download album row id, picture by picture; returns
	 * the error to show, or 0.
	 */
	private int albumCommand(int command, long id, String albumid)
	{
		final String[] row = albumRow(id);
		if (row == null)
			return 0;
		// row[0] is the type column read as text; "0" marks a local bucket, which may go on
		// without a user.
		final boolean local = "0".equals(row[0]);
		final GDataPicasa p = getPicasa();
		if (!local && p == null)
			return R.string.error_account;
		// Delete is the default, used by CMD_ALBUM_DELETE through the default branch.
		int pic = CMD_PIC_DELETE;
		switch (command)
		{
		case CMD_ALBUM_REFRESH:
			setPicsRefresh(true);
			try
			{
				if (local)
					refreshLocal();
				else if (!refreshRemoteAlbum(p, id, row[1]))
					return R.string.error_download;
			}
			finally
			{
				setPicsRefresh(false);
			}
			return 0;
		case CMD_ALBUM_DOWNLOAD:
			// The photo list is reloaded first, so every remote photo has a pics row for the loop
			// below to download.
			if (!refreshRemoteAlbum(p, id, row[1]))
				return R.string.error_download;
			pic = CMD_PIC_DOWNLOAD;
			break;
		case CMD_ALBUM_UPLOAD:
			pic = CMD_PIC_UPLOAD;
			break;
		case CMD_ALBUM_UPLOAD_DELETE:
			pic = CMD_PIC_UPLOAD_DELETE;
			break;
		default:
			// A remote album is deleted on the service and its pics rows removed, so the loop
			// below finds none; a local album's pictures are deleted one by one through picWork.
			if (!local)
			{
				if (!p.deleteAlbum(row[2]))
					return R.string.error_delete;
				getContentResolver().delete(GData.GPics.CONTENT_URI, GData.GPics.ALBUMID + "=?",
					new String[] { String.valueOf(id) });
			}
		}
		int err = 0;
		// Every picture is tried even after a failure, and the last nonzero error is returned.
		for (long picid : rowIds(GData.GPics.CONTENT_URI, GData.GPics.ALBUMID + "=?", String.valueOf(id)))
		{
			final int res = picWork(pic, picid, albumid);
			if (res != 0)
				err = res;
		}
		// The album row is removed only if every picture succeeded, so a partly deleted or
		// uploaded album stays listed.
		if (err == 0 && (command == CMD_ALBUM_DELETE || command == CMD_ALBUM_UPLOAD_DELETE))
			getContentResolver().delete(ContentUris.withAppendedId(GData.GAlbum.CONTENT_URI, id), null, null);
		return err;
	}

	private void setPicState(Uri uri, int state)
	{
		final ContentValues v = new ContentValues();
		v.put(GData.GPics.WORKSTATE, state);
		getContentResolver().update(uri, v, null, null);
	}

	/**
	 * Deletes a local picture: its file, its media store row and its pics row.
	 */
	private void deleteLocal(Uri uri, long localid, String path)
	{
		new File(path).delete();
		getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, localid), null, null);
		getContentResolver().delete(uri, null, null);
	}

	/**
	 * Runs a picture command (500, 510, 520, 530) on pics row id, whose workstate is 1 meanwhile
	 * and 0 after; returns the error to show, or 0.
	 */
	private int picWork(int command, long id, String albumid)
	{
		final ContentResolver cr = getContentResolver();
		final Uri uri = ContentUris.withAppendedId(GData.GPics.CONTENT_URI, id);
		final Cursor c = cr.query(uri, null, null, null, null);
		// A vanished row is not an error.
		if (!c.moveToFirst())
		{
			c.close();
			return 0;
		}
		final boolean local = c.getInt(c.getColumnIndex(GData.GPics.TYPE)) == 0;
		final long album = c.getLong(c.getColumnIndex(GData.GPics.ALBUMID));
		final long localid = c.getLong(c.getColumnIndex(GData.GPics.LOCALID));
		final String url = c.getString(c.getColumnIndex(GData.GPics.CONTENTURL));
		final String contenttype = c.getString(c.getColumnIndex(GData.GPics.CONTENTTYPE));
		final String linkedit = c.getString(c.getColumnIndex(GData.GPics.LINKEDIT));
		c.close();
		final GDataPicasa p = getPicasa();
		// Without a user, only deleting a local picture can go on; the row is set done and the
		// account error is returned.
		if (p == null && !(local && command == CMD_PIC_DELETE))
		{
			setPicState(uri, STATE_DONE);
			return R.string.error_account;
		}
		setPicState(uri, STATE_RUNNING);
		boolean ok = false;
		try
		{
			String path = null;
			String mime = null;
			// The media-store path and MIME type are looked up for every command; path stays null
			// when no media row matches localid.
			final Cursor m = cr.query(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, localid),
				new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE }, null, null, null);
			if (m.moveToFirst())
			{
				path = m.getString(0);
				mime = m.getString(1);
			}
			m.close();
			if (command == CMD_PIC_DELETE)
			{
				// A local picture needs no service call; a remote one is deleted on the service
				// first, and its row is removed only if that worked.
				ok = local || p.deletePic(linkedit);
				if (local)
					deleteLocal(uri, localid, path);
				else if (ok)
					cr.delete(uri, null, null);
			}
			else if (command == CMD_PIC_DOWNLOAD)
			{
				// Downloads go to a subfolder named after the album's title, index 4 of albumRow.
				final File dir = new File(getDownpicPath(this), albumRow(album)[4]);
				dir.mkdirs();
				// The file name is the URL's last path segment; a URL ending in /abc/photo.jpg
				// gives photo.jpg.
				final File file = new File(dir, url.substring(url.lastIndexOf('/') + 1));
				// Any media-store row already pointing at this path is removed first, so the
				// insert below leaves a single entry.
				cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?",
					new String[] { file.getAbsolutePath() });
				GDataConnection.doSend(new URL(url), "GET", null, 0, new FileOutputStream(file),
					HttpURLConnection.HTTP_OK, p.createDefaultProperty());
				final ContentValues v = new ContentValues();
				v.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
				v.put(MediaStore.Images.Media.MIME_TYPE, contenttype);
				final ContentValues pv = new ContentValues();
				// The new media-store _id becomes the row's LOCALID, linking the remote picture to
				// its downloaded copy.
				pv.put(GData.GPics.LOCALID, ContentUris.parseId(cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v)));
				cr.update(uri, pv, null, null);
				ok = true;
			}
			else
			{
				final File file = new File(path);
				final InputStream in = new FileInputStream(file);
				// albumid is the target album from the Intent extra, not the album that holds the
				// row.
				final GEntryPic pic = p.uploadPic(albumid, file.getName(), mime, in, (int) file.length());
				in.close();
				if (pic != null)
				{
					// The uploaded photo gets a pics row under the remote album row with that
					// albumid, if such a row exists.
					final ArrayList<Long> remote = rowIds(GData.GAlbum.CONTENT_URI, "type=? AND albumid=?", "1", albumid);
					if (!remote.isEmpty())
						cr.insert(GData.GPics.CONTENT_URI, picValues(remote.get(0), pic));
					// The local copy is removed only after the upload succeeded.
					if (command == CMD_PIC_UPLOAD_DELETE)
						deleteLocal(uri, localid, path);
					ok = true;
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "picture " + id + ": " + e);
		}
		// Done is written whether or not the work succeeded; unlike docs rows there is no failed
		// state, only the returned message.
		setPicState(uri, STATE_DONE);
		if (ok)
			return 0;
		return command == CMD_PIC_DELETE ? R.string.error_delete
			: command == CMD_PIC_DOWNLOAD ? R.string.error_download : R.string.error_upload;
	}
}
