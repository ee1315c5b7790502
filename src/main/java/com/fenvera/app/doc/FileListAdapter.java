/*
 * Shows the contents of one folder on external storage in a ListView and runs file commands on its
 * rows. Folders sort before files, and an extra ".." row at position 0 leads to the parent folder.
 * Selection is stored as list positions, so Refresh and setSortOrder clear it whenever the row
 * order can change. Toolbar buttons act on the selection, and context-menu commands act on
 * mLastSelect, which doCreateContextMenu records. Delete, paste, zip and unzip run on a new Thread
 * behind a progress dialog and post Refresh back to the view, while setToolCommand keeps the
 * toolbar in step with the selection and the pending copy.
 */
package com.fenvera.app.doc;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvera.gdata.GDataDocs;
import com.fenvera.gdata.GDataService;
import com.fenvera.util.FileUtil;
import com.fenvera.util.ViewUtil;
import com.fenvera.util.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Comparator;
import java.util.HashMap;

public class FileListAdapter extends BaseAdapter 
{
	private final Context mContext;
	private final ListView mView;
	private final TextView mHeader;
	private final LinearLayout toolCommand;
	/**
	 * mParentFolder is null at the external storage root or when the folder can't be listed; when
	 * it is set, the ".." row takes position 0 and mFiles[i] shows at position i+1.
	 */
	private File mFolder, mParentFolder;
	private File[] mFiles;
	private final android.graphics.drawable.Drawable mIconCheck, mIconUnCheck;
	/**
	 * 1 sorts by modification time, 2 by size for files, 3 by extension then name, and any other
	 * value by name ignoring case.
	 */
	private int mSortOrder = 0;
	public front mFront;	// for return to front 
	/**
	 * Position of the row whose context menu was last opened; doCommand and getLastFile read it.
	 */
	private int mLastSelect;
	/**
	 * A directory always sorts before a non-directory, and two entries of the same kind are
	 * ordered by _fileCompare.
	 */
	private final Comparator<File> mCompareName = new Comparator<File>() {
	    public int compare(File o1, File o2) {
	    	if(o1.isDirectory())
	    	{
	    	  if(o2.isDirectory())return _fileCompare(o1, o2);
	    	  else return -1;
	    	}else if(o2.isDirectory())
	    	{
	    	  return 1;
	    	}else
	    	{
	    	  return _fileCompare(o1, o2);
	    	}
	    }
	};
	
    /**
     * The sort only reorders the list already loaded and does not reread the folder; selection is
     * cleared because the stored positions would now point at other files.
     */
    void setSortOrder(int nOrder)
    {
    	mSortOrder = nOrder;
    	
    	if(mFiles != null)
    	{
	    	java.util.Arrays.sort(mFiles, mCompareName);
	    	_doClearSelection();
    	}
    }
	
	private final int _fileCompare(File o1, File o2)
	{
    	int nResult = 0;

    	switch(mSortOrder)
    	{
    	  // The millisecond difference is divided by 1000 before the cast, so files less than a
    	  // second apart compare equal (1500 ms gives 1, 900 ms gives 0), and older files come
    	  // first.
    	  case 1: nResult = (int)((o1.lastModified() - o2.lastModified()) / 1000);break;
    	  // mCompareName only passes two files or two folders here, so files compare by the sign
    	  // of their size difference and folders fall back to name order.
    	  case 2: if(o1.isFile())
    		    nResult = Long.signum(o1.length() - o2.length());
    		  else
    		    nResult = o1.getName().compareToIgnoreCase(o2.getName());break;
    	  // The extension starts at the last dot, but a dot at index 0 gives none, so ".profile"
    	  // has an empty extension, which sorts before all others; "A.TXT" yields ".txt".
    	  case 3: 
      		int nFind = o1.getName().lastIndexOf('.');
    		String ext1 = "";
    		if(nFind > 0)
    		{
    	        ext1 = o1.getName().substring(nFind).toLowerCase();
    		}
    		nFind = o2.getName().lastIndexOf('.');
    		String ext2 = "";
    		if(nFind > 0)
    		{
    	      ext2 = o2.getName().substring(nFind).toLowerCase();
    		}
    		// Equal extensions have no break and fall through to the default case, so "a.txt" and
    		// "b.txt" are ordered by name.
    		if(!ext1.equals(ext2))
    		{
    		  nResult = ext1.compareTo(ext2);break;
    		}
    	  default: nResult = o1.getName().compareToIgnoreCase(o2.getName());
    	}
	    return nResult;
	}
	
