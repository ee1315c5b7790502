/*
 * Backs a photo grid with a cursor of picture rows and adds thumbnail loading, multi-selection and
 * batch commands. Two background threads take Work items from a blocking queue. Each thread
 * decodes a thumbnail either from the device media store (local rows) or through a cached HTTP
 * fetch (remote rows). It stores the bitmap in a concurrent map keyed by row id and posts
 * notifyDataSetChanged through the handler, so bindView finds the bitmap on its next pass. A long
 * click starts selection; after that, plain clicks toggle rows and the command bar is shown. The
 * bar's buttons pass the selected ids to GDataService as delete, upload, upload-and-delete or
 * download commands. setCurrentAlbum must run before remote rows are clicked, because it sets the
 * folder where their downloaded copies are looked up.
 */
package com.fenvera.app.doc;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fenvera.gdata.GDataService;
import com.fenvera.provider.GData;
import com.fenvera.util.DrawUtil;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public final class PicAdapter extends CursorAdapter{
    /**
     * Number of loader threads started by the constructor; all of them run runLoad against the one
     * shared queue.
     */
    private final int mWorkThreadCount = 2;
    private final Thread[] mWorkThreads = new Thread[mWorkThreadCount];
	private final Context mContext;
	private final File mCacheDir;
	private Cursor mCursor;
	private final GridView mView;
	private final LinearLayout mToolCommand;
	/**
	 * True when the current album's type is 0; set by setCurrentAlbum, which also uses it to
	 * choose between the upload and download buttons.
	 */
	private boolean mLocal = false;
	/**
	 * Download folder of the current album, ending in a separator, e.g. "<downpic>/Trip/"; the
	 * click listener appends a remote row's file name to it.
	 */
	private String mAlbumPath;
	
	private final Drawable iconDownload;
	private final Drawable iconUpload;
	private final Drawable iconUploadDelete;
	private final Drawable iconDelete;
	private final Drawable iconCheckOn;
	private final Drawable iconCheckOff;
	private final int clrLocal;
	private final int clrRemote;
	
	/**
	 * Thumbnails by row _id. The loader threads write them and bindView reads them on the UI
	 * thread, hence the concurrent map.
	 */
	private final ConcurrentHashMap<Long, Bitmap> mMapBitmap = new ConcurrentHashMap<Long, Bitmap>();
	/**
	 * Pending thumbnail loads; take() blocks idle loaders until bindView or changeCursor puts work
	 * here.
	 */
	private final LinkedBlockingQueue<Work> mQueueWork = new LinkedBlockingQueue<Work>();

	/**
	 * Created on the constructing thread, so mRunNotify refreshes the grid on that thread rather
	 * than on a loader thread.
	 */
	private final Handler mHandler = new Handler();
	private final Runnable mRunNotify = new Runnable() {
		public void run() {
			notifyDataSetChanged();
		}
	};

	/**
	 * Loop of each loader thread. A row already in the map is skipped; otherwise its bitmap is
	 * loaded, and only a non-null result is stored and followed by a refresh. An exception on one
	 * item is swallowed and the loop goes on. The interrupt sent by quit() makes take() throw,
	 * which leaves the loop through the outer catch and ends the thread.
	 */
	private final Runnable runLoad = new Runnable() {
		public void run() {
			try {
				while (true) {
					Work wk = mQueueWork.take();
					if (wk != null) {
						try {
							Bitmap bmp = mMapBitmap.get(wk.id);
							if (bmp == null) {
								if (wk.bLocal ) {
									// Local rows decode the media-store image with id localid,
									// scaled to the thumb_size dimension and cached under
									// mCacheDir.
									bmp = DrawUtil.loadBitmapCache(
    										mContext, 
    										mContext.getResources().getDimensionPixelSize(R.dimen.thumb_size), 
    										ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, wk.localid),
    										mCacheDir
    									);
								} else {
									// Remote rows fetch remoteurl (the linkthumb column) and cache
									// the result under remoteid in mCacheDir.
									bmp = DrawUtil.loadBitmapHttpCache(
    										mContext,
    										new URI(wk.remoteurl),
    										wk.remoteid,
    										mCacheDir
    									);
								}
								
								if (bmp != null) {
									mMapBitmap.put(wk.id, bmp);
									mHandler.post(mRunNotify);
								}
							}
						} catch (Exception e) {
						}
					}
				}
			} catch (Exception e) {
			}
		}
	};
	
	/**
	 * The command bar must contain the six btnx_ buttons wired below. Only setToolCommand and
	 * changeCursor change the bar's visibility.
	 */
	public PicAdapter(Context context, Cursor c, GridView gv, LinearLayout lv) {
		super(context, c);
		mContext = context;
		mCacheDir = new File(GDataService.getThumbCachePath(context));
		mCursor = c;

		iconDownload = mContext.getResources().getDrawable(R.drawable.work_download);
		iconUpload = mContext.getResources().getDrawable(R.drawable.work_upload);
		iconUploadDelete  = mContext.getResources().getDrawable(R.drawable.work_upload_delete);
		iconDelete = mContext.getResources().getDrawable(R.drawable.icon_delete);
		iconCheckOn = mContext.getResources().getDrawable(R.drawable.btn_check_on);
		iconCheckOff = mContext.getResources().getDrawable(R.drawable.btn_check_off);
		clrLocal = mContext.getResources().getColor(R.color.pic_local);
		clrRemote = mContext.getResources().getColor(R.color.pic_remote);

		mView = gv;
		mToolCommand = lv;
		mView.setOnItemClickListener(mItemClickListen);
		mView.setOnItemLongClickListener(mItemLongClickListen);
	
		mToolCommand.findViewById(R.id.btnx_delete).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						doDeletePic();
					}
				}
			);

		mToolCommand.findViewById(R.id.btnx_upload).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						doUploadPic();
					}
				}
			);

		mToolCommand.findViewById(R.id.btnx_uploaddelete).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						doUploadDeletePic();
					}
				}
			);
		
		mToolCommand.findViewById(R.id.btnx_download).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						doDownloadPic();
					}
				}
			);

		mToolCommand.findViewById(R.id.btnx_selectall).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						doSelectAll();
					}
				}
			);

		mToolCommand.findViewById(R.id.btnx_clear).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						doSelectClear();
					}
				}
			);

		// The threads start last, after every field they read has been assigned.
		for(int i=0; i < this.mWorkThreadCount; i++){
    		Thread runLoader = new Thread(runLoad);
    		mWorkThreads[i] = runLoader;
    		runLoader.start();
    	}
	}

	/** Stops the loader threads; the screen calls this when it is destroyed. */
	public final void quit() {
		for (Thread t : mWorkThreads)
			t.interrupt();
	}
	
	/**
	 * Queues a thumbnail load for row id. When bLocal is true the media-store path with localid is
	 * used; otherwise remoteurl and remoteid are used. Called from bindView for each row without a
	 * bitmap, and from changeCursor for every row.
	 */
	public void loadBitmap(long id, boolean bLocal, long localid, String remoteid, String remoteurl) {
		try {
			if (!mMapBitmap.contains(id)) {
				mQueueWork.put(new Work(id, bLocal, localid, remoteid, remoteurl));
			}
		}catch (Exception e){
		}
	}

	private final class Work {
		long	id;
		boolean bLocal;
		long	localid;
		String	remoteid;
		String	remoteurl;

		public Work(long id, boolean bLocal, long localid, String remoteid, String remoteurl) {
			this.id = id;
			this.bLocal = bLocal;
			this.localid = localid;
			this.remoteid = remoteid;
			this.remoteurl = remoteurl;
		}
	}
	
	/**
	 * Selected row ids; each key maps to itself and only the key set is read. A non-empty map is
	 * what puts the adapter in select mode.
	 */
	private final HashMap<Long, Long> mMapSelect = new HashMap<Long, Long>();
	/**
	 * Returns null rather than an empty array when nothing is selected.
	 */
	public final long[] getSelected() {
		if (mMapSelect.size() != 0) {
			long[] ids = new long[mMapSelect.size()];
			int i = 0;
			for (long id : mMapSelect.keySet()) {
				ids[i++] = id;
			}
			return ids;
		}
		return null;
	}
	/**
	 * ids must not be null. The command bar follows the new selection, but the grid is not redrawn
	 * here.
	 */
	public final void setSelected(long[] ids) {
		mMapSelect.clear();
		for (long id : ids) {
			mMapSelect.put(id, id);
		}
		setToolCommand();
	}
	
	public final boolean isSelectMode() {
		return mMapSelect.size() > 0;
	}

	public final boolean isSelected(long id) {
		return mMapSelect.containsKey(id);
	}
	
	public final void toggleSelect(long id) {
		// Ids of 0 or below are ignored, so such rows cannot be toggled.
		if (id > 0) {
			if (!mMapSelect.containsKey(id)) {
				mMapSelect.put(id, id);
			} else {
				mMapSelect.remove(id);
			}

			setToolCommand();
			notifyDataSetChanged();
		}
	}

	private final AdapterView.OnItemLongClickListener mItemLongClickListen = new AdapterView.OnItemLongClickListener() {
		// Only starts selection. Outside select mode it selects the row and returns true to
		// consume the event; in select mode it returns false and leaves the press to normal
		// handling.
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			boolean bRet = false;
			if (!isSelectMode()) {
				bRet = true;
				toggleSelect(id);
			}
			return bRet;
		}
	};

	private final AdapterView.OnItemClickListener mItemClickListen = new AdapterView.OnItemClickListener() {
		// Outside select mode a click opens the picture. Type 0 rows open the media-store image
		// localid directly. Other rows open only when workstate is 0 or below, by looking up the
		// downloaded file in the media store: for contenturl ".../photo.jpg" in album "Trip", the
		// query matches DATA = "<downpic>/Trip/photo.jpg". If nothing matches, the
		// info_download_pic toast is shown.
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (isSelectMode()) {
				toggleSelect(id);
			} else {
				if (mCursor.moveToPosition(position)) {
					int				type = mCursor.getInt(mCursor.getColumnIndex("type"));
					int				workstate = mCursor.getInt(mCursor.getColumnIndex("workstate"));
					long			localid = mCursor.getLong(mCursor.getColumnIndex("localid"));
					String			contenturl = mCursor.getString(mCursor.getColumnIndex("contenturl"));
					
					if (type == 0) {
						Intent intent = new Intent(Intent.ACTION_VIEW)
							.setData(ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, localid));
						mContext.startActivity(intent);
					} else {
						if (workstate <= 0) {
							String filename = mAlbumPath;
							// With nFind > 0, only the text after the last slash is kept; a url
							// with no slash, or whose only slash is at index 0, is appended
							// unchanged.
							int nFind = contenturl.lastIndexOf('/');
							if (nFind > 0) {
								filename += contenturl.substring(nFind + 1);
							} else {
								filename += contenturl;
							}
								
							String[] args = new String[]{filename};
							Cursor c = mContext.getContentResolver().query(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									null,
									MediaStore.Images.ImageColumns.DATA + "=?", 
									args,
									null);
							
							if (c.moveToFirst()) {
								localid = c.getLong(c.getColumnIndex("_id"));
								c.close();
								
								Intent intent = new Intent(Intent.ACTION_VIEW)
									.setData(ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, localid));
								mContext.startActivity(intent);
							} else {
								c.close();
								Toast.makeText(mContext, R.string.info_download_pic, Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			}
		}
	};

	/**
	 * The bar is shown exactly while at least one row is selected.
	 */
	private final void setToolCommand() {
		mToolCommand.setVisibility(isSelectMode() ? View.VISIBLE : View.GONE);
	}

	/**
	 * An unknown album id leaves mLocal and mAlbumPath unchanged. Local albums (type 0) show
	 * upload and upload-delete and hide download; remote albums do the reverse.
	 */
	public final void setCurrentAlbum(long albumid) {
		Cursor c = mContext.getContentResolver().query(ContentUris.withAppendedId(GData.GAlbum.CONTENT_URI, albumid), null, null, null, null);
		if (!c.moveToFirst()) {
			c.close();
			return;
		}
		int		type = c.getInt(c.getColumnIndex("type"));
		String	title = c.getString(c.getColumnIndex("title"));
		c.close();

		mLocal = (type == 0);
		mAlbumPath = GDataService.getDownpicPath(mContext) + File.separator + title + File.separator;

		mToolCommand.findViewById(R.id.btnx_download).setVisibility(mLocal ? View.GONE : View.VISIBLE);
		mToolCommand.findViewById(R.id.btnx_upload).setVisibility(mLocal ? View.VISIBLE : View.GONE);
		mToolCommand.findViewById(R.id.btnx_uploaddelete).setVisibility(mLocal ? View.VISIBLE : View.GONE);
	}

	@Override
	public void changeCursor(Cursor cursor) {
		try {
			mMapSelect.clear();
			mMapBitmap.clear();
			while (mQueueWork.poll() != null) {};
		} catch (Exception e) {
		}
		
		mCursor = cursor;
		if (cursor.moveToFirst()) {
			int colID = cursor.getColumnIndex("_id");
			int colType = cursor.getColumnIndex("type");
			int colLocalId = cursor.getColumnIndex("localid");
			int colRemoteId = cursor.getColumnIndex("remoteid");
			int colThumb = cursor.getColumnIndex("linkthumb");
			while (true) {
				long id = cursor.getLong(colID);
				int type = cursor.getInt(colType);
				long localid = cursor.getLong(colLocalId);
				String remoteid = cursor.getString(colRemoteId);
				String thumburl = cursor.getString(colThumb);					
				loadBitmap(id, (type == 0), localid, remoteid, thumburl);
				if (!cursor.moveToNext()) break;
			}
		}

		// The selection was just cleared, so the command bar is hidden to match.
		mToolCommand.setVisibility(View.GONE);
		super.changeCursor(cursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View row = LayoutInflater.from(context).inflate(R.layout.pics_item, null);
		return row;
	}

	@Override
	public void bindView(View view, Context context, Cursor c) {
		ImageView imgThumb = (ImageView)view.findViewById(R.id.imagethumb);
		ProgressBar progWorking = (ProgressBar)view.findViewById(R.id.working);
		ImageView imgLocal = (ImageView)view.findViewById(R.id.imagework);
		ImageView imgCheck = (ImageView)view.findViewById(R.id.imagecheck);

		long id = c.getLong(c.getColumnIndex("_id"));
		long localid = c.getLong(c.getColumnIndex("localid"));

		if (isSelectMode()) {
			imgCheck.setImageDrawable(isSelected(id) ? iconCheckOn : iconCheckOff);
			imgCheck.setVisibility(View.VISIBLE);
		} else {
			imgCheck.setVisibility(View.GONE);
		}
		
		int workstate = c.getInt(c.getColumnIndex("workstate"));
		// For a positive workstate, the four command constants each show their icon, STATE_RUNNING
		// shows the progress bar, and any other value hides both.
		if (workstate > 0) {
			boolean bProg = false;
			Drawable draw = null;
			switch (workstate) {
			case GDataService.CMD_PIC_DOWNLOAD:	draw = iconDownload; break;
			case GDataService.CMD_PIC_UPLOAD:	draw = iconUpload; break;
			case GDataService.CMD_PIC_UPLOAD_DELETE:	draw = iconUploadDelete; break;
			case GDataService.CMD_PIC_DELETE:	draw = iconDelete; break;
			case GDataService.STATE_RUNNING:		bProg = true; break;
			}

			if (draw != null) {
				progWorking.setVisibility(View.GONE);

				imgLocal.setImageDrawable(draw);
				imgLocal.setVisibility(View.VISIBLE);
			} else if (bProg) {
				progWorking.setVisibility(View.VISIBLE);
				
				imgLocal.setVisibility(View.GONE);
			} else {
				progWorking.setVisibility(View.GONE);
				imgLocal.setVisibility(View.GONE);
			}
		} else {
			progWorking.setVisibility(View.GONE);
			imgLocal.setVisibility(View.GONE);
		}
		
		Bitmap bmp = mMapBitmap.get(id);
		imgThumb.setImageBitmap(bmp);
		imgThumb.setBackgroundColor(localid > 0 ? clrLocal : clrRemote);
		
		if (bmp == null) {
			int colType = c.getColumnIndex("type");
			int colRemoteId = c.getColumnIndex("remoteid");
			int colThumb = c.getColumnIndex("linkthumb");
			int type = c.getInt(colType);
			String remoteid = c.getString(colRemoteId);
			String thumburl = c.getString(colThumb);					
			loadBitmap(id, (type == 0), localid, remoteid, thumburl);
		}
	}
	
	/**
	 * With no remote folders, the user is told so and front.doCreateAlbum() is called. Otherwise a
	 * dialog lists the folders and maps the chosen index to an album id. When that id is non-null,
	 * command is sent with each selected id and the album id, and the selection is then cleared.
	 */
	private final void doRemoteCommand(final int command) {
		final String[] listFolder = GDataService.getRemotePicsFolder(mContext);
		if (listFolder.length == 0) {
			Toast.makeText(mContext, R.string.error_no_remote_folder, Toast.LENGTH_LONG).show();
			front.doCreateAlbum();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(mContext.getResources().getString(R.string.app_select_remote_folder));

			builder.setItems(listFolder, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					String albumid = GDataService.getRemotePicsFolderID(mContext, item);
					if (albumid != null) {
						for (long id : mMapSelect.keySet()) {
							GDataService.commandStartWithID(mContext, command, id, albumid);
						}
	
						mMapSelect.clear();
						setToolCommand();
						notifyDataSetChanged();
					}
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	final public void doDeletePic() {
		if (isSelectMode()) {
			// Pictures are deleted only when the callback receives which == 0; the dialog is
			// cancelled whatever the answer.
			front.doOkCancel(mContext, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						for (long id : mMapSelect.keySet()) {
							GDataService.commandPicDelete(mContext, id);
						}
	
						mMapSelect.clear();
						setToolCommand();
					}
					dialog.cancel();
				}
			});
		}
	}

	final public void doUploadPic() {
		if (isSelectMode()) {
			doRemoteCommand(GDataService.CMD_PIC_UPLOAD);
		}
	}

	final public void doUploadDeletePic() {
		if (isSelectMode()) {
			doRemoteCommand(GDataService.CMD_PIC_UPLOAD_DELETE);
		}
	}

	/**
	 * Download needs no folder choice: each selected id goes straight to GDataService and the
	 * selection is cleared.
	 */
	final public void doDownloadPic() {
		if (isSelectMode()) {
			for (long id : mMapSelect.keySet()) {
				GDataService.commandPicDownload(mContext, id);
			}

			mMapSelect.clear();
			setToolCommand();
			notifyDataSetChanged();
		}
	}

	/**
	 * Walks every row of the current cursor and replaces the previous selection; with an empty
	 * cursor nothing is selected and the bar is hidden.
	 */
	final public void doSelectAll() {
		mMapSelect.clear();
		
		if (mCursor.moveToFirst()) {
			int colID = mCursor.getColumnIndex("_id");
			while (true) {
				long id = mCursor.getLong(colID);
				mMapSelect.put(id, id);
				if (!mCursor.moveToNext()) break;
			}
		}

		setToolCommand();
		notifyDataSetChanged();
	}

	final public void doSelectClear() {
		// Clearing the map ends select mode, so the bar is hidden and the refresh removes the
		// check marks.
		mMapSelect.clear();

		setToolCommand();
		notifyDataSetChanged();
	}

}
