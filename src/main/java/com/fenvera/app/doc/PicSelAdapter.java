/*
 * Shows the device's MediaStore images in a grid and loads their thumbnails off the UI thread. The
 * constructor starts two worker threads and queues the id of every row in the cursor. The workers
 * take ids from the queue, load a scaled bitmap through DrawUtil with a thumbnail cache directory,
 * store it in a shared concurrent map, and post a refresh to the UI thread. bindView shows
 * whatever the map holds and re-queues any id that is still missing, while quit interrupts the
 * workers.
 */
package com.fenvera.app.doc;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.fenvera.gdata.GDataService;
import com.fenvera.util.DrawUtil;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class PicSelAdapter extends CursorAdapter {
	private final Context mContext;
	private final ConcurrentHashMap<Long, Bitmap> mMapBitmap = new ConcurrentHashMap<Long, Bitmap>();
	private final LinkedBlockingQueue<Work> mQueueWork = new LinkedBlockingQueue<Work>();
	/**
	 * The Handler binds to the looper of the thread that builds the adapter, normally the UI
	 * thread, so mRunNotify calls notifyDataSetChanged there.
	 */
	private final Handler mHandler = new Handler();
	private final File mCacheDir;
	private final Thread[] mWorkThreads = new Thread[2];
	public PicSelAdapter(Context context, Cursor cursor) {		
		super(context, cursor);
		mContext = context;
		mCacheDir = new File(GDataService.getThumbCachePath(context));
		// Two workers share one queue and block on take(), idling once it is empty, until quit.
		for (int i = 0; i < mWorkThreads.length; i++) {
			mWorkThreads[i] = new Thread(runLoad);
			mWorkThreads[i].start();
		}
		// Queuing every row up front starts loading before the grid asks for any view.
		if (cursor.moveToFirst()) {
			int colID = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
			do {			
				long id = cursor.getLong(colID);		
				loadBitmap(id);
			} while (cursor.moveToNext());
		}
	}
	
	private final class Work {
		long id;
		public Work(long id) {
			this.id = id;
		}
	}
	private final Runnable mRunNotify = new Runnable() {
		public void run() {
			notifyDataSetChanged();
		}
	};
	// Worker loop: takes queued picture ids and loads their thumbnails into the cache
	private final Runnable runLoad = new Runnable() {
		public void run() {			
			Work work;
			Bitmap bmp;
			try {
				while (true) {
					// take() blocks; an interrupt from quit while waiting throws
					// InterruptedException, which reaches the outer catch and ends this thread.
					work = mQueueWork.take();
					if (work != null) {
						try {
							// An id can be queued twice, so this check skips the second load once
							// the first has stored the bitmap.
							bmp = mMapBitmap.get(work.id);
							if (bmp == null) {
								bmp = DrawUtil.loadBitmapCache(mContext, 
										mContext.getResources().getDimensionPixelSize(R.dimen.thumb_size), 
					    				ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, work.id), 
					    				mCacheDir);
								if (bmp != null) {
									mMapBitmap.put(work.id, bmp);
									// Each stored thumbnail posts one refresh, so visible rows
									// rebind as soon as each load finishes.
									mHandler.post(mRunNotify);
								}
							}
						} catch(Exception e) {											
						}
					}
				}
			} catch(Exception e) {
			}
		}
	};
	/** Stops the workers; the screen calls this when it is destroyed. */
	public void quit() {
		for (Thread t : mWorkThreads)
			t.interrupt();
	}
	public void loadBitmap(long id) {
		try {
			// Only the map is checked, not the queue, so an id that is queued but not yet loaded
			// can be queued again.
			if (!mMapBitmap.containsKey(id))
				mQueueWork.put(new Work(id));
		} catch(Exception e) {
		}
	}
	@Override
	public void bindView(View view, Context context, Cursor c) {		
		ImageView thumb = (ImageView)view.findViewById(R.id.imagethumb);
		long id = c.getLong(c.getColumnIndex(MediaStore.MediaColumns._ID));
		Bitmap bmp = mMapBitmap.get(id);
		// Passing null clears a recycled view's old thumbnail until this id's bitmap arrives.
		thumb.setImageBitmap(bmp);
		if (bmp == null)
			loadBitmap(id);			
	}
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {	
		View view = LayoutInflater.from(context).inflate(R.layout.picsel_item, null);				
		return view;
	}	
}
