/*
 * Drives a two-level picture browser: a ListView of albums bound to this CursorAdapter, and a
 * GridView of pictures bound to a PicAdapter. Tapping an album calls setCurrentAlbum, which swaps
 * the picture cursor for that album's rows, hides the list and shows the grid; gotoBack reverses
 * the swap. mCurrentAlbum is shared state set both by setCurrentAlbum and by doCreateContextMenu,
 * and the album commands act on whatever it holds, so a context menu must be built before its
 * commands run. The commands themselves are handed to GDataService.
 */
package com.fenvera.app.doc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvera.gdata.GDataService;
import com.fenvera.provider.GData;

public final class AlbumAdapter extends CursorAdapter {

	private final Context mContext;
	private final Activity mActivity;
	
	private Cursor mCursor;
	private Cursor mPicCursor;

	private PicAdapter mPicAdapter;

	/**
	 * Id of the album opened in the grid or last picked in the context menu; 0 before either
	 * happens.
	 */
	private long mCurrentAlbum = 0;
	/**
	 * True when the opened album's type column is 0; only setCurrentAlbum sets it, so a
	 * context-menu pick leaves it unchanged.
	 */
	private boolean mCurrentAlbumLocal = false; 
	
	private final ListView mListView;
	private final GridView mPicView;
	private final TextView mHeader;
	private final LinearLayout mToolCommand;
	
	private final Drawable iconFolder, iconFolderRemote, iconFolderPrivate;
	
