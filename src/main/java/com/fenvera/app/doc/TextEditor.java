/*
 * Plain-text editor screen that loads a document's local file into an EditText, tracks unsaved
 * edits, and writes them back to disk and to the GData.GDocs content provider. onCreate finds the
 * file in one of three ways: from a GDocs row (EDIT or VIEW with a data URI), from a FILEPATH
 * extra, or as an empty document for INSERT. After recreation it reads the URI, path, title and
 * changed flag from saved instance state instead. mContentChanged is the shared dirty flag: a
 * TextWatcher sets it, saveToFile clears it, and both the save menu item and the back-key dialog
 * check it. After writing, saveToFile inserts a provider row when there is no URI yet and may ask
 * GDataService for a document update, while the static helpers find or create GDocs rows for a
 * file and launch the editor on them.
 */
package com.fenvera.app.doc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import com.fenvera.gdata.GDataService;
import com.fenvera.gdata.GEntryDoc;
import com.fenvera.provider.GData;
import com.fenvera.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

public final class TextEditor extends Activity {

    private static final String TAG = "TextEditor";

    /**
     * Column order matters because the indices are read by position: 0 is the id, 1 the title, 2
     * the local file and 3 the resource id, in onCreate, onResume and the static helpers, so
     * reordering this array breaks all of them.
     */
    private static final String[] PROJECTION = new String[] {
        "_id",
        "title",
        "localfile",
        "resourceid"
    };

    /**
     * Request code passed to EditTitle.doEdit and matched in onActivityResult to pick up the
     * edited title.
     */
    private static final int requestTitle = 10;

    private EditText   mEdit;

    private Uri        mUri = null;
    private String     mFilepath = null;
    private String     mTitle = null;
    /**
     * Dirty flag: set by the TextWatcher on any edit, cleared at the start of saveToFile and set
     * back when the write fails, and carried across recreation under the CHANGED key.
     */
    private boolean    mContentChanged = false;