    public final String getFolderPath()
    {
    	return (mFolder != null && mFolder.exists()) ? mFolder.getAbsolutePath() : null;
    }
    
    /**
     * A null path, a missing path or a path that is not a directory all select the external
     * storage root instead.
     */
    public final void setFolderPath(String sPath, boolean doRefresh)
    {
    	boolean bSetDefault = true;
    	if(sPath != null)
    	{
    	  File f = new File(sPath);
    	  if( f.exists() && f.isDirectory())
    	  {
    		bSetDefault = false;
    	    mFolder = f;
    	    if(doRefresh)Refresh();
    	  }
    	}
    	if(bSetDefault)
    	{
    	  mFolder = Environment.getExternalStorageDirectory();
    	  if(doRefresh)Refresh();
    	}
    }
    
    /**
     * Returns null rather than an empty array when nothing is selected, and the order follows
     * HashMap iteration, not row order.
     */
    public final int[] getSelected()
    {
    	int[] selList = null;
        
    	if(mMapSelect.size() != 0)
    	{
    	  selList = new int[mMapSelect.size()];
    	  int nSel = 0;
    	  for(int i : mMapSelect.keySet())
    	  {
    		selList[nSel++] = i;
    	  }
    	}
        return selList;
    }
    
    /**
     * Positions are stored without range checks and the rows are not redrawn; a null array throws
     * NullPointerException in the loop.
     */
    public final void setSelected(int[] selList)
    {
    	mMapSelect.clear();
    	
    	for(int i : selList)
    	{
    		mMapSelect.put(i, i);
    	}
    	setToolCommand();
    }
    
    public final boolean isSelectMode()
    {
    	return mMapSelect.size() > 0;
    }

