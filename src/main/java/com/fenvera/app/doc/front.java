/*
 * Hosts a three-tab screen for documents, pictures (albums and their pictures) and local files,
 * each tab backed by its own adapter that owns its list, grid and actions. The activity routes
 * option and context menu picks to the adapter of the current tab and opens EditTitle screens
 * whose results come back through request codes. Sort orders live in shared preferences, while the
 * tab, folders, album, refresh flags and selections are saved and restored across recreation.
 * Content observers trigger service refreshes and toggle progress bars, and static helpers reach
 * the most recently created instance through mThis. A check for a bindable key service picks the
 * layout and hides the remove-ads item.
 */
package com.fenvera.app.doc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.fenvera.gdata.GDataService;
import com.fenvera.provider.GData.GAlbum;
import com.fenvera.provider.GData.GDocs;
import com.fenvera.provider.GData.GPics;
import com.fenvera.provider.GData.GUsers;
import com.fenvera.util.FileUtil;
import com.fenvera.util.NetUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public final class front extends Activity {
	
	/**
	 * Preferences file shared by the instance code (sort orders) and the static version-notes
	 * check, which stores its seen flags here too.
	 */
	private static final String prefName = "pref";
	private static final String keyDocsSortOrder = "docorder";
	private static final String keyFilesSortOrder = "fileorder";
	
	/**
	 * Id passed to showDialog and answered by onCreateDialog; the framework keeps and reuses the
	 * dialog built for it.
	 */
	private static final int DIALOG_KEY = 100;
	
	private TabHost		mTabMain;
	private ListView	mDocsView;
	private GDocsAdapter mDocsAdapter;
	private ListView	mFileView;
	private FileListAdapter mFileAdapter;
	private ListView	mAlbumView;
	private GridView	mPicsGrid;
	private AlbumAdapter mAlbumAdapter;
	private SharedPreferences	mPrefer;
	private TextView	mDocHeader;
	private TextView	mPicHeader;
	private ProgressBar	mDocsProgress;
	private ProgressBar	mPicsProgress;
	/**
	 * Index into R.array.file_sort; onCreate loads it from preferences and resets any stored value
	 * of 4 or more to 0.
	 */
	private int			mFilesOrder = 0;
	
	/**
	 * Set in onCreate to the most recently created instance; the static helpers dereference it, so
	 * they need an activity to have been created first.
	 */
	private static front	mThis;
	
	/**
	 * Fires when account rows change and asks the service to refresh documents and pictures;
	 * registered in onCreate after both adapters exist.
	 */
	private final ContentObserver mUserObserver = new ContentObserver(new Handler()) {		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			if (mDocsAdapter != null)
				GDataService.commandDocRefresh(getBaseContext(), null);
			if (mAlbumAdapter != null)
				GDataService.commandPicRefresh(getBaseContext(), false, true);
		}
	};
	
	/**
	 * Shows the documents progress bar while the service reports a documents refresh in progress
	 * and hides it otherwise.
	 */
	private final ContentObserver mDocsRefresh = new ContentObserver(new Handler()) {		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			if (mDocsProgress != null) {
				mDocsProgress.setVisibility(GDataService.isDocsRefreshWork() ? View.VISIBLE : View.GONE);
			}
		}
	};
	
	/**
	 * Album and picture refreshes share one progress bar, so it stays visible while either one is
	 * running.
	 */
	private final ContentObserver mAlbumRefresh = new ContentObserver(new Handler()) {		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			if (mPicsProgress != null) {
				mPicsProgress.setVisibility((GDataService.isAlbumRefreshWork() || GDataService.isPicsRefreshWork()) ? View.VISIBLE : View.GONE);
			}
		}
	};
	
	/**
	 * Same rule as the album observer, listening on the pictures refresh URI so the bar also
	 * updates when a picture refresh ends.
	 */
	private final ContentObserver mPicsRefresh = new ContentObserver(new Handler()) {		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			if (mPicsProgress != null) {
				mPicsProgress.setVisibility((GDataService.isAlbumRefreshWork() || GDataService.isPicsRefreshWork()) ? View.VISIBLE : View.GONE);
			}
		}
	};
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Picks the adapter by the identity of the view that was long-pressed; only the four views
		// registered in onCreate can arrive here.
		if (v == mDocsView)
			mDocsAdapter.doCreateContextMenu(menu, menuInfo);
		else if (v == mAlbumView)
			mAlbumAdapter.doCreateContextMenu(menu, menuInfo);
		else if (v == mPicsGrid)
			mAlbumAdapter.doCreateContextMenuPic(getMenuInflater(), menu);
		else if (v == mFileView)
			mFileAdapter.doCreateContextMenu(getMenuInflater(), menu, menuInfo);
	}

	/**
	 * Assumes the item came from one of the registered list or grid views, whose menu info is
	 * AdapterContextMenuInfo; the id is the row id of the pressed entry.
	 */
	private long getCursorId(MenuItem item)
	{
		return ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// Starts as handled; only unmatched ids fall back to the superclass result.
		boolean handle = true;
		switch (item.getItemId())
		{
		case R.id.menu_download:
			mDocsAdapter.doDownload(getCursorId(item), null);
			break;
		case R.id.menu_syncdownload:
			mDocsAdapter.doSyncDownload(getCursorId(item));
			break;
		case R.id.menu_upload:
			mDocsAdapter.doUpload(getCursorId(item));
			break;
		case R.id.menu_update:
			mDocsAdapter.doUpdate(getCursorId(item));
			break;
		case R.id.menu_file_directory:
			// The do/while(false) block only gives the case its own scope for local variables.
			do
			{
				String path = mDocsAdapter.getFileDirectory(getCursorId(item));
				if (!TextUtils.isEmpty(path))
				{
					mFileAdapter.setFolderPath(path, false);
					// Index 2 is the files tab, given the order in which onCreate adds the tabs.
					mTabMain.setCurrentTab(2);
				}
			}while(false);
			break;
		case R.id.menu_docs_movefolder:
			mDocsAdapter.doMoveFolder(getCursorId(item));
			break;
		case R.id.menu_delete_both:
			// Menu ids map to flag pairs: both gives (true, true), local gives (true, false),
			// remote gives (false, true).
			mDocsAdapter.doDelete(true, true);
			break;
		case R.id.menu_delete_local:
			mDocsAdapter.doDelete(true, false);
			break;
		case R.id.menu_delete_remote:
			mDocsAdapter.doDelete(false, true);
			break;
		case R.id.menu_delete_link:
			mDocsAdapter.doDeleteLink();
			break;
		case R.id.menu_album_download:
			mAlbumAdapter.doDownloadAlbum();
			break;
		case R.id.menu_album_upload:
			mAlbumAdapter.doUploadAlbum();
			break;
		case R.id.menu_album_delete:
			mAlbumAdapter.doDeleteAlbum();
			break;
		case R.id.menu_album_uploaddelete:
			mAlbumAdapter.doUploadDeleteAlbum();
			break;
		// These file actions share a single adapter entry point keyed by the menu item id.
		case R.id.menu_file_refresh:
		case R.id.menu_file_upload:
		case R.id.menu_zip:
		case R.id.menu_unzip:
		case R.id.menu_unzip_sub:
		case R.id.menu_file_send:
		case R.id.menu_file_delete:
			mFileAdapter.doCommand(item.getItemId());
			break;
		case R.id.menu_file_rename:
			do
			{
				// Prefills the editor with the current name; the new name comes back through
				// onActivityResult under editTitleFile.
				File file = mFileAdapter.getLastFile();
				EditTitle.doEdit(this, null, file.getName(), editTitleFile, R.string.app_edit_title);
			}while(false);
			break;
		case R.id.menu_zip_sel:
			EditTitle.doEdit(this, null, "", editTitleNewZip, R.string.app_edit_zip);
			break;
		default:
			handle = super.onContextItemSelected(item);
			break;
		}
		
		return handle;
	}
	
	/**
	 * Request codes that pair each EditTitle launch with its branch in onActivityResult.
	 */
	private static final int	editTitleFile = 20;
	private static final int	editTitleNewDirectory = 30;
	private static final int	editTitleNewZip = 40;
	private static final int	editTitleNewDocsFolder = 50;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Every branch acts only on RESULT_OK and reads the entered text from the "title" extra.
		if (requestCode == editTitleFile && resultCode == RESULT_OK)
		{
			try
			{
				File file = mFileAdapter.getLastFile();
				if (file != null)
				{
				    String title = data.getStringExtra("title");
					File folder = new File(mFileAdapter.getFolderPath());
					File filenew = new File(folder, title);
					// renameTo returns false when the rename fails, which shows a toast; the list
					// is refreshed either way.
					if (!file.renameTo(filenew))
						mFileAdapter.ToastText(R.string.error_updatetitle);
					mFileAdapter.Refresh();
				}
			}
			catch(Exception ex){}
		}
		else if (requestCode == editTitleNewDirectory && resultCode == RESULT_OK)
		{
			// Any exception in creating the folder is swallowed and the list is left as it was.
			try
			{
			    String title = data.getStringExtra("title");
				File folder = new File(mFileAdapter.getFolderPath());
				File filenew = new File(folder, title);
				filenew.mkdir();
				mFileAdapter.Refresh();
			}
			catch(Exception ex){}
		}
		else if (requestCode == editTitleNewZip && resultCode == RESULT_OK)
		{
		    String title = data.getStringExtra("title");
			mFileAdapter._doZipSel(title);
		}
		else if (requestCode == editTitleNewDocsFolder && resultCode == RESULT_OK)
		{
		    String title = data.getStringExtra("title");
			mDocsAdapter.doDocsNewFolder(title);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// The options menu is rebuilt on every open: group menutop is removed, then the menu for
		// the current tab is inflated.
		menu.removeGroup(R.id.menutop);
		
		switch(mTabMain.getCurrentTab())
		{
		case 0:
			getMenuInflater().inflate(R.menu.menu_docs, menu);
			// New folder is offered only while a network connection is reported.
			if (!NetUtil.isNetworkConnected(this))
				menu.removeItem(R.id.menu_docs_newfolder);
			break;
		case 1:
			// With the picture grid visible an album is open, so picture actions are shown;
			// otherwise album actions are shown.
			if (mPicsGrid.getVisibility() == View.VISIBLE)
				getMenuInflater().inflate(R.menu.menu_pics, menu);
			else
				getMenuInflater().inflate(R.menu.menu_album, menu);
			break;
		case 2:
			getMenuInflater().inflate(R.menu.menu_file, menu);
			break;
		}
		
		// When the key service check succeeds the remove-ads entry is dropped from whichever menu
		// was inflated.
		if (checkDocsPicsKeyInstall(this))
			menu.removeItem(R.id.menu_remove_ads);
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handle = true;
		switch (item.getItemId()) {
		case R.id.menu_docs_newitem:
			mDocsAdapter.doDocsNewItem();
			break;
		case R.id.menu_docs_newfolder:
			EditTitle.doEdit(this, null, "", editTitleNewDocsFolder, R.string.app_edit_folder);
			break;
		case R.id.menu_docs_refresh:
			mDocsAdapter.doDocsRefresh(false);
			break;
		case R.id.menu_pics_refresh:
			mAlbumAdapter.doRefreshAlbumCurrent();
			break;
		case R.id.menu_album_refresh:
			GDataService.commandPicRefresh(this, true, true);
			break;
		case R.id.menu_album_create:
			mAlbumAdapter.doCreateAlbum();
			break;
		case R.id.menu_docs_sort:
			do
			{
				// Single-choice dialog preselects the current order; choosing a different index
				// saves it to preferences and applies it, while choosing the same one only closes
				// the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.menu_sort);
				builder.setSingleChoiceItems(R.array.doc_sort, mDocsAdapter.getSortOrder(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
					    if (item != mDocsAdapter.getSortOrder())
					    {
    						Editor ed = mPrefer.edit();
    						ed.putInt(keyDocsSortOrder, item);
    						ed.commit();
    						mDocsAdapter.setSortOrder(item, true);
					    }
					    dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}while(false);
			break;
		case R.id.menu_file_directory:
			EditTitle.doEdit(this, null, "", editTitleNewDirectory, R.string.app_edit_directory);
			break;
		case R.id.menu_file_sort:
			do
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.menu_sort);
				// Like the documents sort, but the field is updated too, because it is the value
				// preselected the next time this dialog opens.
				builder.setSingleChoiceItems(R.array.file_sort, mFilesOrder, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
					    if (item != mFilesOrder)
					    {
    					    mFilesOrder = item;
    						Editor ed = mPrefer.edit();
    						ed.putInt(keyFilesSortOrder, mFilesOrder);
    						ed.commit();
    						mFileAdapter.setSortOrder(mFilesOrder);
					    }
					    dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}while(false);
			break;
		case R.id.menu_file_refresh:
			mFileAdapter.doCommand(item.getItemId());
			break;
		case R.id.menu_account:
			_doAccount();
			break;
		case R.id.menu_help:
			_doHelp();
			break;
		case R.id.menu_remove_ads:
			// Shows the dialog built by onCreateDialog for DIALOG_KEY.
			showDialog(DIALOG_KEY);
			break;
		default:
			handle = super.onOptionsItemSelected(item);
			break;
		}
		return handle;
	}

	/**
	 * Static cache of the key check: once a bind succeeds it stays true for the life of the
	 * process, while a failed check is tried again on every call.
	 */
	private static boolean	isKeyService = false;
	
	/**
	 * Bundle keys used by onSaveInstanceState, onCreate and onRestoreInstanceState.
	 */
	private static final String keyTab = "tab";
	private static final String keyAlbum = "album";
	private static final String keyFolder = "folder";
	private static final String keyDocs = "docs";
	private static final String keySelectDocs = "seldocs";
	private static final String keySelectFiles = "selfiles";
	private static final String keySelectPics = "selpics";
	private static final String keyDocRefresh = "docrefresh";
	private static final String keyPicRefresh = "picrefresh";
	
	/**
	 * Tab tags, compared in onTabChanged to decide which refresh to start.
	 */
	private static final String tabDocsName = "Docs";
	private static final String tabPicsName = "Pics";
	private static final String tabFilesName = "Files";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mThis = this;
		
		// Must come before setContentView, or requesting the window feature fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Screens 480 pixels tall or less use the horizontal layouts with text-only tab labels;
		// for example a height of 480 gives false and a height of 800 gives true.
		boolean viewV = true;
		if (dm.heightPixels <= 480)
			viewV = false;

		// Each of the three tabs gets a third of the screen width; for example 480 pixels gives
		// 160 per tab.
		int width = dm.widthPixels / 3;
		
		mPrefer = getSharedPreferences(prefName, MODE_PRIVATE);
		// The documents order defaults to 2, and stored values of 3 or more fall back to 0,
		// because the value indexes GDocsAdapter.docSortOrder below.
		int nDocsOrder = mPrefer.getInt(keyDocsSortOrder, 2);
		if (nDocsOrder >= 3)
			nDocsOrder = 0;
		// The files order defaults to 0, and stored values of 4 or more fall back to 0.
		mFilesOrder = mPrefer.getInt(keyFilesSortOrder, 0);
		if (mFilesOrder >= 4)
			mFilesOrder = 0;
		
		// A bindable key service selects the layouts with the _no suffix; otherwise the plain
		// layouts are used.
		boolean keycheck = _checkKeyService(this);
		int		layout = 0;
		if (keycheck)
		{
	       if (viewV)
	        	layout = R.layout.front_v_no;
	        else
	        	layout = R.layout.front_h_no;
		}
		else
		{
	        if (viewV)
	        	layout = R.layout.front_v;
	        else
	        	layout = R.layout.front_h;
		}
		
        setContentView(layout);
		
		// Create the tabs
        mTabMain = (TabHost) findViewById(R.id.tabmain);
        // setup must run before tabs are added, since the TabHost is found by id and not hosted by
        // a TabActivity.
        mTabMain.setup();

        Resources rs = getResources();
        if (viewV)
        {        
    		mTabMain.addTab(mTabMain.newTabSpec(tabDocsName)
    				.setIndicator(rs.getText(R.string.name_docs), rs.getDrawable(R.drawable.icon_docs))
    				.setContent(R.id.tab_doc));
    		
    		mTabMain.addTab(mTabMain.newTabSpec(tabPicsName)
    				.setIndicator(rs.getText(R.string.name_medias), rs.getDrawable(R.drawable.icon_picasa))
    				.setContent(R.id.tab_pic));
    		
    		mTabMain.addTab(mTabMain.newTabSpec(tabFilesName)
    				.setIndicator(rs.getText(R.string.name_files), rs.getDrawable(R.drawable.icon_folder_m))
    				.setContent(R.id.tab_file));
        }
        else
        {
    		mTabMain.addTab(mTabMain.newTabSpec(tabDocsName)
    				.setIndicator(rs.getText(R.string.name_docs))
    				.setContent(R.id.tab_doc));
    		
    		mTabMain.addTab(mTabMain.newTabSpec(tabPicsName)
    				.setIndicator(rs.getText(R.string.name_medias))
    				.setContent(R.id.tab_pic));
    		
    		mTabMain.addTab(mTabMain.newTabSpec(tabFilesName)
    				.setIndicator(rs.getText(R.string.name_files))
    				.setContent(R.id.tab_file));
        }

        // Tab indicators are resized after all three tabs exist, so children 0 to 2 of the tab
        // widget are present.
        int height = getResources().getDimensionPixelSize(viewV ? R.dimen.tab_height_v : R.dimen.tab_height_h);
        mTabMain.getTabWidget().getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(width, height));
        mTabMain.getTabWidget().getChildAt(1).setLayoutParams(new LinearLayout.LayoutParams(width, height));
        mTabMain.getTabWidget().getChildAt(2).setLayoutParams(new LinearLayout.LayoutParams(width, height));
        mTabMain.setOnTabChangedListener(tabChangeHandler);
		
        // The managed cursor is already sorted by the saved order; setSortOrder with false then
        // records that order in the adapter.
        Cursor docsCursor = managedQuery(GDocs.CONTENT_URI, null, GDocs.DEFAULT_SELECT, null, GDocsAdapter.docSortOrder[nDocsOrder]);
        mDocsView = (ListView) findViewById(R.id.list_doc);
        mDocHeader = (TextView) findViewById(R.id.doc_header);
        mDocsAdapter = new GDocsAdapter(this, docsCursor, mDocsView, (LinearLayout) findViewById(R.id.doc_command), mDocHeader);
        mDocsView.setAdapter(mDocsAdapter);
        mDocsAdapter.setSortOrder(nDocsOrder, false);
        
        mAlbumView = (ListView) findViewById(R.id.list_album);
        mPicsGrid = (GridView) findViewById(R.id.grid_pic);
        mPicHeader = (TextView) findViewById(R.id.pic_header);
        mPicHeader.setText(getResources().getString(R.string.pic_header));
        
        Cursor albumCursor = managedQuery(GAlbum.CONTENT_URI, null, null, null, null);
        mAlbumAdapter = new AlbumAdapter(this, albumCursor, this, mAlbumView, mPicsGrid, mPicHeader, (LinearLayout) findViewById(R.id.pic_command));
        mFileView = (ListView) findViewById(R.id.list_file);
        mFileAdapter = new FileListAdapter(this, mFileView, (TextView) findViewById(R.id.file_header), (LinearLayout) findViewById(R.id.file_command));
        mFileAdapter.setSortOrder(mFilesOrder);
        mFileView.setAdapter(mFileAdapter);
        
        // Gives both adapters a reference back to this activity.
        mDocsAdapter.mFront = this;
        mFileAdapter.mFront = this;
        
        // Registration is what routes long presses on these views to onCreateContextMenu.
        registerForContextMenu(mDocsView);
        registerForContextMenu(mAlbumView);
        registerForContextMenu(mPicsGrid);
        registerForContextMenu(mFileView);
        
        mDocsProgress = (ProgressBar) findViewById(R.id.doc_progress);
        mPicsProgress = (ProgressBar) findViewById(R.id.pic_progress);

        // Sets the initial progress state, because the observers only report later changes.
        mDocsProgress.setVisibility(GDataService.isDocsRefreshWork() ? View.VISIBLE : View.GONE);
		mPicsProgress.setVisibility((GDataService.isAlbumRefreshWork() || GDataService.isPicsRefreshWork()) ? View.VISIBLE : View.GONE);
        
        // All four observers also watch descendant URIs and are removed again in onDestroy.
        getContentResolver().registerContentObserver(GUsers.CONTENT_URI, true, mUserObserver);
        getContentResolver().registerContentObserver(GDocs.CONTENT_REFRESH_URI, true, mDocsRefresh);
        getContentResolver().registerContentObserver(GAlbum.CONTENT_REFRESH_URI, true, mAlbumRefresh);
        getContentResolver().registerContentObserver(GPics.CONTENT_REFRESH_URI, true, mPicsRefresh);
        
        // On a fresh start with no account rows the add-user screen opens; the cursor is closed on
        // both paths.
        if (savedInstanceState == null)
        {
            Cursor c = getContentResolver().query(GUsers.CONTENT_URI, null, null, null, null);
            if (!c.moveToFirst())
            {
            	c.close();
                _doAccountNew();
            }
            else
            	c.close();
        }
        else
        {
        	// Missing keys read as 0, null or false, so an album id of 0 or less and a null folder
        	// are skipped.
        	int tab = savedInstanceState.getInt(keyTab);
        	long albumid = savedInstanceState.getLong(keyAlbum);
        	String folder = savedInstanceState.getString(keyFolder);
        	long[] doclist = savedInstanceState.getLongArray(keyDocs); 
        	if (doclist != null)
        		mDocsAdapter.setFolderList(doclist);
        	bDocRefresh = savedInstanceState.getBoolean(keyDocRefresh);
        	bPicRefresh = savedInstanceState.getBoolean(keyPicRefresh);
        	if (albumid > 0)
        		mAlbumAdapter.setCurrentAlbum(albumid);
        	if (folder != null)
        		mFileAdapter.setFolderPath(folder, false);
            // The tab is set last, after the refresh flags are restored, so onTabChanged skips
            // refreshes that already ran before recreation.
            mTabMain.setCurrentTab(tab);
        }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back first goes to the current tab's adapter, which may consume it to leave a folder or
		// album; the files tab never consumes it here.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
		{
			boolean consume = false;
			switch (mTabMain.getCurrentTab())
			{
			case 0:
				consume = mDocsAdapter.gotoBack();
				break;
			case 1:
				consume = mAlbumAdapter.gotoBack();
				break;
			case 2:
				break;
			}
			
			if (consume)
				return consume;
			
			// When back is not consumed, the picture widgets are updated before the activity
			// handles the key, but only while external storage is mounted.
			if (FileUtil.isExternalMounted())
				PicWidget.updateAppWidgetAll(this);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The documents and full pictures refreshes run once per activity; the first two flags survive
	 * recreation through the bundle, the local pictures flag does not.
	 */
	private boolean bDocRefresh = false;
	private boolean bPicRefresh = false;
	private boolean bPicLocalRefresh = false;
	
	@Override
	protected void onResume() {
		super.onResume();
		// The documents tab refreshes only the first time, while the pictures tab starts a local
		// picture refresh on every resume.
		switch(mTabMain.getCurrentTab())
		{
        case 0:
        	if (!bDocRefresh)
        	{
        		bDocRefresh = true;
        		mDocsAdapter.doDocsRefresh(true);
        	}
        	break;
		case 1:
			bPicLocalRefresh = true;
			GDataService.commandPicRefresh(this, true, false);
			break;
		default:
			break;
		}
		
		// Runs on every resume, so the version notes keep appearing until the dialog is cancelled
		// once for this version.
		doCheckVersion(this);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
    	// Selections are restored here, after onCreate has built the adapters, and only for lists
    	// that were saved.
    	long[] listDocs = savedInstanceState.getLongArray(keySelectDocs);
    	long[] listPics = savedInstanceState.getLongArray(keySelectPics);
    	int[] listFiles = savedInstanceState.getIntArray(keySelectFiles);

    	if (listDocs != null)
    		mDocsAdapter.setSelected(listDocs);
    	if (listPics != null)
    		mAlbumAdapter.setSelected(listPics);
    	if (listFiles != null)
    		mFileAdapter.setSelected(listFiles);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		// Only non-null folder and selection lists are stored, so the matching reads on restore
		// return null and are skipped.
		outState.putInt(keyTab, mTabMain.getCurrentTab());
		long[] listDocFolder = mDocsAdapter.getFolderList();
		if (listDocFolder != null)
			outState.putLongArray(keyDocs, listDocFolder);
		outState.putString(keyFolder, mFileAdapter.getFolderPath());
		outState.putLong(keyAlbum, mAlbumAdapter.getCurrentAlbum());
		outState.putBoolean(keyDocRefresh, bDocRefresh);
		outState.putBoolean(keyPicRefresh, bPicRefresh);
		long[] listDocs = mDocsAdapter.getSelected();
		if (listDocs != null)
			outState.putLongArray(keySelectDocs, listDocs);
		long[] listPics = mAlbumAdapter.getSelected();
		if (listPics != null)
			outState.putLongArray(keySelectPics, listPics);
		int[] listFiles = mFileAdapter.getSelected();
		if (listFiles != null)
			outState.putIntArray(keySelectFiles, listFiles);
	}

	private OnTabChangeListener tabChangeHandler = new OnTabChangeListener() {

		public void onTabChanged(String tabId) {

			// Documents refresh once; the pictures tab runs a full refresh the first time and a
			// local one the next time if none has run yet; the files list refreshes on every
			// switch.
			if (tabId.equals(tabDocsName))
			{
				if (!bDocRefresh)
				{
					bDocRefresh = true;
					mDocsAdapter.doDocsRefresh(true);
				}
			}
			else if (tabId.equals(tabPicsName))
			{
				if (!bPicRefresh)
				{
					bPicRefresh = true;
					GDataService.commandPicRefresh(getBaseContext(), true, true);
				}
				else if (!bPicLocalRefresh)
				{
					bPicLocalRefresh = true;
					GDataService.commandPicRefresh(getBaseContext(), true, false);
				}
			}
			else if (tabId.equals(tabFilesName))
			{
				mFileAdapter.Refresh();
			}
		}
	};

	@Override
	protected void onDestroy() {
        // Removes the observers registered in onCreate and lets the album adapter stop its own
        // work before the activity is destroyed.
        getContentResolver().unregisterContentObserver(mUserObserver);
        getContentResolver().unregisterContentObserver(mDocsRefresh);
        getContentResolver().unregisterContentObserver(mAlbumRefresh);
        getContentResolver().unregisterContentObserver(mPicsRefresh);
        mAlbumAdapter.quit();
		super.onDestroy();
	}

	private final void _doHelp()
	{
        Intent i = new Intent(this, Help.class);
        startActivity(i);
	}
	
    public static final void	doCheckVersion(Context context)
    {
    	try
    	{
            // The key is the version name with " - " in front; a stored value of 0 (the default)
            // means the notes have not yet been dismissed.
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            version = " - " + version;
            if (!TextUtils.isEmpty(version))
            {
            	SharedPreferences sp = context.getSharedPreferences(prefName, MODE_PRIVATE);
            	int bHelp = sp.getInt(version, 0);
            	if (bHelp == 0)
            		_doVersion(context);
            }
    	} catch (Exception ex){}
    }
    
    public static final void	_doVersion(final Context context)
    {
    	try
    	{
        	InputStream is = null;
    		// Asset lookup: version_<lang>.txt, then version_<lang>_<country>.txt, then
    		// version.txt; for language fr and country CA it tries version_fr.txt and then
    		// version_fr_CA.txt.
    		String lang = Locale.getDefault().getLanguage();
    		if (!TextUtils.isEmpty(lang))
    		{
    			try
    			{
    				is = context.getAssets().open(String.format("version_%s.txt", lang));
    			}
    			catch(Exception ex)
    			{
    				String country = Locale.getDefault().getCountry();
    				try
    				{
    					is = context.getAssets().open(String.format("version_%s_%s.txt", lang, country));
    				}
        			catch(Exception ex2){}
    			}
    		}
    		if (is == null)
    			is = context.getAssets().open("version.txt");
    		
            // The asset is read in one call into a buffer sized by available() and decoded with
            // the default charset, and carriage returns are removed before display.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String text = new String(buffer);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(text.replace("\r", ""));
            builder.setIcon(android.R.drawable.ic_menu_help);
            
            AlertDialog alert = builder.create();
            // The dialog has no buttons, so cancelling it is the only way the seen flag for this
            // version gets stored.
            alert.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					try
					{
			            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			            version = " - " + version;
		            	SharedPreferences sp = context.getSharedPreferences(prefName, MODE_PRIVATE);
		            	Editor ed = sp.edit();
		            	ed.putInt(version, 1);
		            	ed.commit();
					}catch(Exception ex) {}
				}
			});
            alert.show();
    	}catch(IOException ex) {}
    }
	
	private final void	_doAccount()
	{
        Intent i = new Intent(this, ViewAccount.class);
        startActivity(i);
	}
	
	private final void _doAccountNew()
	{
        Intent i = new Intent(this, AddUser.class);
        startActivity(i);
	}
	
	/**
	 * Shows a titled list dialog built from an array resource; the listener receives the index of
	 * the tapped entry.
	 */
	public static final void doSelectDialog(Context context, int title, int items, DialogInterface.OnClickListener listener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setItems(items, listener);
		builder.create().show();
	}

	public static final void doOkCancel(Context context, DialogInterface.OnClickListener listener)
	{
		// Confirmation prompt built from R.array.ok_cancel; callers decide from the entry index
		// passed to the listener.
		doSelectDialog(context, R.string.are_u_sure, R.array.ok_cancel, listener);
	}

	/**
	 * Switches the most recent instance to the files tab showing the given folder; null or empty
	 * paths are ignored.
	 */
	public static void gotoPath(String path) {
		
		if (!TextUtils.isEmpty(path))
		{
			mThis.mFileAdapter.setFolderPath(path, false);
			mThis.mTabMain.setCurrentTab(2);
		}
	}
	
	public static void gotoTab(int tab) {
		// Only indexes 0 to 2 are accepted, and nothing happens if that tab is already current.
		if (tab >= 0 && tab < 3)
		{
			if (mThis.mTabMain.getCurrentTab() != tab)
				mThis.mTabMain.setCurrentTab(tab);
		}
	}

	public static Activity getActivity() {
		return mThis;
	}
	
	public static void doCreateAlbum() {
		mThis.mAlbumAdapter.doCreateAlbum();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case DIALOG_KEY:
			dialog = new AlertDialog.Builder(this)
            	.setTitle(R.string.docspicskey_title)
            	.setMessage(R.string.docspicskey_info)
            	.setPositiveButton(R.string.docspicskey_purchase, new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int whichButton) {
            			purchaseDocsPicsKey(front.this);
            		}
            	})
            	.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int whichButton) {
            		}
            	})
            	.create();
			break;
		}
		return dialog;
	}

	private static final String strKeyVersion = "market://details?id=com.fenvera.app.dockeyk";
	/**
	 * Two key packages are probed; each service class name is its package name plus ".keyservice".
	 */
	public static final String keyPackage = "com.fenvera.app.dockey";
	public static final String keyPackageK = "com.fenvera.app.dockeyk";
	public static final String keyService = keyPackage + ".keyservice";
	public static final String keyServiceK = keyPackageK + ".keyservice";
	/**
	 * Opens a view intent for the key package; any failure to start it, such as no app to handle
	 * it, is swallowed.
	 */
	public static void	purchaseDocsPicsKey(Context context)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW); 
			intent.setData(Uri.parse(strKeyVersion)); 
			context.startActivity(intent); 
		}catch(Exception ex){}
	}
	
	/**
	 * Probes the second key package first and then the first, counting a package as present when
	 * bindService returns true; the binding is dropped at once, so the empty connection callbacks
	 * never need to do anything.
	 */
	private static boolean	_checkKeyService(final Context con)
	{
		if (!isKeyService)
		{
			try
			{
				// createPackageContext throws when the package is not installed; the catch then
				// moves on to the next package.
				Context context = con.createPackageContext(keyPackageK, Context.CONTEXT_IGNORE_SECURITY);
	            ServiceConnection conn = new ServiceConnection() {           
	            	public void onServiceDisconnected(ComponentName name) {}
	                public void onServiceConnected(ComponentName name,IBinder service) {}                      
	            };

	            Intent intent = new Intent();
	            intent.setClassName(context, keyServiceK);
	            if (con.bindService(intent, conn, Context.BIND_AUTO_CREATE))
	            {
	            	isKeyService = true;
	            	con.unbindService(conn);
					return true;
	            }
			}catch(Exception e){}
		
			try
			{
				Context context = con.createPackageContext(keyPackage, Context.CONTEXT_IGNORE_SECURITY);
	            ServiceConnection conn = new ServiceConnection() {           
	            	public void onServiceDisconnected(ComponentName name) {}
	                public void onServiceConnected(ComponentName name,IBinder service) {}                      
	            };

	            Intent intent = new Intent();
	            intent.setClassName(context, keyService);
	            if (con.bindService(intent, conn, Context.BIND_AUTO_CREATE))
	            {
	            	isKeyService = true;
	            	con.unbindService(conn);
					return true;
	            }
			}catch(Exception e){}
		}
		
		return isKeyService;
	}
	
	/**
	 * Public entry point for the key check, used here to hide the remove-ads menu item.
	 */
	public static final boolean	checkDocsPicsKeyInstall(Context con)
	{
		return _checkKeyService(con);
	}
}