    /**
     * Bundle keys used by onSaveInstanceState; TITLE is also the extra read from the title
     * editor's result, and FILEPATH is also the intent extra read when opening by path only.
     */
    public static final String DOCID = "docid";
    public static final String CHANGED = "changed";
    public static final String TITLE = "title";
    public static final String FILEPATH = "filepath";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A null bundle means a fresh launch, so state comes from the intent; otherwise it comes
        // from the bundle and the file is not read again here.
        if (savedInstanceState == null) {

            Intent intent = getIntent();
            String action = intent.getAction();

            if (Intent.ACTION_EDIT.equals(action) || 
                Intent.ACTION_VIEW.equals(action)) {

                mUri = intent.getData();
                if (mUri != null) {
                    // Only the numeric id of the incoming URI is kept and re-attached to
                    // GData.GDocs.CONTENT_URI, so any data URI ending in /42 opens GDocs row 42.
                    long lId = ContentUris.parseId(mUri);
                    mUri = ContentUris.withAppendedId(GData.GDocs.CONTENT_URI, lId);
                }

                if (mUri != null) {

                    Cursor c = getContentResolver().query(mUri, PROJECTION, null, null, null);
                    // An id with no matching row closes the editor at once.
                    if (!c.moveToFirst()) {
                        c.close();
                        finish();
                        return;
                    }

                    mTitle = c.getString(1);
                    mFilepath = c.getString(2);
                    c.close();
                }
                else {

                    // Without a data URI a FILEPATH extra is required, and the path doubles as the
                    // window title; mUri stays null, so the first save inserts a new GDocs row.
                    mFilepath = intent.getStringExtra(FILEPATH);
                    if (TextUtils.isEmpty(mFilepath)) {
                        finish();
                        return;
                    }
                    mTitle = mFilepath;
                }
            }else if (Intent.ACTION_INSERT.equals(action)) {
            } else {
                Log.e(TAG, "Unknown Action");
                finish();
                return;
            }

            if(front.checkDocsPicsKeyInstall(this)) {

                setContentView(R.layout.text_editor_no);
            }else {

                setContentView(R.layout.text_editor);
            }
            mEdit = (EditText) findViewById(R.id.textcontent);

            if (mTitle != null) {
                setTitle(getString(R.string.app_edit_name) + mTitle);
            }

            if (mFilepath != null ) {
                try {

                        // setText fires the TextWatcher, which would mark freshly loaded text as
                        // changed; saving and restoring the flag keeps it as it was before
                        // loading.
                        boolean bC =  mContentChanged;
                        mEdit.setText(FileUtil.readFile(mFilepath));
                        mContentChanged = bC;
                }
                catch (Exception e) {

                    // Any read failure shows the path in an error toast and closes the editor.
                    String strMsg = String.format(getResources().getString(R.string.error_file_not_found), mFilepath);
                    Toast.makeText(this, strMsg, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
            }
        }
        else {

            mTitle          = savedInstanceState.getString(TITLE);
            mFilepath       = savedInstanceState.getString(FILEPATH);

            // DOCID is written as 0 when there was no URI, so only a positive id rebuilds mUri.
            long id = savedInstanceState.getLong(DOCID);
            if (id > 0) mUri = ContentUris.withAppendedId(GData.GDocs.CONTENT_URI, id);
            mContentChanged = savedInstanceState.getBoolean(CHANGED);

            if(front.checkDocsPicsKeyInstall(this)){
                setContentView(R.layout.text_editor_no); // 無廣告
            }else{
                setContentView(R.layout.text_editor); // 有廣告
            }
            mEdit = (EditText) findViewById(R.id.textcontent);

            if (mTitle != null) {
                setTitle(getString(R.string.app_edit_name) + mTitle);
            }
        }

        // 當字串修改後來做設定
        mEdit.addTextChangedListener(new TextWatcher() {

            // Any edit marks the content dirty; only saveToFile clears the flag again.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { mContentChanged = true; }
            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        });

        ScrollView sv = (ScrollView) findViewById(R.id.scrollv);
        sv.setClickable(false); sv.setLongClickable(false);
    }

    // article menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.menu_text_editor, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean res = false;

        switch (item.getItemId()) {

            case R.id.menu_remove_ads: // 移除廣告
                    front.purchaseDocsPicsKey(this);
                    res = true;
                break;

            case R.id.menu_edit_title: {

                // EditTitle receives the current URI and title, and its result comes back through
                // onActivityResult under requestTitle.
                EditTitle.doEdit(this, mUri, mTitle, requestTitle, R.string.app_edit_title);
                res = true;
                }
                break;

            // Does nothing unless the content changed; when it did, the editor closes whether or
            // not the write succeeded, with a toast on failure.
            case R.id.menu_edit_save:
                if (mContentChanged) {

                    if (!saveToFile()) 
                        Toast.makeText(this, R.string.error_save_file, Toast.LENGTH_LONG).show();

                    finish();
                }
                res = true;
                break;

            default:
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if(front.checkDocsPicsKeyInstall(this)) { // 移除廣告選項
            menu.removeItem(R.id.menu_remove_ads);
        }

        // save is only enabled once the content has changed
        menu.findItem(R.id.menu_edit_save).setEnabled(mContentChanged);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only an OK result from the title editor is applied; the new title arrives in the TITLE
        // extra.
        if (requestCode == requestTitle && resultCode == RESULT_OK) {

            mTitle = data.getStringExtra(TITLE);

            setTitle(getString(R.string.app_edit_name) + mTitle);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Picks a .txt name that does not exist yet in dir after cleaning the title with
     * FileUtil.checkFilename: first title.txt, then title(1).txt up to title(99).txt, then up to
     * 100 random NoneName(n).txt names; it returns null if every candidate exists.
     */
    private final File _makeFilename(String dir, String title) {

        title = FileUtil.checkFilename(title);

        int i; File file;
        for (i = 0; i < 100; i++) {

            String s = title + ((i==0)? "" : "(" + i + ")") + ".txt";
            file = new File(dir, s);
            if (!file.exists()) return file;
        }

        Random r = new Random();
        for (i = 0; i < 100; i++) {

            int nR = r.nextInt();
            // Negation makes the number non-negative for the name; for Integer.MIN_VALUE the
            // product overflows and stays negative, so that name carries a minus sign.
            if (nR < 0) nR = nR * -1;

            String s = "NoneName(" + nR + ").txt";
            file = new File(dir, s);
            if (!file.exists()) return file;
        }

        return null;
    }

    // save document to file or new file.
    private final boolean saveToFile() {

        if (!mContentChanged) return false;

        // The flag is cleared before writing, so the early returns for empty text or no file name
        // leave the editor marked as saved.
        mContentChanged = false;
        String content = mEdit.getText().toString();

        File file;
        // An empty path means a new, unsaved document; it is written into the directory returned
        // by GDataService.getDownfilePath.
        if (TextUtils.isEmpty(mFilepath)) { // new file

            if (content.length() == 0) return false;

            String path = GDataService.getDownfilePath(this);

            if (TextUtils.isEmpty(mTitle)) {

                // Title derivation: "Shopping\nmilk" has its newline at index 8 and gives
                // "Shopping"; a first line longer than 50 characters, text with no newline, or
                // text starting with a newline (index 0) is cut to its first 50 characters
                // instead.
                int nFind = content.indexOf('\n');
                if (nFind <= 50 && nFind > 0) mTitle = content.substring(0, nFind);
                else {

                    if (content.length() <= 50) mTitle = content;
                    else mTitle = content.substring(0, 50);
                }
            }

            file = _makeFilename(path, mTitle);
        }
        else {

            file = new File(mFilepath);
        }

        // Null here only when _makeFilename ran out of candidates.
        if (file == null) return false;

        try {

            FileOutputStream out = new FileOutputStream(file);
            // getBytes encodes with the platform default charset.
            try { out.write(content.getBytes()); }
            finally { out.close(); }

            long lId = 0;
            String action = getIntent().getAction();
            boolean exist = false;

            // With no URI, a new GDocs row is inserted for the written file and mUri keeps the
            // result, so later saves find the row instead of inserting again.
            if (mUri == null) {

                ContentValues v = new ContentValues();

                v.put("localfile", file.getAbsolutePath());
                v.put("title", mTitle);
                v.put("doctype", GEntryDoc.docDocument);
                v.put("updated", FileUtil.toServerTime(file.lastModified()));

                mUri = getContentResolver().insert(GData.GDocs.CONTENT_URI, v);
            }
            else {

                // For an existing row, a non-empty resourceid sets exist, which lets an EDIT
                // request an update below.
                Cursor c = getContentResolver().query(mUri, null, null, null, null);
                if (c.moveToFirst()) {

                    int col = c.getColumnIndex("resourceid");
                    String resource = c.getString(col);
                    if (!TextUtils.isEmpty(resource)) {

                        exist = true;
                    }
                }
                c.close();
            }

            if (mUri != null) {

                // An update command goes to GDataService for an EDIT whose row has a resource id,
                // or for any INSERT; a VIEW, or an EDIT whose row has none, only writes the local
                // file.
                if ((action.equals(Intent.ACTION_EDIT) && exist)  || 
                     action.equals(Intent.ACTION_INSERT)) {

                    lId = ContentUris.parseId(mUri);
                    GDataService.commandDocUpdate(this, lId);
                }
            }

            return true;

        } catch (Exception e) { mContentChanged = true; return false; } // still unsaved
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Re-reads the title from the provider whenever the screen comes back, so a title changed
        // in the provider is shown.
        if (mUri != null) {

            Cursor c = getContentResolver().query(mUri, PROJECTION, null, null, null);
            if (!c.moveToFirst()) {
                Log.e(TAG, "ACTION_EDIT : URI");
                c.close();
                return;
            }

            mTitle = c.getString(1);
            c.close();

            if (mTitle != null) {
                setTitle(getString(R.string.app_edit_name) + mTitle);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (mUri != null) {

            // Only the row id is stored; onCreate rebuilds the URI against
            // GData.GDocs.CONTENT_URI.
            long lId = ContentUris.parseId(mUri);
            outState.putLong(DOCID, lId);
        }
        else outState.putLong(DOCID, 0);

        outState.putString(FILEPATH, mFilepath);
        outState.putString(TITLE, mTitle);
        outState.putBoolean(CHANGED, mContentChanged);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        // Restoring view state in super may call setText on the EditText and trip the TextWatcher;
        // reading CHANGED again afterwards puts back the saved value.
        mContentChanged = savedInstanceState.getBoolean(CHANGED);
    }

    /**
     * Builds, but does not start, an EDIT intent for GDocs row lId.
     */
    public static final Intent getIntentEdit(Context c, long lId) {

        Uri uri = ContentUris.withAppendedId(GData.GDocs.CONTENT_URI, lId);

        return new Intent(c, TextEditor.class)
            .setAction(Intent.ACTION_EDIT)
            .setData(uri);
    }

    public static final void doIntentInsert(Context c) {

        Intent intent = new Intent(c, TextEditor.class)
            .setAction(Intent.ACTION_INSERT);

        c.startActivity(intent);
    }

    /**
     * Starts the home screen in a new task without finishing this activity.
     */
    public final void gotoHome() { // goto home

        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_FORWARD_RESULT
                | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int nCode, KeyEvent e) {

        // Only a key-down while there are unsaved changes is handled here; anything else gets
        // default handling.
        if (e.getAction() != KeyEvent.ACTION_DOWN || !mContentChanged)
            return super.onKeyDown(nCode, e);

        String[] items = new String[] { 
            getResources().getString(R.string.menu_edit_save),
            getResources().getString(R.string.menu_edit_save_not),
            getResources().getString(R.string.cancel)
        };

        // The dialog item positions map to choices: 0 saves and closes only if the save succeeds,
        // 1 closes without saving, and 2 (cancel) does nothing, so editing continues; other keys
        // fall through.
        if (nCode == KeyEvent.KEYCODE_BACK) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getTitle());

            DialogInterface.OnClickListener selectEvent = new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int item) {

                    if (item == 0) {

                        // a failed save keeps the editor open with the text
                        if (saveToFile()) finish();
                        else Toast.makeText(TextEditor.this, R.string.error_save_file, Toast.LENGTH_LONG).show();
                    }
                    else if (item == 1) finish();
                }
            };
            builder.setItems(items, selectEvent);
            AlertDialog alert = builder.create();
            alert.show();

            return true;
        }

        return super.onKeyDown(nCode, e);
    }

    /**
     * Returns the GDocs URI of the row whose localfile equals the file's absolute path, inserting
     * a row when none exists; the result of that insert may be null.
     */
    public static final Uri findFileInsert(Context context, File file) {

        String[] arg = {file.getAbsolutePath()};
        Cursor c = context.getContentResolver().query(GData.GDocs.CONTENT_URI, 
                                                       PROJECTION, "localfile=?", 
                                                       arg, 
                                                       null);
        Uri uri;
        if (c.moveToFirst()) {

            long lId = c.getLong(0);
            c.close();
            uri = ContentUris.withAppendedId(GData.GDocs.CONTENT_URI, lId);
        }
        else {

            c.close();

            ContentValues v = new ContentValues();

            v.put("localfile", file.getAbsolutePath());
            v.put("title", file.getName());

            String strExtension = FileUtil.getFileExtention(file);
            // Only an extension exactly equal to "txt" is typed docDocument; every other file
            // becomes docFile.
            if(!TextUtils.isEmpty(strExtension) && strExtension.equals("txt"))
                v.put("doctype", GEntryDoc.docDocument);
            else
                v.put("doctype", GEntryDoc.docFile);
            v.put("updated", FileUtil.toServerTime(file.lastModified()));
            v.put("workstate", 0);

            uri = context.getContentResolver().insert(GData.GDocs.CONTENT_URI, v);
        }

        return uri;
    }

    /**
     * Finds or inserts the GDocs row for the file, then opens the editor with EDIT when the row
     * has a resource id and VIEW otherwise, so a freshly inserted row always opens as VIEW; it
     * returns false when no row id is obtained or anything throws.
     */
    public static final boolean doIntentViewFile(Context context, File file) { // false is not find.

        try {

            String[] arg = {file.getAbsolutePath()};
            Cursor c = context.getContentResolver().query(GData.GDocs.CONTENT_URI, 
                                     PROJECTION, "localfile=?", 
                                     arg, 
                                     null);
            long lId = 0;
            boolean resourceid = false;
            if (c.moveToFirst()) {

                lId = c.getLong(0);
                String strId = c.getString(3);
                if (!TextUtils.isEmpty(strId)) resourceid = true;

                c.close();
            }
            else {

                c.close();

                ContentValues v = new ContentValues();

                v.put("localfile", file.getAbsolutePath());
                v.put("title", file.getName());
                v.put("doctype", GEntryDoc.docDocument);
                v.put("updated", FileUtil.toServerTime(file.lastModified()));
                v.put("workstate", 0);

                Uri uri = context.getContentResolver().insert(GData.GDocs.CONTENT_URI, v);
                if (uri != null) {

                    lId = ContentUris.parseId(uri);
                }
            }

            // lId is still 0 when the insert returned null.
            if (lId <= 0) return false;

            String action = (resourceid) 
                            ? Intent.ACTION_EDIT 
                            : Intent.ACTION_VIEW;

            Uri uri = ContentUris.withAppendedId(GData.GDocs.CONTENT_URI, lId);

            Intent intent = new Intent(context, TextEditor.class)
                .setAction(action)
                .setData(uri);

            context.startActivity(intent);
            return true;
        }
        catch (Exception e) { }

        return false;
    }

    /**
     * EditText that draws a rule under every text line before the normal text drawing.
     */
    public static final class LinedEditText extends EditText {

        private Rect  mRect;
        private Paint mPaint;

        public LinedEditText(Context context, AttributeSet attrs) {

            super(context, attrs);

            mRect = new Rect();
            mPaint = new Paint();
            mPaint.setStyle(Paint.Style.STROKE);
            // ARGB value: a half-transparent blue.
            mPaint.setColor(0x800000FF);
        }

        @Override
        protected void onDraw(Canvas canvas) {

            int count = getLineCount();
            Rect r = mRect;
            Paint paint = mPaint;

            for (int i = 0; i < count; i++) {

                // getLineBounds fills r with the line's bounds and returns its baseline; the rule
                // runs one pixel below the baseline across the full width of r.
                int baseline = getLineBounds(i, r);
                canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
            }

            // The rules are drawn first so the text paints over them.
            super.onDraw(canvas);
        }
    }
}