	/**
	 * The row id from a CursorAdapter is the album's _id, which is passed on to open that album.
	 */
	private final AdapterView.OnItemClickListener mItemClickListen = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View view, int position,
				long id) {
			setCurrentAlbum(id);
		}
	};

	public AlbumAdapter(Context context, Cursor c, Activity act, 
			ListView view, GridView viewPic, TextView viewHeader, LinearLayout toolCommand) {
		super(context, c);
		
		mContext = context;
		mCursor = c;
		
		Resources res = context.getResources();
		iconFolder = res.getDrawable(R.drawable.icon_folder);
		iconFolderRemote = res.getDrawable(R.drawable.icon_folder_picasa);
		iconFolderPrivate = res.getDrawable(R.drawable.icon_folder_private);
		mActivity = act;
		mListView = view;
		mPicView = viewPic;
		mHeader = viewHeader;
		mToolCommand = toolCommand;
		
		// Gives PicAdapter an albumid=0 cursor before any album is picked; the grid stays hidden
		// until setCurrentAlbum shows it.
		mPicCursor = mActivity.managedQuery(GData.GPics.CONTENT_URI, 
				null, 
				"albumid=0", null, null);
		mPicAdapter = new PicAdapter(mContext, mPicCursor, mPicView, mToolCommand);
		mPicView.setAdapter(mPicAdapter);
		
		mPicView.setVisibility(View.GONE);
		
		mListView.setAdapter(this);
		mListView.setOnItemClickListener(mItemClickListen);		
	}
	
	// stop the picture grid's loader threads
	public final void quit() {
		mPicAdapter.quit();
	}

	// get selected pic
	public final long[] getSelected() {
		return mPicAdapter.getSelected();
	}
	public final void setSelected(long[] list) {
		mPicAdapter.setSelected(list);
	}

	// get current album
	public final boolean isCurrentPicAlbumLocal() {
		return mCurrentAlbumLocal;
	}
	public final long getCurrentAlbum() {
		// Returns 0 while the album list is showing, even if mCurrentAlbum still holds the last
		// opened album or a context-menu pick.
		return mPicView.getVisibility() == View.VISIBLE ? mCurrentAlbum : 0;
	}

	// switch to new album
	public final void setCurrentAlbum(long id) {
		Cursor c = mContext.getContentResolver().query(
				ContentUris.withAppendedId(GData.GAlbum.CONTENT_URI, id), null, null, null, null);
		// An unknown id just closes the cursor and leaves the views unchanged.
		if (c.moveToFirst()) {
			String header = mContext.getResources().getString(R.string.pic_header) + "/" + 
				c.getString(c.getColumnIndex("title"));

			int type = c.getInt(c.getColumnIndex("type"));
			// The header is pic_header plus "/" plus the title, with "*" added for any non-zero
			// type; a type 1 album titled "Trip" gives "<pic_header>/Trip*".
			if (type != 0)
				header += "*";
			
			c.close();
			
			// Close the previous picture cursor before replacing it; the activity must not requery
			// it any more.
			if (mPicCursor != null) {
				mActivity.stopManagingCursor(mPicCursor);
				mPicCursor.close();
			}
			
			// A refresh is requested from GDataService each time a non-local album is opened.
			if (type != 0)
				doRefreshAlbum(id);
			
			mCurrentAlbum = id;
			mCurrentAlbumLocal = (type == 0);
			mPicCursor = mActivity.
			managedQuery(GData.GPics.CONTENT_URI, 
					null, 
					"albumid=" + id, null, null);
			
			mPicAdapter.setCurrentAlbum(mCurrentAlbum);
			mPicAdapter.changeCursor(mPicCursor);
			
			mListView.setVisibility(View.GONE);
			mPicView.setVisibility(View.VISIBLE);
			mPicView.requestFocus();
			mHeader.setText(header);
		}
		else {
			c.close();
		}
	}

	// go back to album list view
	public boolean gotoBack() {
		boolean bRes = false;
		
		// Acts only while the grid is showing; when the list is already visible it returns false.
		if (mListView.getVisibility() == View.GONE) {
			mPicView.setVisibility(View.GONE);
			mToolCommand.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mListView.requestFocus();
			mHeader.setText(mContext.getResources().getString(R.string.pic_header));
			
			bRes = true;
		}
		
		return bRes;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View view = inflater.inflate(R.layout.album_item, null);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor c) {
		
		// Any exception while reading the columns leaves the row view as inflated, with no text or
		// icon set.
		try {
			TextView title = (TextView)view.findViewById(R.id.title);
			TextView info = (TextView)view.findViewById(R.id.info);
			ImageView thumb = (ImageView)view.findViewById(R.id.imagethumb);
			
			String stitle = c.getString(c.getColumnIndex("title"));
			int nCount = c.getInt(c.getColumnIndex("cnt"));
			int nType = c.getInt(c.getColumnIndex("type"));
			String access = c.getString(c.getColumnIndex("access"));
	
			// Only type 1 albums use the remote icons, and of those only access "private" gets the
			// private icon; every other type gets the plain folder icon.
			boolean bPrivate = nType == 1 && access != null && access.equals("private");
			title.setText(stitle);
			info.setText(""+nCount);
			thumb.setImageDrawable(nType == 1 ? (bPrivate ? iconFolderPrivate : iconFolderRemote) : iconFolder);
		}
		catch (Exception e) {
		}
	}

	
	private void doRefreshAlbum(long id) {
		GDataService.commandAlbumRefresh(mContext, id);
	}

	public void doRefreshAlbumCurrent() {
		doRefreshAlbum(mCurrentAlbum);
	}
	
	
	 public void doCreateAlbum() {
		 mContext.startActivity(
				 new Intent(mContext, EditAlbum.class).
					setAction(Intent.ACTION_EDIT)); 
	 }

	 
	 // show menu commands
	 public void doCreateContextMenu(ContextMenu menu,
				ContextMenu.ContextMenuInfo menuInfo) {
		 
			// Moves the shared album cursor to the long-pressed row so its type and title can be
			// read.
			AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo)menuInfo;
		 
			mCursor.moveToPosition(mi.position);
			
			int nType = mCursor.getInt(mCursor.getColumnIndex("type"));
			String title = mCursor.getString(mCursor.getColumnIndex("title"));
	
			menu.setHeaderTitle(title);
		    // Type 1 albums offer download; all others offer upload and upload-then-delete. Delete
		    // is added for every album.
		    if (nType == 1)
		    	menu.add(0, R.id.menu_album_download, 0, mContext.getResources().getString(R.string.menu_album_download));
			else {
				menu.add(0, R.id.menu_album_upload, 0, mContext.getResources().getString(R.string.menu_album_upload));
				menu.add(0, R.id.menu_album_uploaddelete, 0, mContext.getResources().getString(R.string.menu_album_uploaddelete));
			}
			menu.add(0, R.id.menu_album_delete, 0, mContext.getResources().getString(R.string.menu_album_delete));
		    // Records the pressed album so the later delete, download or upload command targets
		    // it, overwriting any album opened earlier.
		    mCurrentAlbum = mi.id;
	 }
	 public void doCreateContextMenuPic(MenuInflater mi, ContextMenu menu) {
	 }
	 
	 
	 // album commands 
	 public final boolean isPicSelectedMode() {
		 return mPicAdapter.isSelectMode();
	 }
	 
	 
	 public void doDeleteAlbum() {
		front.doOkCancel(mContext, new DialogInterface.OnClickListener() {	
			public void onClick(DialogInterface dialog, int which) {
				// Sends the delete only when the dialog reports which as 0; every answer closes
				// the dialog.
				if (which == 0)	GDataService.commandAlbumDelete(mContext, mCurrentAlbum);
				
				dialog.cancel();
			}
		});
	 }
	
	 public void doDownloadAlbum() {
		 GDataService.commandAlbumDownload(mContext, mCurrentAlbum);
	 }
	 
	 private final void doRemoteCommand(final int command) {
		 // Lists the remote folder names; the chosen index is mapped back to a folder id by
		 // getRemotePicsFolderID.
		 String[] items = GDataService.getRemotePicsFolder(mContext); 
			
		 // With no remote folders, a short toast is shown and no command is sent.
		 if (items.length == 0) {
			 Toast.makeText(mContext, R.string.error_no_remote_folder, Toast.LENGTH_SHORT).show();
		 }
		 else {
			 AlertDialog.Builder builder;
			 builder = new AlertDialog.Builder(mContext);
			    
			 builder.setTitle(mContext.getResources().getString(R.string.app_select_remote_folder));
			 builder.setItems(items, new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int item) {
					 String albumid = GDataService.getRemotePicsFolderID(mContext, item);
					 // A null id for the chosen index sends nothing; otherwise the command carries
					 // both the local mCurrentAlbum and the remote album id.
					 if (albumid != null)
						 GDataService.commandStartWithID(mContext, command, mCurrentAlbum, albumid);
				    }
				});
			 AlertDialog alert = builder.create();
			 alert.show();
		 }
	 }
	 
	 public void doUploadAlbum() {
		 doRemoteCommand(GDataService.CMD_ALBUM_UPLOAD);
	 }

	 public void doUploadDeleteAlbum() {
		 doRemoteCommand(GDataService.CMD_ALBUM_UPLOAD_DELETE);
	 }
	 
}
