/*
 * Lists the accounts stored in GData.GUsers and lets the user manage them. onCreate binds a
 * managed cursor over all user rows to AccountAdapter, which shows each userid and a marker icon
 * when def_user is positive. Tapping a row marks it default and closes the screen. The long-press
 * menu can mark a row default, open AddUser on that row's URI, or delete it after confirmation,
 * and the options menu opens AddUser with no data. Every change goes through the content resolver.
 */
package com.fenvera.app.doc;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvera.provider.GData;

public final class ViewAccount extends Activity {

    // account list view
    private ListView        mMainView;
    private AccountAdapter  mAdapter;

    /**
     * The id is the adapter's row id, which CursorAdapter takes from the cursor's _id column.
     */
    private final AdapterView.OnItemClickListener mItemClickListen = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            _doAccountDefault(id);
            finish();
        }
    };

    // Called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_account);
        mMainView = (ListView)findViewById(R.id.account_main);
        // A null projection returns every column; managedQuery ties the cursor's lifecycle to this
        // activity.
        Cursor cursor = managedQuery(GData.GUsers.CONTENT_URI, 
                                       null, 
                                       null, 
                                       null, 
                                       null);
        mAdapter = new AccountAdapter(this, cursor);
        mMainView.setAdapter(mAdapter);
        registerForContextMenu(mMainView); // menu

        mMainView.setOnItemClickListener(mItemClickListen); // 項目點空處會帶來的動作
    }

    // 這裡用的 cation menu bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_account, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean res = false;

        switch (item.getItemId()) {

            case R.id.menu_account_add:
                _doAccountNew();
                res = true;
                break;

            default:
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    // context menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // mi.id is the _id of the long-pressed row.
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        boolean res = false;

        switch (item.getItemId()) {

            case R.id.menu_account_default:
                _doAccountDefault(mi.id);
                res = true;
                break;

            case R.id.menu_account_edit:
                _doAccountEdit(mi.id);
                res = true;
                break;

            case R.id.menu_account_delete:
                _doAccountDelete(mi.id);
                res = true;
                break;

            default:
                res = super.onContextItemSelected(item);
        }
        return res;
    }

    @Override // context menu
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        getMenuInflater().inflate(R.menu.menu_account_option, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    // new account
    private void _doAccountNew() { try {

        // Exceptions from starting AddUser are swallowed, so a failed launch leaves the list as it
        // was.
        Intent intent = new Intent(this, AddUser.class);
        startActivity(intent);

    } catch(Exception e) { } }

    /**
     * AddUser gets the row's GUsers URI as data, which distinguishes editing from adding.
     */
    private void _doAccountEdit(long id) { try {

        Intent intent = new Intent(this, AddUser.class);
        intent.setData(ContentUris.withAppendedId(GData.GUsers.CONTENT_URI, id));
        startActivity(intent);

    } catch(Exception e) { } }

    /**
     * The row is deleted only when the listener handed to front.doOkCancel receives which == 0;
     * any other value leaves it.
     */
    private void _doAccountDelete(final long id) {

        DialogInterface.OnClickListener listen = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                if (which == 0) {

                    getContentResolver().delete(ContentUris.withAppendedId(GData.GUsers.CONTENT_URI, id), null, null);
                    dialog.cancel();
                }
            }
        };

        front.doOkCancel(this, listen);
    }

    /**
     * Writes def_user = 1 to this row only; this method clears no other row's flag.
     */
    private void _doAccountDefault(long id) {

        ContentValues v = new ContentValues();
        v.put("def_user", 1);

        getContentResolver().update(ContentUris.withAppendedId(GData.GUsers.CONTENT_URI, id), v, null, null);
    }

    // cursor event adapter.
    protected final class AccountAdapter extends CursorAdapter {

        public AccountAdapter(Context context, Cursor c) { super(context, c); }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            TextView  account      = (TextView)view.findViewById(R.id.account);
            ImageView imageDefault = (ImageView)view.findViewById(R.id.imagedefault);

            // Columns are looked up by name because the query used no projection.
            int col = cursor.getColumnIndex("userid");
            String strTitle = cursor.getString(col);
            account.setText(strTitle);

            col = cursor.getColumnIndex("def_user");
            int nDef = cursor.getInt(col);
            // INVISIBLE rather than GONE keeps the icon's space, so the rows stay aligned.
            if (nDef > 0) imageDefault.setVisibility(View.VISIBLE);
            else imageDefault.setVisibility(View.INVISIBLE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            LayoutInflater li = LayoutInflater.from(context);
            // Inflated without a parent; CursorAdapter reuses these views and bindView fills them
            // for each row.
            View view = li.inflate(R.layout.account_item, null);

            return view;
        }
    }

}