	/**
	 * The start folder is set but not read, so getCount is 0 until Refresh or setFolderPath with
	 * doRefresh runs. The toolbar layout must contain all six button ids, or findViewById returns
	 * null and setOnClickListener throws.
	 */
	public FileListAdapter(Context context, ListView view, TextView header, LinearLayout tool) 
    {
        super();
        mContext = context;
        mView = view;
        mFolder = Environment.getExternalStorageDirectory();
        mIconCheck = mContext.getResources().getDrawable(R.drawable.btn_check_on);
        mIconUnCheck = mContext.getResources().getDrawable(R.drawable.btn_check_off);
        mHeader = header;
        toolCommand = tool;
        
        // setup for toolbar commands
        
        Button bt;
        bt = (Button)toolCommand.findViewById(R.id.btn_delete);
        bt.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				_doDelete();
			}
		});
        bt = (Button)toolCommand.findViewById(R.id.btn_copy);
        bt.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				_doCopy();
			}
		});
        bt = (Button)toolCommand.findViewById(R.id.btn_cut);
        bt.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				_doCut();
			}
		});
        bt = (Button)toolCommand.findViewById(R.id.btn_paste);
        bt.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				_doPaste();
			}
		});
        bt = (Button)toolCommand.findViewById(R.id.btn_selectall);
        bt.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				_doSelectAll();
			}
		});
        bt = (Button)toolCommand.findViewById(R.id.btn_clear);
        bt.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				_doClearSelection();
			}
		});
                
        // setup event 
        
        view.setOnItemClickListener(mItemClickListen);
        view.setOnKeyListener(mKeyListen);
        view.setOnTouchListener(mTouchListen);
    }
	
	// on item click listen
	private final AdapterView.OnItemClickListener mItemClickListen = new AdapterView.OnItemClickListener()
	{
		// A folder row navigates into it, including the ".." row, whose getItem is the parent
		// folder. Any exception is swallowed so a bad row cannot crash the list.
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			try
			{
			  File f = (File)getItem(position);
			  if(f.isDirectory())
			  {
			     mFolder = f;	
			     Refresh();
			  }else if(f.isFile())
			  {
				 // test mime type match
				 String mimeType = FileUtil.getMIMEType(f);
				 // open in text editor if text/plain
				 do{
					// The do/while(false) is a block that can be left with break: plain text opens
					// in TextEditor, zip files do nothing here, and other types go to a view
					// intent. The toast runs only when there is no MIME type or no app accepted
					// the file.
					if(!TextUtils.isEmpty(mimeType))
					{
					  if(mimeType.equals("text/plain"))
					  {
					    TextEditor.doIntentViewFile(mContext, f);
						break;
					  }
					  if(mimeType.equals("application/zip"))
					  {
						break;  
					  }
					  if(FileUtil.intentWithFileActionView(mContext, f))
					  {
					    break;
					  }
					}
					Toast.makeText(mContext, R.string.error_file_not_available, Toast.LENGTH_SHORT).show();
				}while(false);
			  }
			}catch(Exception ex){}
		}
	};
	
	// gotoParent on back keys down
	private final View.OnKeyListener mKeyListen = new View.OnKeyListener()
	{
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			// The back key is consumed only when gotoParent moved up; at the storage root it
			// returns false so the default back handling runs.
			return( event.getAction() == KeyEvent.ACTION_DOWN 
			      && keyCode == KeyEvent.KEYCODE_BACK
			      && gotoParent());
		}
	};
	
	// touch on left side toggles selection

	private final View.OnTouchListener mTouchListen = new View.OnTouchListener()
	{
		// A touch less than 60 pixels from the left edge is the check-box strip. ACTION_DOWN there
		// is claimed so the list does not start its own click, and ACTION_UP toggles the row under
		// the finger.
		public boolean onTouch(View v, MotionEvent event)
		{
			switch(event.getAction())
			{
			   case MotionEvent.ACTION_DOWN:
			       if(event.getX() < 60)return true;break;
			   case MotionEvent.ACTION_UP:
				 if(event.getX() < 60)
				 {
					 int pos = mView.pointToPosition((int)event.getX(), (int)event.getY());
					 if(pos >= 0 && pos < getCount())
					 {
					   toggleSelect(pos);
					 }
					 return true;
				 }
			}
			return false;
		}
	};
		
	// check selection state of item position
	
    public final boolean isSelected(int nPos)
    {
      return mMapSelect.containsKey(nPos);
    }

    /**
     * Keys are list positions, counting the ".." row, and the values only repeat the keys.
     * Positions go stale once the file list changes, which is why Refresh clears this map.
     */
    private final HashMap< Integer, Integer > mMapSelect = new HashMap< Integer, Integer >();
    // toggle select item position
    
    public final void toggleSelect(int nPos)
    {
    	// Out-of-range positions and the ".." row are ignored, so the parent row can never be
    	// selected.
    	if(nPos >= 0 && nPos < getCount() 
    			&& !isParentFolder(nPos))
    	{
    		if(!mMapSelect.containsKey(nPos))
    		{
    			mMapSelect.put(nPos, nPos);
    		}else
    		{
    			mMapSelect.remove(nPos);
    		}
    		setToolCommand();
    		notifyDataSetChanged();
    	}
    }

    // check is paste enable
    
    public final boolean isPasteEnable()
    {
    	// Paste needs mounted storage, a recorded copy whose source folder still exists, and a
    	// current folder different from that source.
    	boolean bResult = true;
    	
    	do
    	{
        if(!FileUtil.isExternalMounted())
    	{
    	  bResult = false;
    	  break;
    	}
    	
    	if(null == mCopyFolder || null == mFolder)
    	{
    	  bResult = false;
    	  break;
    	}
    	
    	if(!mFolder.exists() || !mCopyFolder.exists())
    	{
    	  bResult = false;
    	  break;
    	}
    	
      // not accept of same path
    	
    	if(mCopyFolder.getAbsolutePath().equals(mFolder.getAbsolutePath()))
    	{
    	  bResult = false;	
    	  break;
    	}
    	
    	for(File f : mCopyFile)
    	{
    	  // A copied folder is refused when the target lies inside it, and the trailing separators
    	  // keep sibling names apart. With /sdcard/A copied, target /sdcard/A/B gives
    	  // "/sdcard/A/B/", which starts with "/sdcard/A/" and is refused, while /sdcard/AB is
    	  // allowed.
    	  if(f.isDirectory())
    	  {
    		// Blocks pasting a copied folder into itself or its descendants.
    		if((mFolder.getAbsolutePath() + File.separator).startsWith(f.getAbsolutePath() + File.separator))
    		{
    		  bResult = false;
    		  break;
    		}
    	  }else if(f.isFile())
    	  { // check file lost
    		if(!f.exists())
    		{
    		  bResult = false;
    		  break;
    		}
    	  }
    	}
        }while(false);
    	
    	return bResult;
    }
    
    // toggle toolbar visible
    
    private final void setToolCommand()
    {
    	// The toolbar is shown while anything is selected or a paste is possible. The select-all
    	// button is never disabled here.
    	boolean bEnable = isSelectMode();
    	boolean bPasteEnable = isPasteEnable();
    	
    	toolCommand.setVisibility( (bEnable || bPasteEnable)? View.VISIBLE : View.GONE );
    	
    	Button bt;
        bt = (Button)toolCommand.findViewById(R.id.btn_delete);
        bt.setEnabled(bEnable);
        bt = (Button)toolCommand.findViewById(R.id.btn_cut);
        bt.setEnabled(bEnable);
        bt = (Button)toolCommand.findViewById(R.id.btn_copy);
        bt.setEnabled(bEnable);
        bt = (Button)toolCommand.findViewById(R.id.btn_paste);
        bt.setEnabled(bPasteEnable);
        bt = (Button)toolCommand.findViewById(R.id.btn_clear);
        bt.setEnabled(bEnable);
    }
    
	// goto parent folder if exists
	
	public final boolean gotoParent()
	{
	  // Returns whether it moved, which lets the key listener leave the back key alone at the
	  // root.
	  boolean bResult = false;
		
	  if(mParentFolder != null)
	  {
	    mFolder = mParentFolder;
	    Refresh();
	    bResult = true;
	  }
	  return bResult;
	}
	
	// check whether position is the parent folder entry
	
	public final boolean isParentFolder(int nPos)
	{
	  return (nPos == 0 && mParentFolder != null);
	}
	
	// refresh file list
	
	public final void Refresh()
	{
		// Selection is cleared first because the rows are about to be rebuilt. When storage is
		// unmounted or the folder is gone, mFiles becomes null, the list shows no rows and the
		// header shows the error text.
		mMapSelect.clear();
		do
		{
		  boolean bMounted = FileUtil.isExternalMounted();
		  if(bMounted && mFolder.exists())
		  {
		    // test folder is sdcard
		    if(mFolder.getAbsolutePath().equals(
		    		Environment.getExternalStorageDirectory().getAbsolutePath()))
		    {
		      mParentFolder = null;	
		    }else
		    {
		      mParentFolder = mFolder.getParentFile();
		    }
		    mFiles = mFolder.listFiles();
		    // A folder that can't be read lists as empty.
		    if(mFiles == null)mFiles = new File[0];
		    java.util.Arrays.sort(mFiles, mCompareName);
		    if(mHeader != null)mHeader.setText(mFolder.getAbsolutePath());
		    setToolCommand();
		    notifyDataSetChanged();
		    break;
		  }
		  
		  mParentFolder = null;
		  mFiles = null;
		  if(mHeader != null)mHeader.setText(mContext.getResources().getString(R.string.error_external_unmounted));
		  setToolCommand();
		  notifyDataSetChanged();
		}while(false);
	}
	
	@Override
	public int getCount() 
	{
		// For example, 5 entries in a subfolder give 6 rows because of the ".." row; an unreadable
		// state with mFiles null gives 0.
		return mFiles != null ? mFiles.length + (mParentFolder != null ? 1 : 0) : 0;
	}

	@Override
	public Object getItem(int position) 
	{
    	File f;
		do
		{
		  // With a parent row, position 3 maps to mFiles[2]. Callers must pass a position below
		  // getCount(), or the array access throws.
		  if(position < 0)
		  {
		    f = null;
		    break;
		  }
		  
		  if(null == mFiles)
		  {
		    f = null;
		    break;
		  }
		  
		  if(position == 0)
		  {
			if(mParentFolder != null)
			{
		      f = mParentFolder;
		      break;
			}
			f = mFiles[0];
			break;
		  }
		  
		  if( mParentFolder != null )
		  {
		      position -- ;
		  }
		  
		  f = mFiles[position];
		}while(false);
		return f;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
        // Recycled row views are reused, so every field below is set on each call to clear values
        // left from a previous row.
        View view = convertView;
        
        if (view == null) 
        {
          view = LayoutInflater.from(mContext).inflate(R.layout.files_item, null);
        }
        
        ImageView image = (ImageView)view.findViewById(R.id.filetype);
        ImageView check = (ImageView)view.findViewById(R.id.imagecheck);
        TextView filename = (TextView)view.findViewById(R.id.filename);
        TextView fileinfo = (TextView)view.findViewById(R.id.fileinfo);
        TextView filesize = (TextView)view.findViewById(R.id.filesize);
    	
        if(isParentFolder(position))
    	{
    	  check.setVisibility(View.INVISIBLE);
    	}else
    	{
    	  check.setImageDrawable(isSelected(position) ? mIconCheck : mIconUnCheck);
    	  check.setVisibility(View.VISIBLE);
    	}
    	
    	// setup item icon and name
    	
        File f = (File)getItem(position);
        android.graphics.drawable.Drawable icon = FileIconLoad.IconLoad(mContext, f);
        image.setImageDrawable(icon);

        // display info
        //
        
        if(f == mParentFolder)
        {
          filename.setText("..");
          f = mFolder;
        }else
        {
          filename.setText(f.getName());
        }
        fileinfo.setText((new java.util.Date(f.lastModified())).toLocaleString());
        
        // Only files show a size; folders get an empty string so a recycled row does not keep an
        // old size.
        if(f.isFile())
        {
		  filesize.setText(FileUtil.getFileSizeString(f.length()));
        }else
        {
    	  filesize.setText("");
        }
        return view;
	}
	
    /**
     * Source folder at copy time. isPasteEnable uses it to refuse pasting back into the same
     * folder, and it survives navigation and Refresh until a cut paste finishes.
     */
    private File mCopyFolder = null;	// copy folder
    private File[] mCopyFile = null;	// copy sel files
    private boolean mCutMode = false;	// cut after paste

    protected final void _clearCopy()
    {
	    mCopyFolder = null;
	    mCopyFile = null;
	    mCutMode = false;
    }
	
	// delete file and folder
	
	protected final void _doDeleteFile(File f)
	{
	  // Children are removed depth-first before their folder, because File.delete does not remove
	  // a non-empty directory. An exception here reaches the catch in _doDeleteThread.
	  if(f.isDirectory())
	  {
	    File[] flist = f.listFiles();
	    for(File sf : flist)
	    {
	      _doDeleteFile(sf);
	    }
	    f.delete();
	    return;
	  }
	  
	  f.delete();
	}
	
	private ProgressDialog dlgDelete;
	/**
	 * Runs on a worker thread. Selected positions are turned into File objects first, then
	 * deleted. Refresh is posted because it touches the adapter and its views.
	 */
	private final void _doDeleteThread()
	{
	   // collect selected files
	   try
	   {	    
	   File[] fSelect = new File[mMapSelect.size()];
	   
	   int nSel = 0;
	   for(int i : mMapSelect.keySet())
	   {
		 fSelect[nSel++] = (File)getItem(i);
	   }

	   for(File f : fSelect)
	   {
	     // Skips the ".." row and positions that returned no file.
	     if(f != null && f != mParentFolder)
	     {
	       _doDeleteFile(f);
	     }
	   }
	   
	   // notify
	   
	   mView.post(new Runnable() {
		
			@Override
			public void run() {
				Refresh();			}
		} );
	   }catch(Exception ex)
	   {
		mView.post(new Runnable() {
			
			@Override
			public void run() {
				ToastText(R.string.error_delete);
				Refresh();
			}
		} );
	   }
	}
	
	/**
	 * The delete starts only when the dialog reports command 0. The worker dismisses the progress
	 * dialog after _doDeleteThread returns.
	 */
	protected final void _doDelete()
	{
	  front.doOkCancel(mContext, new android.content.DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface arg0, int nCmd) {
			if(nCmd == 0)
			{  // start delete in background
			   dlgDelete = ViewUtil.dlgProgress(mContext, 
					             R.string.progress_delete, false);
			   
			   Runnable r = new Runnable() {
				
				@Override
				public void run() {
				    _doDeleteThread();
				    dlgDelete.dismiss();
				}
			   };
			   // start thread
			   (new Thread(r)).start();
			}
			arg0.cancel();
		}
	  });
	}
	
	/**
	 * Records the current folder and the selected files. It neither clears the selection nor calls
	 * setToolCommand, so the paste button updates at the next selection change or Refresh.
	 */
	protected final void _doCopy()
	{
		mCopyFolder = mFolder;
		mCopyFile = new File[mMapSelect.size()];
		   int nSel = 0;
		   for(int i : mMapSelect.keySet())
		   {
			 mCopyFile[nSel++] = (File)getItem(i);
		   }
		mCutMode = false;
	}
	
	protected final void _doCut()
	{
		_doCopy();
		mCutMode = true;
	}
	
    /**
     * Copies f recursively into dest, keeping names and modification times; an existing file of
     * the same name is overwritten. In cut mode each source is deleted after it is copied. Errors
     * are shown as a toast and skip the rest of that entry.
     */
    protected final void _doPasteFile(File dest, File f)
    {
      try
      {
    	do
        {
    	  if(!f.exists())break;
		  if(f.isDirectory())
		  {
			  File destFolder = new File(dest, f.getName() );
			  destFolder.mkdir();
			  
			  // loop for folder recurse

			  for(File path : f.listFiles())
			  {
				_doPasteFile(destFolder, path);
			  }
			  // The folder time is set after its children are written, because writing into a
			  // folder updates its modification time.
			  destFolder.setLastModified( f.lastModified() );
		  }else  
		  {
			  // copy file	
			  File destFile = new File(dest, f.getName() );
			  
			  FileInputStream fi = new FileInputStream(f);
	          FileOutputStream fo = null;
	          try
	          {
	            fo = new FileOutputStream(destFile);
	        
	            byte[] buffer = new byte[1024];
	            int nRead;
	            do
	            {
	              nRead = fi.read(buffer);
	              // Bytes are copied in 1 KB chunks until read returns -1 at end of stream.
	              if(nRead > 0)fo.write(buffer, 0, nRead);
	            }while(nRead > 0);
	          }finally
	          {
	            fi.close();
	            if(fo != null)fo.close();
	          }
	          
	          destFile.setLastModified( f.lastModified() );
		    }
		    // In cut mode the recursive calls have already deleted a folder's children, so the
		    // now-empty source folder can be deleted.
		    if(mCutMode)
		    {
		      f.delete();	
		    }
        }while(false);
      }catch(final Exception ex)
      {
    	// This runs on the paste thread, so the toast is shown from the UI thread.
    	mView.post(new Runnable() {
    		public void run() {
    			Toast.makeText(mContext, ex.getMessage(), Toast.LENGTH_LONG).show();
    		}
    	} );
      }
   }

	
	private ProgressDialog dlgPaste;
	/**
	 * The paste target is mFolder as read on the worker thread. After a cut the copy record is
	 * cleared so it cannot be pasted twice; after a copy it remains, so the same files can be
	 * pasted into other folders.
	 */
	protected final void _doPaste()
	{
		if(isPasteEnable())
		{
		  dlgPaste = ViewUtil.dlgProgress(mContext, 
				          R.string.progress_paste, false);
		
		  Runnable r = new Runnable() {
			
			@Override
			public void run() {
				for(File path : mCopyFile)
				{ // for copy all folder
				  if(path.exists())
				  {
				    _doPasteFile(mFolder, path);
				  }
				}
				
				// notify
				
				mView.post(new Runnable() {
					
					@Override
					public void run() {
                        if(mCutMode)
                        {
                          _clearCopy();// clear if in cut mode	
                        }
						Refresh();
					}
				} );
				
				dlgPaste.dismiss();
			    }
		    };
		    // start thread
	        (new Thread(r)).start();
		}
	}

	// select all item
	
	private final void _doSelectAll()
	{
		// With a ".." row present, selection starts at position 1 so the parent row is never
		// included.
		mMapSelect.clear();
		if(mParentFolder != null)
		{
	      for(int i = 1; i < getCount() ; i++)
	      {
	    	mMapSelect.put(i, i);
		  }
	      notifyDataSetChanged();
		}else
		{
		  for(int i = 0; i < getCount() ; i++)
		  {
		    mMapSelect.put(i, i);
		  }
		}
		setToolCommand();
		notifyDataSetChanged();
	}

	// clear selection
	
	private final void _doClearSelection()
	{
		mMapSelect.clear();
		setToolCommand();
		notifyDataSetChanged();
	}
		
   public final File getLastFile()
   {
     return (File)getItem(mLastSelect);
   }

   private ProgressDialog dlgZip;   
   /**
    * The archive is written beside the source, and the worker posts a Refresh so it appears in the
    * list.
    */
   private final void _doZipThread()
   {
	   try
	   {
		File fSource = (File)getItem(mLastSelect);
	      
		String outFilename = fSource.getAbsolutePath();
		do
		{
			if(fSource.isFile())
			{
			  // For a file, the last extension is replaced, so "/sdcard/a.txt" becomes
			  // "/sdcard/a.zip". A folder "/sdcard/Docs" becomes "/sdcard/Docs.zip". A dot in a
			  // folder's name is not an extension.
			  int nFind = outFilename.lastIndexOf('.');
			  // Comparing with the last separator ignores dots in parent folder names, so
			  // "/sdcard/v1.2/readme" becomes "/sdcard/v1.2/readme.zip".
			  if(nFind > outFilename.lastIndexOf(File.separatorChar))
			  {
			    outFilename = outFilename.substring(0, nFind);
			    break;
			  }
			}
		}while(false);
		// add ext of zip
		outFilename += ".zip";
		
		ZipUtil.createZipFile(fSource.getAbsolutePath(), 
				              outFilename);
	
		mView.post(new Runnable() {
			
			@Override
			public void run() {
				Refresh();
			}
		} );
	   }catch(Exception ex)
	   {
		mView.post(new Runnable() {
			
			@Override
			public void run() {
				ToastText(R.string.error_zip);
			}
		} );   
	   }
   }

   /**
    * menu_unzip extracts into the current folder. menu_unzip_sub first creates a folder named
    * after the archive without its last extension, so "pics.zip" extracts into "pics".
    */
   private final void _doUnzipThread(int nCommand)
   {
	   try
	   {
		File fSource = (File)getItem(mLastSelect);
		File outFolder = mFolder;
		if(nCommand == R.id.menu_unzip_sub)
		{
		  String subName = fSource.getName();
		  int nFind = subName.lastIndexOf('.');
		  if(nFind > 0)
		  {
		    subName = subName.substring(0, nFind);
		  }
		  
		  // mkdir subfolder
		  
		  outFolder = new File(mFolder, subName);
		  outFolder.mkdir();
		}
		
		// start unzip into target folder
		
		ZipUtil.unZipFile(fSource.getAbsolutePath(), 
				           outFolder.getAbsolutePath() + File.separator,
				           false);
		
		mView.post(new Runnable() {
			
			@Override
			public void run() {
				Refresh();
			}
		} );
	   }catch(Exception ex)
	   {
		mView.post(new Runnable() {
			
			@Override
			public void run() {
				ToastText(R.string.error_zip);
			}
		} );   
	   }
	}
	
   /**
    * Commands other than refresh act on mLastSelect, so doCreateContextMenu must have run for the
    * row first.
    */
   public final void doCommand(int nCommand)
   {
	  switch(nCommand)
	  {
	  case R.id.menu_file_refresh:
		  Refresh();break;		
	  case R.id.menu_file_send :
		{
		  File f = (File)getItem(mLastSelect);
	      
		  if(f.isFile())
		  {
		    String mime = FileUtil.getMIMEType(f);
		    if(!TextUtils.isEmpty(mime))
		    {
			  Intent i = new Intent();
			  i.setAction(Intent.ACTION_SEND);
			  i.setType(mime);
			  i.putExtra(Intent.EXTRA_SUBJECT, f.getName());
			  i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));

			  try
			  {
			    mContext.startActivity(i);
			  }catch(Exception ex){}
		    }
		  }
		}; break;
      // The selection is replaced by the single menu row because _doDelete deletes whatever
      // mMapSelect holds.
      case R.id.menu_file_delete: 
    	// clear selection and insert set current
    	mMapSelect.clear();	
    	mMapSelect.put(mLastSelect, mLastSelect);
    	notifyDataSetChanged();
    	_doDelete();break;
      // Upload goes ahead only when mFront is set and TextEditor.findFileInsert returns a uri,
      // whose id is passed to GDataService. The break inside the size check leaves the switch.
      case R.id.menu_file_upload:
		{
	    	try
	    	{
			  File f = (File)getItem(mLastSelect);
			  // The same limit that _checkFileUpload applies.
			  if(f.length() > GDataDocs.MAX_FILE_UPLOAD)
			  {
				String sMsg = String.format(mContext.getResources().getString(R.string.error_too_large_file),
						                    f.getName());
				Toast.makeText(mContext, sMsg, Toast.LENGTH_LONG).show();
			    break;
			  }
			  // check mime can upload
			  if(_checkFileUpload(f) && mFront != null)
			  {
			    Uri uri = TextEditor.findFileInsert(mContext, f);
				  
				if(uri != null) 
				{
         		  GDataService.commandDocUpload(mContext, ContentUris.parseId(uri));
         		  front.gotoTab(0);
				}
			  }
	    	}catch(Exception ex){}
		};break;
      case R.id.menu_zip:
    	try
	    {
    	  dlgZip = ViewUtil.dlgProgress(mContext, 
		    		  R.string.progress_zip, false);
		   Runnable r = new Runnable() {
				
			@Override
			public void run() {
			  _doZipThread();
			  dlgZip.dismiss();
			}};
		  
		  (new Thread(r)).start();
	    }catch(Exception ex)
	    {
	    }
   
		break;      
      case R.id.menu_unzip:
      case R.id.menu_unzip_sub:
     	try
	    {
    	  dlgZip = ViewUtil.dlgProgress(mContext, 
		    		  R.string.progress_unzip, false);
    	  // The command is copied to a final local so the anonymous Runnable can read it.
    	  final int nCmd = nCommand;
		   Runnable r = new Runnable() {
				
			@Override
			public void run() {
			  _doUnzipThread(nCmd);
			  dlgZip.dismiss();
			}};
		  
		  (new Thread(r)).start();
	    }catch(Exception ex)
	    {
	    }
        break;       
	  }
   }
  
   // zip all select
   private final void _doZipSelThread(String zipFilename)
   {
	   // ".zip" is added unless the name already ends with it in any case, so "Backup" becomes
	   // "<current folder>/Backup.zip" and "a.ZIP" is kept. Every selected row becomes a source
	   // path.
	   try
	   {
		String outFilename = zipFilename;
	    if(!outFilename.toLowerCase().endsWith(".zip"))
		{
	      outFilename += ".zip";
		}
		
	    outFilename = mFolder.getAbsolutePath() + File.separator + outFilename;
	    
	    // collect paths of selected items
		String[] sources = new String[mMapSelect.size()];
		   int nSel = 0;
		   for(int i : mMapSelect.keySet())
		   {
			 sources[nSel++] = ((File)getItem(i)).getAbsolutePath();
		   }
		
		ZipUtil.createZipFile(sources, outFilename);
	
		mView.post(new Runnable() {
			
			@Override
			public void run() {
				Refresh();
			}
		} );
	   }catch(Exception ex)
	   {
		mView.post(new Runnable() {
			
			@Override
			public void run() {
				ToastText(R.string.error_zip);
			}
		} );   
	   }
   }
  
  // zip all selection
  
  public final void _doZipSel(final String title)
  {
	// Does nothing when nothing is selected. The title is taken as the archive's file name.
	if(mMapSelect.size() > 0)
	{
        dlgZip = ViewUtil.dlgProgress(mContext, 
	    		  R.string.progress_zip, false);
	    Runnable r = new Runnable() {
			
		public void run() {
	      _doZipSelThread(title);
          dlgZip.dismiss();
		}};
	    (new Thread(r)).start();
	}
  }
	
  // check file upload mime can be upload
  
  private final boolean _checkFileUpload(File fs)
  {
	// The extension is the text after the last dot of the absolute path, lower-cased. It must be a
	// key of GDataDocs.valideFormats, and the file must be within MAX_FILE_UPLOAD.
	boolean bUpload = false;
	do
	{
	      if(!fs.exists())break;
	      
	      int nFind = fs.getAbsolutePath().lastIndexOf('.');
	      if(nFind <= 0)break; 
		  
		  String extName = fs.getAbsolutePath().substring(
				  nFind + 1).toLowerCase();
     	  
          if(GDataDocs.valideFormats.containsKey(extName))
          { 
    		 // check file if too large
        	 bUpload = (fs.length() <= GDataDocs.MAX_FILE_UPLOAD);
          }
	}while(false);
	
	return bUpload; 
  }
  
  // event for oncreate context menu
  
  public final void doCreateContextMenu(MenuInflater mi,  ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
  {
	// The ".." row gets no menu items and leaves mLastSelect unchanged. For other rows the full
	// menu is inflated and the items that don't apply are removed.
	AdapterView.AdapterContextMenuInfo mii = (AdapterView.AdapterContextMenuInfo)menuInfo;
	
	if(isParentFolder(mii.position))
	{
	  // ignore all for folder : ..
	}else 
	{
      mLastSelect = mii.position;
      mi.inflate(R.menu.menu_file_option, menu);
      // setup title
      File f = (File)getItem(mLastSelect);
      menu.setHeaderTitle(f.getName());
      if(!f.isFile())
      {
    	menu.removeItem(R.id.menu_file_send);
      }
      
      // check file can be Zip or unzip

      do
      {
	    String mimeType = FileUtil.getMIMEType(f);
	    // A zip file offers both unzip items but not zip; any other entry offers zip but neither
	    // unzip item.
	    if(!TextUtils.isEmpty(mimeType) && mimeType.equals("application/zip"))
	    {
		  // zip file is not zipped again
		  menu.removeItem(R.id.menu_zip);
		  break;
	    }
		// not unzip to file support
		menu.removeItem(R.id.menu_unzip);
		menu.removeItem(R.id.menu_unzip_sub);
      }while(false);

      // check for doc upload mine type
      do
      {
    	  if(!_checkFileUpload(f))
    	  {
        	menu.removeItem(R.id.menu_file_upload);  
        	break;
    	  }
      }while(false);
      
      // check select mode
      if(!isSelectMode())
      {
    	  // remove Zip sel
    	  menu.removeItem(R.id.menu_zip_sel);      
      }
	}
  }


  // show short toast
  
  public final void ToastText(String text)
  {
	// Toasts must be shown from the UI thread; worker threads post to mView before calling these.
	Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show(); 
  }

  public final void ToastText(int nRes)
  {
	Toast.makeText(mContext, nRes, Toast.LENGTH_SHORT).show(); 
  }

}
