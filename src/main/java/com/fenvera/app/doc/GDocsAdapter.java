/*
 * Backs a ListView of documents stored in the GData provider, showing one folder at a time and
 * turning taps, left-edge touches, toolbar buttons and context menu choices into GDataService
 * commands. Navigation is a stack of folder row ids, and each change re-queries the provider
 * through _doRefreshCursor. That method clears the selection and hands the new cursor to
 * changeCursor, where the header path is rebuilt. The selection map drives toolbar visibility and
 * the check icons drawn in bindView, and most batch commands clear it once their work is queued.
 * The context-menu delete calls act on mLastItem, which is recorded when the menu is built.
 */
package com.fenvera.app.doc;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvera.gdata.GDataDocs;
import com.fenvera.gdata.GDataService;
import com.fenvera.gdata.GEntryDoc;
import com.fenvera.provider.GData;
import com.fenvera.util.FileUtil;
import com.fenvera.util.NetUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public final class GDocsAdapter extends CursorAdapter {
	/**
	 * Sort order clauses, icons by document type, view URLs
	 * */
	public static final String[] docSortOrder = new String[]  { 
		"updated DESC, _id ASC", 
		"title ASC, _id ASC", 
		"doctype ASC, title ASC, _id ASC", 
		};
	/**
	 * Indexed directly by doctype in bindView, so a doctype outside 0 to 7 would throw; the last
	 * two slots share the generic icon.
	 */
	private static final int[] drawID = {
		R.drawable.icon_folder, 
		R.drawable.icon_document,
		R.drawable.icon_presentation,
		R.drawable.icon_form,
		R.drawable.icon_spreadsheet,
		R.drawable.icon_pdf,
		R.drawable.icon_generic,
		R.drawable.icon_generic,
		};
	private static final String[] docViewUrl = new String[] {
		"http://docs.google.com/View?docid=",
		"http://docs.google.com/present/view?id=",
		"http://spreadsheets.google.com/lv?key=",
		"http://docs.google.com/fileview?id=",
		};
	/**
	 * Sorted Order
	 * 
	 * **/
	private int mSortOrder;
	public front mFront;
	/**
	 * Map Selected ID
	 * */
	private final HashMap<Long, Long> mMapSelect = new HashMap<Long, Long>();
	/**
	 * Folder ID path, last entry is the current working folder
	 * */
	private ArrayList<Long> mListFolder = new ArrayList<Long>();
	private final Context mContext;
	private final ListView mView;
	/**
	 * UI Element, Command, Etc.
	 * */
	private final LinearLayout toolCommand;
	private final TextView mHeader;
	private final Drawable mIconCheck;
	private final Drawable mIconUnCheck;
	private final Drawable mIconDownload;
	private final Drawable mIconUpload;
	private final Drawable mIconDelete;
	private final Drawable mIconFail;
	private final Drawable mIconWorkFolder;

	/**
	 * Wires the list's click and touch listeners and the five toolbar buttons to the batch
	 * commands; the toolbar layout must contain all five button ids, or findViewById returns null
	 * and setOnClickListener throws.
	 */
	public GDocsAdapter(Context context, Cursor c, ListView v, LinearLayout tool, TextView header) {
		super(context, c);
		// Set Context
		mContext = context;
		/**
		 * Set View Variable
		 * */
		mView = v;
		toolCommand = tool;
		mHeader = header;
		v.setOnItemClickListener(mItemClickListen);
		v.setOnTouchListener(mTouchListen);
		/*
		 * Load Icon, Resource...
		 * 
		 * */
		mIconCheck = mContext.getResources().getDrawable(R.drawable.btn_check_on);
		mIconUnCheck = mContext.getResources().getDrawable(R.drawable.btn_check_off);
		mIconDownload = mContext.getResources().getDrawable(R.drawable.work_download);
		mIconUpload = mContext.getResources().getDrawable(R.drawable.work_upload);
		mIconDelete = mContext.getResources().getDrawable(R.drawable.icon_delete);
		mIconFail = mContext.getResources().getDrawable(R.drawable.icon_error);
		mIconWorkFolder = mContext.getResources().getDrawable(R.drawable.work_folder);
		/**
		 * Set Button Command	
		 * */
		Button btnDel = (Button) toolCommand.findViewById(R.id.btn_delete);
		btnDel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				_doDelete();
			}
		});
		Button btnDownLoad = (Button) toolCommand.findViewById(R.id.btn_download);
		btnDownLoad.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				_doDownload();
			}
		});
		Button btnDownLoadSync = (Button) toolCommand.findViewById(R.id.btn_download_sync);
		btnDownLoadSync.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				_doDownloadSync();
			}
		});
		Button btnUpLoad = (Button) toolCommand.findViewById(R.id.btn_upload);
		btnUpLoad.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				_doUpload();
			}
		});
		Button btnMoveFolder = (Button) toolCommand.findViewById(R.id.btn_movefolder);
		btnMoveFolder.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				_doMoveFolderCommand();
			}
		});
	}

	/**
	 * Returns the _id of the last pushed folder, or 0 at the root when the stack is empty; with
	 * stack [5, 9] it returns 9.
	 */
	public long getCurrentFolder() {
		return mListFolder.size() > 0 ? mListFolder.get(mListFolder.size() - 1) : 0;
	}

	/**
	 * Looks up the provider row for getCurrentFolder and returns its resourceid column. It returns
	 * null at the root, when the row is missing or when the query throws, and callers treat a null
	 * or empty id as the root.
	 */
	public String getCurrentFolderID() {
		try {
			long id = getCurrentFolder();
			if (id > 0) {
				ContentResolver cr = mContext.getContentResolver();
				Cursor c = cr.query(ContentUris.withAppendedId(
						GData.GDocs.CONTENT_URI, id), null, null, null, null);
				if (c.moveToFirst()) {
					String folderid = c.getString(c
							.getColumnIndex("resourceid"));
					c.close();
					return folderid;
				}
				c.close();
			}
		} catch (Exception e) {
			Log.e("GDocs", e.getMessage());
		}
		return null;
	}

	/**
	 * Appends the separator and the title of each folder on the stack in order; with header string
	 * H and folders titled A then B the result is H/A/B. Rows that no longer exist are skipped
	 * without a gap marker.
	 */
	public String getFolderPath() {
		String strpath = mContext.getString(R.string.doc_header);
		/**
		 * Query Path
		 * */
		for (long id : mListFolder) {
			ContentResolver cr = mContext.getContentResolver();
			Cursor c = cr.query(ContentUris.withAppendedId(
					GData.GDocs.CONTENT_URI, id), null, null, null, null);
			if (c.moveToFirst()) {
				String title = c
						.getString(c.getColumnIndex("title"));
				strpath += File.separator;
				strpath += title;
			}
			c.close();
		}
		return strpath;
	}

	/**
	 * Returns null rather than an empty array at the root, so a caller restoring it must check for
	 * null first.
	 */
	public long[] getFolderList() {
		if (mListFolder.size() == 0)
			return null;
		long[] list = new long[mListFolder.size()];
		int i = 0;
		for(long id:mListFolder) {
			list[i++] = id;
		}
		return list;
	}

	/**
	 * Appends to the existing stack instead of replacing it, so it expects an empty stack; list
	 * must be non-null. The cursor is reloaded without asking the service for a server refresh.
	 */
	public void setFolderList(long[] list) {
		for(long id:list) {
			mListFolder.add(id);
		}
		_doRefreshCursor(false);
	}
	/**
	 * Check Folder Back is Enable
	 * */
	public boolean isBackEnable() {
		return mListFolder.size() > 0;
	}
	/**
	 * Goto Back Folder
	 * */
	public boolean gotoBack() {
		if (!isBackEnable())
			return false;
		// Pops the current folder and reloads without a server refresh.
		mListFolder.remove(mListFolder.size() - 1);
		_doRefreshCursor(false);
		return true;
	}
	/**
	 * Change Current Folder
	 * */
	public void gotoFolder(long id) {
		// Ids of zero or below reset navigation to the root; in both branches a server refresh of
		// the new folder is requested.
		if(id <= 0) {
			mListFolder.clear();
			_doRefreshCursor(true);
		}
		else  {
			mListFolder.add(id);
			_doRefreshCursor(true);
		}
	}
	/**
	 * Set Sort Order
	 * **/
	public void setSortOrder(int sortorder, boolean refresh) {
		// sortorder indexes docSortOrder and is not range-checked, so only 0 to 2 are valid: 0
		// newest first, 1 by title, 2 by type then title, with ties broken by _id.
		mSortOrder = sortorder;
		if(refresh)
			_doRefreshCursor(false);
	}
	/**
	 * Get Sort Order
	 * **/
	public int getSortOrder() {
		return mSortOrder;
	}
	/***
	 * Refresh Cursor
	 * 
	 * */
	public void _doRefreshCursor(boolean refresh) {
		// Selected ids belong to the listing being replaced, so they are dropped before the new
		// query.
		_doSelectClear();
		/**
		 * Query Current Folder ID
		 * */
		Cursor c;
		String folderid = getCurrentFolderID();
		// At the root the provider's default selection is used; otherwise rows are filtered by the
		// folder's resourceid.
		if(TextUtils.isEmpty(folderid)) {
			c = front.getActivity().managedQuery(GData.GDocs.CONTENT_URI, null,
					GData.GDocs.DEFAULT_SELECT,
				null, docSortOrder[mSortOrder]);
		}
		else {
			c = front.getActivity().managedQuery(GData.GDocs.CONTENT_URI, null,
					"folderid=?",
					new String[] { folderid }, docSortOrder[mSortOrder]);
		}
		changeCursor(c);
		// When refresh is set, GDataService is asked to resync this folder, with null passed at
		// the root.
		if(refresh)
			GDataService.commandDocRefresh(mContext, folderid);
	}
	/**
	 * Return selected item list
	 * */
	public final long[] getSelected() {
		// Returns null instead of an empty array when nothing is selected; the order follows
		// HashMap iteration, not list position.
		if (mMapSelect.size() == 0)
			return null;
		long[] list = new long[mMapSelect.size()];
		int i = 0;
		for(long k:mMapSelect.keySet())
			list[i++] = k;
		return list;
	}
	/**
	 * Set selected item list
	 * */
	public final void setSelected(long[] list) {
		// The map stores each id as both key and value and serves as a set. Replacing its contents
		// here shows or hides the toolbar, but rows are not redrawn.
		mMapSelect.clear();
		for(long k:list)
			mMapSelect.put(k, k);
		setToolCommand();
	}
	/***
	 * Ask for sync download or a document download format
	 * @param id
	 * @param title
	 */
	private final void doDocDownload(final long id, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// The chooser has one more entry than formatDocument: index 0 is sync download and index i
		// maps to formatDocument[i-1]. With two formats, a tap on index 2 downloads the second
		// format.
		final CharSequence[] list = new CharSequence[GDataDocs.formatDocument.length + 1];
		String strSync = mContext.getString(R.string.menu_syncdownload);
		int i=0;
		list[i++] = strSync;
		for(CharSequence c:GDataDocs.formatDocument)
			list[i++] = c;
		DialogInterface.OnClickListener _listenDocDown = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(which == 0)
					doSyncDownload(id);
				else
					downloadWithFormat(id, list[which].toString());
			}
		};
		builder.setTitle("Download - " + title);
		builder.setItems(list, _listenDocDown);
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Select or Unselect item by position
	 * */
	private final void toggleSelect(int pos) {
		// Positions from pointToPosition can be out of range, and those are ignored.
		if (pos < 0 || pos >= getCount())
			return;
		long id = getItemId(pos);
		GDocInfo info = getItemSimpleInfo(id);
		// folders (doctype 0) can not be selected
		if (info.doctype != GEntryDoc.docFolder) {
			// Adds or removes the id; notifyDataSetChanged then makes bindView redraw the check
			// icons.
			if (!mMapSelect.containsKey(id))
				mMapSelect.put(id, id);
			else
				mMapSelect.remove(id);
			setToolCommand();
			notifyDataSetChanged();
		}
	}

	/**
	 * Query select item by ID
	 * */
	private final boolean isSelected(long id) {
		return mMapSelect.containsKey(id);
	}
	/**
	 * Query is select mode ??
	 * 
	 * */
	private final boolean isSelectMode() {
		// Select mode is just a non-empty selection, and the toolbar is visible exactly while it
		// holds.
		return mMapSelect.size() > 0;
	}

	/**
	 * Set tool command visible
	 * */
	private final void setToolCommand() {
		toolCommand.setVisibility(isSelectMode() ? View.VISIBLE : View.GONE);
	}

	/**
	 * A folder tap pushes the folder onto the stack. A Google document opens in TextEditor when
	 * stored locally and otherwise offers the download chooser. Other types open by MIME type when
	 * local, or start a download when only remote. Any exception is swallowed, so a failed lookup
	 * makes the tap do nothing.
	 */
	private final AdapterView.OnItemClickListener mItemClickListen = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				final long id) {
			try {
				GDocInfo info = getItemSimpleInfo(id);
				switch (info.doctype) {
				case GEntryDoc.docFolder:
					gotoFolder(id);
					break;
				case GEntryDoc.docDocument:
					if(info.bFileLocal)
						mContext.startActivity(TextEditor.getIntentEdit(mContext, id));
					else
						doDocDownload(id, info.title);
					break;
				default:
					if(info.bFileLocal) {
						File file = new File(info.localfile);
						if(file.exists()) {
							String mimetype = FileUtil.getMIMEType(file);
							if(TextUtils.isEmpty(mimetype)) {
								ToastShow(R.string.error_file_not_available);
							}
							else if(mimetype.equals("text/plain")) {
								TextEditor.doIntentViewFile(mContext, file);
							}
								
							else if(mimetype.equals("application/zip")) {
								// A zip file is not opened; the listing instead jumps to the
								// directory that holds it through front.gotoPath.
								String path = getFileDirectory(id);
								if(!TextUtils.isEmpty(path))
									front.gotoPath(path);
							}
							
							else if(!FileUtil.intentWithFileActionView(mContext, file)) {
								ToastShow(R.string.error_file_not_available);
							}
						}
					}
					else if(info.bFileRemote) {
						switch(info.doctype) {
						case GEntryDoc.docDocument:
						case GEntryDoc.docPresentation:
						case GEntryDoc.docForm:
						case GEntryDoc.docSpreadSheet:
							// A null format makes doDownload show the export format chooser for
							// this type.
							doDownload(id, null);
							break;
						default:
							ToastShow(R.string.info_download_pic);
							break;
						}
					}
				}

			} catch (Exception e) {
			}
		}
	};

	/**
	 * Touches with x under 60 pixels fall on the check box strip. ACTION_DOWN there is consumed so
	 * the list does not start an item click, and ACTION_UP toggles the row under the finger.
	 * Returning false elsewhere leaves scrolling and clicks to the ListView.
	 */
	private final View.OnTouchListener mTouchListen = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {

			try {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (event.getX() < 60)
						return true;
					break;
				case MotionEvent.ACTION_UP:
					// touches in the left check box area toggle selection
					if (event.getX() < 60) {
						int position = mView.pointToPosition((int) event.getX(),
								(int) event.getY());

						if (position >= 0 && position < getCount()) {
							toggleSelect(position);
						}
						return true;
					}
				}
			} catch (Exception e) {
			}
			return false;
		}
	};

	
	private void downloadFormatSelect(final CharSequence[] list,
			final long id, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(title);
		// -1 starts the single-choice list with nothing checked; picking an item starts the
		// download and closes the dialog at once.
		builder.setSingleChoiceItems(list, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						downloadWithFormat(id, list[item].toString());
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void downloadRaw(long id) {
		GDocInfo info = getItemSimpleInfo(id);
		// Google documents go through the sync download command and all other types through plain
		// download; no format is sent.
		mContext.startService(
				new Intent(mContext, GDataService.class)
				.putExtra("command", info.doctype == GEntryDoc.docDocument
						? GDataService.CMD_DOCS_DOWNLOAD_SYNC : GDataService.CMD_DOCS_DOWNLOAD)
				.putExtra("_id", id));
	}

	private void downloadWithFormat(long id, String format) {
		// The chosen export format travels in the workparam extra.
		mContext.startService(new Intent(mContext, GDataService.class)
				.putExtra("command", GDataService.CMD_DOCS_DOWNLOAD)
				.putExtra("_id", id)
				.putExtra("workparam", format));
	}
	
	private void ToastShow(int id) {
		Toast.makeText(mContext, id, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Network is checked first and external storage second. A toast is shown for the first one
	 * missing and false is returned; a flag set to false skips its check.
	 */
	private boolean checkNetExternal(boolean net, boolean ext) {
		if(net && !NetUtil.isNetworkConnected(mContext)) {
			ToastShow(R.string.error_network_noconnection);
			return false;
		}
		if(ext && !FileUtil.isExternalMounted()) {
			ToastShow(R.string.error_external_unmounted);
			return false;
		}
		return true;
	}
	/**
	 * public Command
	 * */
	public void doDownload(long id, String format) {
		
		if(!checkNetExternal(true, true))
			return;
		// A non-null format skips the chooser and goes through downloadRaw, which does not forward
		// the format. With null, the chooser for the item's type is shown, folders do nothing and
		// other types download directly.
		if(format != null)
			downloadRaw(id);
		else {
			GDocInfo info = getItemSimpleInfo(id);
			if(info == null)
				return;
			switch (info.doctype) {
			case GEntryDoc.docPresentation:
			case GEntryDoc.docForm:
				downloadFormatSelect(
						GDataDocs.formatPresentation, id, info.title);
				break;
			case GEntryDoc.docSpreadSheet:
				downloadFormatSelect(GDataDocs.formatSpreadSheet, id,
						info.title);
				break;
			case GEntryDoc.docDocument:
				downloadFormatSelect(GDataDocs.formatDocument, id,
						info.title);
				break;
			case GEntryDoc.docFolder:
				break;
			default:
				downloadRaw(id);
			}
		}
	}
	
	/**
	 * Row id of the last context menu, set in doCreateContextMenu; doDeleteLink and doDelete act
	 * on it, so they only make sense after a menu was built.
	 */
	private long mLastItem;

	/**
	 * Removes only the provider row; no service command is sent.
	 */
	public void doDeleteLink() {
		mContext.getContentResolver().delete(
				ContentUris.withAppendedId(GData.GDocs.CONTENT_URI, mLastItem),
				null, null);
	}
	public void doDelete(boolean bLocal, boolean bRemote) {
		// Argument order matters: remote deletion needs the network, and local deletion needs
		// external storage.
		if(checkNetExternal(bRemote, bLocal))
			GDataService.commandDocDelete(mContext, mLastItem, bRemote, bLocal);
	}
	
	/**
	 * Returns false when the row has no local path, the file is gone, or it is larger than
	 * GDataDocs.MAX_FILE_UPLOAD. Only the size case shows a toast, and only when bmsg is set.
	 */
	private final boolean _checkFileUpload(long id, boolean bmsg) {
		GDocInfo info = getItemSimpleInfo(id);
		if(TextUtils.isEmpty(info.localfile))
			return false;
		else {
			File file = new File(info.localfile);
			if(!file.exists())
				return false;
			// upload size limit: 5 MB
			if(file.length() > GDataDocs.MAX_FILE_UPLOAD) {
				String msg = String.format(mContext.getResources().getString(
					R.string.error_too_large_file), info.title);
				if(bmsg)
					Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
				return false;
			}
		}
		return true;
	}
	/**
	 * Creates a new remote copy, while doUpdate below replaces an existing one; both run the same
	 * network, storage and size checks.
	 */
	public void doUpload(long id) {
		if(checkNetExternal(true, true) && _checkFileUpload(id, true))
			GDataService.commandDocUpload(mContext, id);
	}
	public void doUpdate(long id) {
		if(checkNetExternal(true, true) && _checkFileUpload(id, true))
			GDataService.commandDocUpdate(mContext, id);
	}
	private final void _doMoveFolderCommand() {
		// The dialog lists remote folder names from the service, and the tapped index is turned
		// back into a folder id by getRemoteDocsFolderID.
		String items[] = GDataService.getRemoteDocsFolder(mContext);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getResources().getString(
			R.string.app_select_remote_docfolder));
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	String folderid = GDataService.getRemoteDocsFolderID(mContext, item);
		    	// Each selected id gets its own move command, and then the selection is cleared
		    	// and the toolbar hidden.
		    	for(long id:mMapSelect.keySet()) {
		    		GDataService.commandDocMoveFolder(mContext, id, folderid);
		    	}
		    	mMapSelect.clear();
				setToolCommand();
				notifyDataSetChanged();
		    }
		});
		builder.create().show();
	}
	public void doMoveFolder(long id) {
		// Any selection is replaced with this single id, so the shared move dialog, which works on
		// the whole selection, moves just this item.
		mMapSelect.clear();
		mMapSelect.put(id, id);
		setToolCommand();
		notifyDataSetChanged();
		_doMoveFolderCommand();
	}
	
	/**
	 * Returns the parent directory of the local file, e.g. /x/y/z.zip gives /x/y. Returns null
	 * when the item is not local, the lookup fails, or the only separator is at index 0.
	 */
	public String getFileDirectory(long id) {
		GDocInfo info = getItemSimpleInfo(id);
		if(info != null && info.bFileLocal) {
			int nFind = info.localfile.lastIndexOf(File.separator);
			if(nFind > 0) {
				return info.localfile.substring(0, nFind);
			}
		}
		return null;
	}
	private Intent getIntentEditTitle(long id) {
		return new Intent(mContext, EditTitle.class)
		.setAction(Intent.ACTION_EDIT)
		.setData(ContentUris.withAppendedId(GData.GDocs.CONTENT_URI, id));
	}
	/**
	 * getItemCursor has already moved to the first row, so linkalternate is read directly; a
	 * missing row makes getString throw.
	 */
	public Intent getIntentBrowser(GDocInfo info) {
		Cursor c = getItemCursor(info.id);
		String strurl = c.getString(c.getColumnIndex("linkalternate"));
		c.close();
		return new Intent(Intent.ACTION_VIEW, Uri
				.parse(strurl));
	}
	private final void _doDelete() {
		if(mMapSelect.size() == 0)
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.app_doc_delete);
		// The entries of R.array.doc_delete must follow the order mDeleteClick expects: both,
		// remote, local, link.
		builder.setItems(R.array.doc_delete, mDeleteClick);
		builder.create().show();
	}
	private final DialogInterface.OnClickListener mDeleteClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			boolean bRemote = false, bLocal = false;
			switch(which) {
			case 0: // Local / Remote
				bRemote = true;
				bLocal = true;
				break;
			case 1: // Remote
				bRemote = true;
				bLocal = false;
				break;
			case 2: // Local
				bRemote = false;
				bLocal = true;
				break;
			// Link removal deletes provider rows only, and only for local-only items; selected
			// items with a remote copy are left untouched.
			case 3: // Link
				for (long id : mMapSelect.keySet()) {
					GDocInfo info = getItemSimpleInfo(id);
					if(info.bFileLocal && !info.bFileRemote) {
						mContext.getContentResolver().delete(
							ContentUris.withAppendedId(GData.GDocs.CONTENT_URI, id),
							null, null);
					}
				}
				_doSelectClear();
				return;
			// Any other index, such as a cancel entry, returns with the selection kept.
			default:
				return;
			}
			// Cases 0 to 2 reach this loop and send one delete command per selected id with the
			// chosen flags.
			for(long id:mMapSelect.keySet()) {
				GDataService.commandDocDelete(mContext, id, bRemote, bLocal);
			}
			_doSelectClear();
		}
	};
	private final void _doUpload() {
		if(mMapSelect.size() == 0)
			return;
		if(!checkNetExternal(true, true))
			return;
		for (long id : mMapSelect.keySet()) {
			GDocInfo info = getItemSimpleInfo(id);
			if (_checkFileUpload(id, true)) {
				// Items present on both sides update the remote copy and local-only items upload
				// as new; remote-only items and files failing the size check are skipped.
				if (info.bFileBoth)
					GDataService.commandDocUpdate(mContext, id);
				else if (info.bFileLocal)
					GDataService.commandDocUpload(mContext, id);
			}
		}
		_doSelectClear();
	}
	private final void _doDownload() {
		if(mMapSelect.size() == 0)
			return;
		if(!checkNetExternal(true, true))
			return;
		// Each format-exported type opens its own chooser dialog, which captures that item's id,
		// so several dialogs can stack. Other remote types download directly, and folders and
		// local-only items are skipped.
		for (final long id : mMapSelect.keySet()) {
			GDocInfo info = getItemSimpleInfo(id);
			if(info == null)
				continue;
			if (info.bFileRemote) {
				switch (info.doctype) {
				case GEntryDoc.docFolder:
					continue;
				case GEntryDoc.docPresentation:
				case GEntryDoc.docForm:
					downloadFormatSelect(
							GDataDocs.formatPresentation, id, info.title);
					break;
				case GEntryDoc.docSpreadSheet:
					downloadFormatSelect(GDataDocs.formatSpreadSheet, id,
							info.title);
					break;
				case GEntryDoc.docDocument:
					downloadFormatSelect(GDataDocs.formatDocument, id,
							info.title);
					break;
				default:
					downloadRaw(id);
					continue;
				}

			}
		}
		// The selection is cleared at once, while any open chooser dialogs still hold their own
		// ids.
		_doSelectClear();
	}
	public void doSyncDownload(long id) {
		GDataService.commandDocDownladSync(mContext, id);
	}
	private final void _doDownloadSync() {
		// The network check runs before the empty check, so a toast can appear with nothing
		// selected. Only Google documents are queued, and other items are skipped without notice.
		if(!checkNetExternal(true, true))
			return;
		if(mMapSelect.size() == 0)
			return;
		for (long id : mMapSelect.keySet()) {
			GDocInfo info = getItemSimpleInfo(id);
			if(info.doctype == GEntryDoc.docDocument)
				GDataService.commandDocDownladSync(mContext, id);
		}
		_doSelectClear();
	}
	/**
	 * Skips the toolbar update and redraw when nothing was selected.
	 */
	private final void _doSelectClear() {
		if (mMapSelect.size() > 0) {
			mMapSelect.clear();
			setToolCommand();
			notifyDataSetChanged();
		}
	}

	/***
	 * View bind create and bind
	 * 
	 */
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater li = LayoutInflater.from(context);
		// Inflated without a parent; bindView sets every field it uses, so a recycled view is
		// fully reset.
		return li.inflate(R.layout.gdocs_item, null);
	}

	public void bindView(View view, Context context, Cursor cursor) {
		TextView title = (TextView) view.findViewById(R.id.title);
		TextView info = (TextView) view.findViewById(R.id.info);
		ImageView doctype = (ImageView) view.findViewById(R.id.doctype);
		ProgressBar working = (ProgressBar) view.findViewById(R.id.working);
		ImageView workstate = (ImageView) view.findViewById(R.id.workstate);
		ImageView imagecheck = (ImageView) view.findViewById(R.id.imagecheck);
		GDocInfo item = new GDocInfo(cursor);
		// The check box is made INVISIBLE for folders rather than GONE, so folder rows keep the
		// same alignment.
		if (item.doctype == GEntryDoc.docFolder)
			imagecheck.setVisibility(View.INVISIBLE);
		else {
			imagecheck
					.setImageDrawable(isSelected(item.id) ? mIconCheck
							: mIconUnCheck);
			imagecheck.setVisibility(View.VISIBLE);
		}
		// Folders keep full alpha and the file_both colour. Otherwise: both copies and checked
		// give 255/file_both; both unchecked or local only give 192/file_local; remote only gives
		// 128/file_net; neither gives 64/file_no.
		int nAlpha = 255;
		int clrText = context.getResources().getColor(R.color.file_both);
		if (item.doctype != GEntryDoc.docFolder) {
			if(item.bFileBoth) {
				if(item.bChecked) {
					nAlpha = 255;
					clrText = context.getResources().getColor(R.color.file_both);
				}
				else {
					nAlpha = 192;
					clrText = context.getResources().getColor(R.color.file_local);
				}
			}
			else if(item.bFileLocal) {
				nAlpha = 192;
				clrText = context.getResources().getColor(R.color.file_local);
			}
			else if(item.bFileRemote) {
				nAlpha = 128;
				clrText = context.getResources().getColor(R.color.file_net);
			}
			else {
				nAlpha = 64;
				clrText = context.getResources().getColor(R.color.file_no);
			}
		}
		Drawable drawIcon = context.getResources().getDrawable(drawID[item.doctype]);
		/*
		 * Icon Load
		 * */
		if(item.doctype == GEntryDoc.docFile && item.bFileLocal) {
			File file = new File(item.localfile);
			if(file.exists())
				drawIcon = FileIconLoad.IconLoad(mContext, file);
		}
		// mutate gives this drawable its own state, so changes to it do not spread to other
		// drawables loaded from the same resource.
		drawIcon.mutate();
		doctype.setImageDrawable(drawIcon);
		doctype.setAlpha(nAlpha);
		title.setText(item.title);
		title.setTextColor(clrText);
		info.setText(FileUtil.toLocalTimeString(item.updated));
		info.setTextColor(clrText);
		// workstate picks the indicator: STATE_RUNNING shows the progress bar, command states and
		// failure show a matching icon, and any other value hides both.
		switch (item.workstate) {
		case GDataService.CMD_DOCS_DELETE:
			working.setVisibility(View.GONE);
			workstate.setVisibility(View.VISIBLE);
			workstate.setImageDrawable(mIconDelete);
			break;
		case GDataService.STATE_FAILED:
			working.setVisibility(View.GONE);
			workstate.setVisibility(View.VISIBLE);
			workstate.setImageDrawable(mIconFail);
			break;
		case GDataService.CMD_DOCS_UPLOAD:
		case GDataService.CMD_DOCS_UPDATE:
		// 202 shares the upload icon with the upload and update commands.
		case 202:
			working.setVisibility(View.GONE);
			workstate.setVisibility(View.VISIBLE);
			workstate.setImageDrawable(mIconUpload);
			break;
		case GDataService.CMD_DOCS_DOWNLOAD:
		case GDataService.CMD_DOCS_DOWNLOAD_SYNC:
			working.setVisibility(View.GONE);
			workstate.setVisibility(View.VISIBLE);
			workstate.setImageDrawable(mIconDownload);
			break;
		case GDataService.STATE_RUNNING:
			working.setVisibility(View.VISIBLE);
			workstate.setVisibility(View.GONE);
			break;
		case GDataService.CMD_DOCS_MOVEFOLDER:
			working.setVisibility(View.GONE);
			workstate.setVisibility(View.VISIBLE);
			workstate.setImageDrawable(mIconWorkFolder);
			break;
		default:
			working.setVisibility(View.GONE);
			workstate.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void changeCursor(Cursor cursor) {
		// The header is recomputed from the folder stack on every cursor swap, so navigation must
		// update mListFolder before a new cursor arrives.
		mHeader.setText(getFolderPath());
		// The old cursor is closed here, so the activity must not requery it any more.
		if (getCursor() != null)
			front.getActivity().stopManagingCursor(getCursor());
		super.changeCursor(cursor);
	}
	
	public void doDocsRefresh(boolean bResume) {
		GDataService.commandDocRefresh(mContext, getCurrentFolderID());
	}

	public void doDocsNewItem() {
		// New items need external storage only. New folders need the network only and are created
		// inside the current remote folder, or with null at the root.
		if(checkNetExternal(false, true))
			TextEditor.doIntentInsert(mContext);
	}
	public void doDocsNewFolder(String title) {
		if(checkNetExternal(true, false))
			GDataService.commandDocCreateFolder(mContext, title, 
					getCurrentFolderID());
	}

	public static Uri getItemUri(long id) { 
		return ContentUris.withAppendedId(GData.GDocs.CONTENT_URI, id);
	}
	/**
	 * Moves to the first row before returning; the caller owns the cursor and must close it.
	 */
	public Cursor getItemCursor(long id) {
		Cursor c = mContext.getContentResolver().query(getItemUri(id), null, null, null, null);
		c.moveToFirst();
		return c;
	}
	/**
	 * Returns null when the query or the GDocInfo construction throws, for instance on a missing
	 * row; the cursor is closed on both paths.
	 */
	public GDocInfo getItemSimpleInfo(long id) {
		Cursor c = null;
		try {
			c = getItemCursor(id);
			if (c == null)
				return null;
			GDocInfo info = new GDocInfo(c);
			c.close();
			return info;
		} catch (Exception e) {
			if (c != null)
				c.close();
			return null;
		}
	}

	public void doCreateContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Stored for the later delete calls, which read mLastItem rather than the menu item.
		mLastItem = mi.id;
		GDocInfo info = getItemSimpleInfo(mi.id);
		if (info != null) {
			menu.setHeaderTitle(info.title);
			// Remote items get a browser view entry; remote Google documents that also have a
			// local copy get the editor entry too.
			if(info.bFileRemote) {
				switch(info.doctype) {
				case GEntryDoc.docDocument:
					if(info.bFileLocal)
						menu.add(R.id.menu_group_edit,
							R.id.menu_view_sync, 0, R.string.menu_view_sync)
							.setIntent(TextEditor.getIntentEdit(mContext, mi.id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					break;
				default:
					break;
				}
				menu.add(R.id.menu_group_edit,
						R.id.menu_view_browser, 0, R.string.menu_view_browser)
						.setIntent(getIntentBrowser(info).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
			if(info.bFileLocal)
				menu.add(R.id.menu_group_edit, 
						R.id.menu_file_directory, 0, R.string.menu_file_directory);
			/**
			 * Download / Upload
			 * */
			switch (info.doctype) {
			case GEntryDoc.docDocument: {
				if (info.bFileRemote) {
					menu.add(R.id.menu_group_down, 
						R.id.menu_syncdownload, 0, R.string.menu_syncdownload);
					menu.add(R.id.menu_group_down,
						R.id.menu_download, 0, R.string.menu_download);
				}
				// Update is offered only while workstate is zero or below.
				if(info.bFileLocal && info.workstate <= 0)
					menu.add(R.id.menu_group_upload, 
							R.id.menu_update, 0, R.string.menu_update);
			}
			break;
			case GEntryDoc.docPresentation:
			case GEntryDoc.docForm:
			case GEntryDoc.docSpreadSheet:
			case GEntryDoc.docPdf:
			case GEntryDoc.docFile:
				// The size check runs with bmsg false so building the menu never shows a toast;
				// upload is offered only for local-only files that pass it.
				if(_checkFileUpload(mi.id, false) && info.bFileLocal && !info.bFileRemote)
					menu.add(R.id.menu_group_upload, 
						R.id.menu_upload, 0, R.string.menu_upload);
				if (info.bFileRemote)
					menu.add(R.id.menu_group_down,
						R.id.menu_download, 0, R.string.menu_download);
				break;
			}
			// Move and edit title are added for every item; the delete submenu lists each variant
			// the item's copies allow, plus cancel.
			menu.add(R.id.menu_group_edit, 
					R.id.menu_docs_movefolder, 0, R.string.menu_docs_movefolder);
			menu.add(R.id.menu_group_edit,
					R.id.menu_edit_title, 0, R.string.menu_edit_title)
					.setIntent(getIntentEditTitle(info.id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			SubMenu m = menu.addSubMenu(R.string.menu_delete);
			if(info.bFileBoth) {
				m.add(R.id.menu_group_delete, 
						R.id.menu_delete_both, 0, R.string.menu_delete_both);
			}
			if(info.bFileLocal) {
				m.add(R.id.menu_group_delete, 
						R.id.menu_delete_local, 0, R.string.menu_delete_local);
			}
			if(info.bFileRemote) {
				m.add(R.id.menu_group_delete, 
						R.id.menu_delete_remote, 0, R.string.menu_delete_remote);
			}
			if(info.bFileLocal & !info.bFileRemote) {
				m.add(R.id.menu_group_delete,
						R.id.menu_delete_link, 0, R.string.menu_delete_link);
			}
			m.add(R.id.menu_group_delete,
					R.id.menu_delete_cancel, 0, R.string.menu_delete_cancel);
		}
	}
}
