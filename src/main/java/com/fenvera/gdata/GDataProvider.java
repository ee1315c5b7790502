/*
 * Serves a SQLite database of users, docs, album and pics tables as an Android content provider,
 * with a static UriMatcher routing each URI to a table and a projection map. Query, insert, update
 * and delete all hold the static lockDatabase for the whole call, so they run one at a time across
 * all provider instances. Inserts into docs and pics update an existing row when a matching key is
 * found and insert otherwise. Pics inserts and single-row pics deletes keep album.cnt in step.
 * Each change is announced through the ContentResolver, so cursors that registered their URI in
 * query can requery.
 */
package com.fenvera.gdata;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fenvera.provider.GData;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class GDataProvider extends ContentProvider
{
    private static final String TAG = "GDataProvider";
 
    //used for the UriMatcher
    private static final int MATCH_USERS = 1;
    /**
     * Each table has a collection code and a single-row code, where the single-row code is the
     * collection code plus one and matches the "table/#" form.
     */
    private static final int MATCH_USERS_ID = 2;
    private static final int MATCH_DOCS = 3;
    private static final int MATCH_DOCS_ID = 4;

    private static final int MATCH_ALBUM = 5;
    private static final int MATCH_ALBUM_ID = 6;
    private static final int MATCH_PICS = 7;
    private static final int MATCH_PICS_ID = 8;

    /**
     * The docsnotes codes are handled only by query and getType, while insert, update and delete
     * reach their default branch for them and throw IllegalArgumentException.
     */
    private static final int MATCH_DOCSNOTES = 9;
    private static final int MATCH_DOCSNOTES_ID = 10;
    
    /**
     * The lock is public and static, so code outside this class can also take it to keep provider
     * calls out. Because it is reentrant, a thread that already holds it can call back into the
     * provider without deadlocking.
     */
    public static ReentrantLock lockDatabase = new ReentrantLock();

    /**
     * Each map is keyed by the column name a client asks for, and its value is the SQL expression
     * used for that column. With strict mode on, a requested column that is missing from the map
     * makes the query throw. With a null projection, every mapped expression is returned.
     */
    private static HashMap<String, String> sUsersProjectionMap;
    private static HashMap<String, String> sGDocsProjectionMap;
    private static HashMap<String, String> sGAlbumProjectionMap;
    private static HashMap<String, String> sGPicsProjectionMap;
    private static HashMap<String, String> sGDocsNotesProjectionMap;

    private static final UriMatcher sUriMatcher;
    /**
     * Set in onCreate, which the framework calls before any other provider method, so the other
     * methods use it without a null check.
     */
    private GDataHelper mOpenHelper;

    static {
        // With NO_MATCH, an unregistered URI matches -1 and ends up in each switch's default
        // branch. Because "#" accepts only a numeric segment, path segment 1 in the single-row
        // cases is always digits.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.fenvera.provider.gdata", "users", MATCH_USERS);
        sUriMatcher.addURI("com.fenvera.provider.gdata", "users/#", MATCH_USERS_ID);
        sUriMatcher.addURI("com.fenvera.provider.gdata", "docs", MATCH_DOCS);
        sUriMatcher.addURI("com.fenvera.provider.gdata", "docs/#", MATCH_DOCS_ID);
        sUriMatcher.addURI("com.fenvera.provider.gdata", "album", MATCH_ALBUM);
        sUriMatcher.addURI("com.fenvera.provider.gdata", "album/#", MATCH_ALBUM_ID);
        sUriMatcher.addURI("com.fenvera.provider.gdata", "pics", MATCH_PICS);
        sUriMatcher.addURI("com.fenvera.provider.gdata", "pics/#", MATCH_PICS_ID);
        sUriMatcher.addURI("com.fenvera.provider.gdata", "docsnotes", MATCH_DOCSNOTES);
        sUriMatcher.addURI("com.fenvera.provider.gdata", "docsnotes/#", MATCH_DOCSNOTES_ID);

        sUsersProjectionMap = new HashMap<String, String>();
        sUsersProjectionMap.put("_id", "_id");
        sUsersProjectionMap.put("userid", "userid");
        sUsersProjectionMap.put("def_user", "def_user");
        sUsersProjectionMap.put("premier", "premier");
        sUsersProjectionMap.put("flags", "flags");
        sUsersProjectionMap.put("auth_gdocs", "auth_gdocs");
        sUsersProjectionMap.put("auth_picasa", "auth_picasa");
        sUsersProjectionMap.put("auth_spread", "auth_spread");

        sGDocsProjectionMap = new HashMap<String, String>();
        sGDocsProjectionMap.put("_id", "_id");
        sGDocsProjectionMap.put("doctype", "doctype");
        sGDocsProjectionMap.put("etag", "etag");
        sGDocsProjectionMap.put("title", "title");
        sGDocsProjectionMap.put("resourceid", "resourceid");
        sGDocsProjectionMap.put("published", "published");
        sGDocsProjectionMap.put("updated", "updated");
        sGDocsProjectionMap.put("contenttype", "contenttype");
        sGDocsProjectionMap.put("contentsrc", "contentsrc");
        sGDocsProjectionMap.put("linkedit", "linkedit");
        sGDocsProjectionMap.put("linkmedia", "linkmedia");
        sGDocsProjectionMap.put("localfile", "localfile");
        sGDocsProjectionMap.put("workstate", "workstate");
        sGDocsProjectionMap.put("workparam", "workparam");
        sGDocsProjectionMap.put("checked", "checked");
        sGDocsProjectionMap.put("starred", "starred");
        sGDocsProjectionMap.put("folderid", "folderid");
        sGDocsProjectionMap.put("linkeditfolder", "linkeditfolder");
        sGDocsProjectionMap.put("linkalternate", "linkalternate");
        sGDocsProjectionMap.put("linkresum", "linkresum");

        sGAlbumProjectionMap = new HashMap<String, String>();
        sGAlbumProjectionMap.put("_id", "_id");
        sGAlbumProjectionMap.put("title", "title");
        sGAlbumProjectionMap.put("modified", "modified");
        sGAlbumProjectionMap.put("type", "type");
        sGAlbumProjectionMap.put("cnt", "cnt");
        sGAlbumProjectionMap.put("albumid", "albumid");
        sGAlbumProjectionMap.put("access", "access");
        sGAlbumProjectionMap.put("linkedit", "linkedit");
        sGAlbumProjectionMap.put("etag", "etag");
        sGAlbumProjectionMap.put("updefault", "updefault");
        sGAlbumProjectionMap.put("checked", "checked");

        sGPicsProjectionMap = new HashMap<String, String>();
        sGPicsProjectionMap.put("_id", "_id");
        sGPicsProjectionMap.put("albumid", "albumid");
        sGPicsProjectionMap.put("localid", "localid");
        sGPicsProjectionMap.put("remoteid", "remoteid");
        sGPicsProjectionMap.put("type", "type");
        sGPicsProjectionMap.put("title", "title");
        sGPicsProjectionMap.put("published", "published");
        sGPicsProjectionMap.put("updated", "updated");
        sGPicsProjectionMap.put("timestamp", "timestamp");
        sGPicsProjectionMap.put("contenttype", "contenttype");
        sGPicsProjectionMap.put("orientation", "orientation");
        sGPicsProjectionMap.put("etag", "etag");
        sGPicsProjectionMap.put("width", "width");
        sGPicsProjectionMap.put("height", "height");
        sGPicsProjectionMap.put("linkthumb", "linkthumb");
        sGPicsProjectionMap.put("contenturl", "contenturl");
        sGPicsProjectionMap.put("linkedit", "linkedit");
        sGPicsProjectionMap.put("workstate", "workstate");
        sGPicsProjectionMap.put("workparam", "workparam");
        sGPicsProjectionMap.put("checked", "checked");

        // notes are docs rows exposed with name/description aliases
        sGDocsNotesProjectionMap = new HashMap<String, String>();
        sGDocsNotesProjectionMap.put("_id", "_id");
        // The key "name" is the alias clients request and sort by, and the docsnotes default
        // ordering "name ASC" relies on it.
        sGDocsNotesProjectionMap.put("name", "title AS name");
        // The description column is filled from localfile, which is the same column the docsnotes
        // list requires to be non-null.
        sGDocsNotesProjectionMap.put("description", "localfile AS description");
    }

    @Override
    public boolean onCreate()
    {
        mOpenHelper = new GDataHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // The lock is taken before the try block, so the finally block unlocks only a lock that
        // was actually acquired.
        lockDatabase.lock();
        try{
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            // Strict mode makes the builder reject projection columns that are not keys of the
            // projection map set below.
            qb.setStrict(true);

            // If no sort order is specified use the default; single-row queries are unordered
            String orderBy = null;
            switch (sUriMatcher.match(uri))
            {
            // The collection cases choose a default ordering when the caller passes none. The
            // single-row cases leave orderBy null and add only an _id filter.
            case MATCH_ALBUM:
                qb.setTables("album");
                qb.setProjectionMap(sGAlbumProjectionMap);
                orderBy = TextUtils.isEmpty(sortOrder) ? "type ASC, title ASC" : sortOrder;
                break;
            case MATCH_ALBUM_ID:
                qb.setTables("album");
                qb.setProjectionMap(sGAlbumProjectionMap);
                // The id comes from the second path segment. For example, "album/12" gives the
                // segments [album, 12] and the filter _id=12, which is ANDed with any caller
                // selection.
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;

            case MATCH_PICS:
                qb.setTables("pics");
                qb.setProjectionMap(sGPicsProjectionMap);
                orderBy = TextUtils.isEmpty(sortOrder) ? "timestamp DESC, _id DESC" : sortOrder;
                break;
            case MATCH_PICS_ID:
                qb.setTables("pics");
                qb.setProjectionMap(sGPicsProjectionMap);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;

            case MATCH_USERS:
                qb.setTables("users");
                qb.setProjectionMap(sUsersProjectionMap);
                orderBy = TextUtils.isEmpty(sortOrder) ? "def_user DESC" : sortOrder;
                break;
            case MATCH_USERS_ID:
                qb.setTables("users");
                qb.setProjectionMap(sUsersProjectionMap);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;

            case MATCH_DOCS:
                qb.setTables("docs");
                qb.setProjectionMap(sGDocsProjectionMap);
                orderBy = TextUtils.isEmpty(sortOrder) ? "updated DESC, _id ASC" : sortOrder;
                break;
            case MATCH_DOCS_ID:
                qb.setTables("docs");
                qb.setProjectionMap(sGDocsProjectionMap);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;

            case MATCH_DOCSNOTES:
                qb.setTables("docs");
                qb.setProjectionMap(sGDocsNotesProjectionMap);
                orderBy = TextUtils.isEmpty(sortOrder) ? "name ASC, _id ASC" : sortOrder;
                // The notes list is limited to docs rows with doctype 1 and a non-null localfile,
                // and this filter is combined with the caller's selection using AND.
                qb.appendWhere("localfile IS NOT NULL AND doctype=1");
                break;
            // Unlike the list case, no doctype or localfile filter is added here, so any docs row
            // with that id is returned in the name/description shape.
            case MATCH_DOCSNOTES_ID:
                qb.setTables("docs");
                qb.setProjectionMap(sGDocsNotesProjectionMap);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
            }

            // Get the database and run the query
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            // The builder wraps the appended WHERE text and the caller's selection in parentheses
            // joined by AND. Grouping and having are not used.
            Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

            // Tell the cursor what uri to watch, so it knows when its source data changes
            c.setNotificationUri(getContext().getContentResolver(), uri);
            // The lock covers only building and starting the query. Rows are read from the cursor
            // later, after the lock has been released in the finally block.
            return c;
        }finally{
            lockDatabase.unlock();
        }
    }

    @Override
    public String getType(Uri uri)
    {
        String res;
        // Takes no lock and does not touch the database. Collection codes map to
        // "vnd.android.cursor.dir" types and single-row codes map to "vnd.android.cursor.item"
        // types.
        switch (sUriMatcher.match(uri))
        {
        case MATCH_DOCS: res = "vnd.android.cursor.dir/vnd.zara.gdocs"; break;
        case MATCH_DOCS_ID: res = "vnd.android.cursor.item/vnd.zara.gdocs"; break;
        case MATCH_ALBUM: res = "vnd.android.cursor.dir/vnd.zara.album"; break;
        case MATCH_ALBUM_ID: res = "vnd.android.cursor.item/vnd.zara.album"; break;
        case MATCH_PICS: res = "vnd.android.cursor.dir/vnd.zara.pics"; break;
        case MATCH_PICS_ID: res = "vnd.android.cursor.item/vnd.zara.pics"; break;
        case MATCH_USERS: res = "vnd.android.cursor.dir/vnd.zara.users"; break;
        case MATCH_USERS_ID: res = "vnd.android.cursor.item/vnd.zara.users"; break;
        case MATCH_DOCSNOTES: res = "vnd.android.cursor.dir/vnd.zara.gdocsnotes"; break;
        case MATCH_DOCSNOTES_ID: res = "vnd.android.cursor.item/vnd.zara.gdocsnotes"; break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return res;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        lockDatabase.lock();
        try{
            // The check sits inside the try block, so the lock is still released when it throws.
            if (values == null) {
                throw new IllegalArgumentException("Illegal Contents values");
            }
            switch (sUriMatcher.match(uri))
            {
            // Only collection URIs accept inserts. Single-row URIs and docsnotes URIs reach the
            // default branch and throw.
            case MATCH_ALBUM: return _insertAlbums(uri, values);
            case MATCH_DOCS : return _insertDocs(uri, values);
            case MATCH_USERS: return _insertUsers(uri, values);
            case MATCH_PICS : return _insertPics(uri, values);
            default: throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }finally{
            lockDatabase.unlock();
        }
    }
    
    /**
     * Inserts one album row in a transaction. A failed insert throws SQLException, and the finally
     * block then ends the transaction without it having been marked successful, which rolls it
     * back. On success it notifies both the new row's URI and the album collection URI. The
     * returned URI is built from GData.GAlbum.CONTENT_URI rather than from the incoming uri.
     */
    private Uri _insertAlbums (Uri uri, ContentValues values){
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        Uri addedColumnUri = null;
        try{
            // insert returns -1 instead of throwing when the row cannot be added. The
            // nullColumnHack "albumid" lets an empty ContentValues still insert a row with albumid
            // set to NULL.
            long id = db.insert("album", "albumid", values);
            if (id > 0)
            {
                db.setTransactionSuccessful();
                addedColumnUri = ContentUris.withAppendedId(GData.GAlbum.CONTENT_URI, id);
                getContext().getContentResolver().notifyChange(addedColumnUri, null);
                getContext().getContentResolver().notifyChange(GData.GAlbum.CONTENT_URI, null);
            } else{
                throw new SQLException("Failed to insert row into " + uri);
            }
        }finally{
            db.endTransaction();                
        }
        return addedColumnUri;
    }

    /**
     * Upserts a picture inside its album and raises album.cnt only when a new row is created.
     * Every failure, including a missing albumid whose null Long fails to unbox at the first
     * lookup, is caught below and ends in a rolled-back transaction and a SQLException.
     */
    private Uri _insertPics (Uri uri, ContentValues values){
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        Uri addedColumnUri = null;
        try {
            long id = 0;
            long pk = values.getAsLong("albumid");
            long localid = 0;
            if (values.containsKey("localid")){
                localid = values.getAsLong("localid");
            }
            String remoteid = null;
            if (values.containsKey("remoteid")){
                remoteid = values.getAsString("remoteid");
            }
            // update an existing picture of the album, matched by remote id or else by local id
            if (!TextUtils.isEmpty(remoteid)){
                String[] args = {remoteid};
                Cursor lastRead = db.query("pics", null, "albumid= " + pk + " AND " + "remoteid" + " = ?", args, null, null, null);
                if (lastRead.moveToFirst()){
                    id = lastRead.getLong(lastRead.getColumnIndex("_id"));
                    db.update("pics", values, "_id=" + id, null);
                }
                lastRead.close();
            } else if (localid > 0) {
                // A localid of zero or below counts as absent, which sends the values straight to
                // the insert path.
                Cursor lastRead = db.query("pics", null, "albumid= " + pk + " AND " + "localid" + " = " + localid, null, null, null, null);
                if (lastRead.moveToFirst()){
                    id = lastRead.getLong(lastRead.getColumnIndex("_id"));
                    db.update("pics", values, "_id=" + id, null);
                }
                lastRead.close();
            }
            // id is still 0 when no key was given or no existing row matched, so a new row is
            // inserted. If that insert returns -1, the cnt increment below still runs, but it is
            // rolled back because the transaction is never marked successful.
            if (id == 0) 
            {
                id = db.insert("pics", "localid", values);
                // pk is a long, so the format's %d writes it as a plain integer. For example, pk=3
                // gives "UPDATE album SET cnt = cnt + 1 WHERE _id = 3".
                String sql = String.format("UPDATE %s SET %s = %s + 1 WHERE %s = %d", "album", "cnt", "cnt", "_id", pk);
                db.execSQL(sql);
                Uri uri_album = ContentUris.withAppendedId(GData.GAlbum.CONTENT_URI, pk);
                getContext().getContentResolver().notifyChange(uri_album, null);
            }
            // Both the update path and the insert path reach this point with a positive id and
            // return the URI of that row.
            if (id > 0)
            {
                db.setTransactionSuccessful();
                addedColumnUri = ContentUris.withAppendedId(GData.GPics.CONTENT_URI, id);
                getContext().getContentResolver().notifyChange(addedColumnUri, null);
            }
        }catch(Exception e){
            Log.e(TAG, e.getMessage());
            addedColumnUri = null;
        }finally{
            db.endTransaction();                
        }
        if (addedColumnUri == null){
            throw new SQLException("Failed to insert row into " + uri);
        }
        return addedColumnUri;
    }

    /**
     * When the new user has def_user > 0, the default flag is first cleared on every existing
     * user, so at most one default exists. Both steps share one transaction, so a failed insert
     * also restores the previous default.
     */
    private Uri _insertUsers (Uri uri, ContentValues values){
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        Uri addedColumnUri = null;
        try{
            // only one user may be the default one
            if (values.containsKey("def_user")){
                if (values.getAsInteger("def_user") > 0){
                    String sql = String.format("UPDATE %s SET %s = 0", "users", "def_user");
                    db.execSQL(sql);
                }
            }
            // The nullColumnHack "userid" lets an empty ContentValues insert a row with userid set
            // to NULL.
            long id = db.insert("users", "userid", values);
            if (id > 0)
            {
                db.setTransactionSuccessful();
                addedColumnUri = ContentUris.withAppendedId(GData.GUsers.CONTENT_URI, id);
                getContext().getContentResolver().notifyChange(addedColumnUri, null);
                getContext().getContentResolver().notifyChange(GData.GUsers.CONTENT_URI, null);
            } else{
                throw new SQLException("Failed to insert row into " + uri);
            }
        }finally{
            db.endTransaction();                
        }
        return addedColumnUri;
    }
    
    /**
     * Upserts a document by resourceid. The lookup covers every docs row, with no narrower scope,
     * and the update path returns the existing row's id. Only the row URI is notified. Exceptions
     * are logged and reported as SQLException once the transaction has been rolled back.
     */
    private Uri _insertDocs (Uri uri, ContentValues values){
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        Uri addedColumnUri = null;
        try{
            long id = 0;
            try{
                // update an existing document with the same resource id
                String resourceid = values.getAsString("resourceid");
                if (!TextUtils.isEmpty(resourceid)){
                    String[] args = {resourceid};
                    Cursor lastRead = db.query("docs", null, "resourceid= ? ", args, null, null, null);
                    if (lastRead.moveToFirst()){
                        id = lastRead.getLong(lastRead.getColumnIndex("_id"));
                        db.update("docs", values, "_id=" + id, null);
                    }
                    lastRead.close();
                }
                // A new row is inserted when resourceid is empty or no existing row has it. The
                // nullColumnHack "title" lets an empty ContentValues still insert a row.
                if (id == 0){
                    id = db.insert("docs", "title", values);
                }
                if (id > 0)
                {
                    db.setTransactionSuccessful();
                    addedColumnUri = ContentUris.withAppendedId(GData.GDocs.CONTENT_URI, id);
                    getContext().getContentResolver().notifyChange(addedColumnUri, null);
                }
            }catch(Exception e){
                Log.e(TAG, e.getMessage());
                addedColumnUri = null;
            }
        }finally{
            db.endTransaction();                
        }
        if (addedColumnUri == null){
            throw new SQLException("Failed to insert row into " + uri);
        }
        return addedColumnUri;
    }

    /**
     * Collection URIs pass the caller's selection through unchanged. Single-row URIs prefix
     * "_id=<id>" and AND the caller's selection in parentheses, so docs/7 with "starred=1" becomes
     * "_id=7 AND (starred=1)". Only the single-row users case runs in a transaction.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        lockDatabase.lock();
        try{
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            int count;
            switch (sUriMatcher.match(uri))
            {
            case MATCH_ALBUM:
                count = db.update("album", values, selection, selectionArgs);
                break;
            case MATCH_ALBUM_ID:{
                String id = uri.getPathSegments().get(1);
                count = db.update("album", values, "_id=" + id
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);}
                break;
            case MATCH_PICS:
                count = db.update("pics", values, selection, selectionArgs);
                break;
            case MATCH_PICS_ID:{
                String id = uri.getPathSegments().get(1);
                count = db.update("pics", values, "_id=" + id
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);}
                break;

            // This collection case writes def_user as given. Only the single-row users case below
            // clears the other defaults first.
            case MATCH_USERS:
                count = db.update("users", values, selection, selectionArgs);
                break;
            case MATCH_USERS_ID:{
                String id = uri.getPathSegments().get(1);
                try{
                    // Clearing every default and then setting this row happen in one transaction,
                    // so a failed update keeps the old default. For example, users/5 with
                    // def_user=1 sets every row to 0 and then row 5 to 1.
                    db.beginTransaction();
                    if (values.containsKey("def_user")){
                        if (values.getAsInteger("def_user") > 0){
                            String sql = String.format("UPDATE %s SET %s = 0", "users", "def_user");
                            db.execSQL(sql);
                        }
                    }
                    count = db.update("users", values, "_id=" + id
                            + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                    db.setTransactionSuccessful();
                }finally{
                    db.endTransaction();
                }}
                break;

            case MATCH_DOCS:
                count = db.update("docs", values, selection, selectionArgs);
                break;
            case MATCH_DOCS_ID:{
                String id = uri.getPathSegments().get(1);
                count = db.update("docs", values, "_id=" + id
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);}
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
            }

            // The given URI is notified even when count is 0.
            getContext().getContentResolver().notifyChange(uri, null);
            return count;
        }finally{
            lockDatabase.unlock();
        }
    }

    /**
     * The id and selection are combined the same way as in update. Observers are notified only
     * when at least one row was removed.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        lockDatabase.lock();
        try{
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            int count = 0;
            switch (sUriMatcher.match(uri))
            {
            case MATCH_ALBUM:
                count = db.delete("album", selection, selectionArgs);
                break;
            case MATCH_ALBUM_ID:{
                String id = uri.getPathSegments().get(1);
                count = db.delete("album", "_id=" + id
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);}
                break;
            // Deleting through the collection URI does not change any album's cnt.
            case MATCH_PICS:
                count = db.delete("pics", selection, selectionArgs);
                break;
            case MATCH_PICS_ID:{
                String id = uri.getPathSegments().get(1);
                // remember the album so its picture count can be decremented
                long albumid = 0;
                // The row's album is looked up only when the caller passes no extra selection.
                // With a selection, albumid stays 0 and cnt is not decremented even if the row is
                // deleted.
                if (TextUtils.isEmpty(selection)){
                    Cursor lastRead = db.query("pics", null, "_id=" + id, null, null, null, null);
                    if (lastRead.moveToFirst()){
                        albumid = lastRead.getLong(lastRead.getColumnIndex("albumid"));
                    }
                    lastRead.close();
                }
                count = db.delete("pics", "_id=" + id
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                // The decrement runs only when a row was actually deleted and its album is known.
                // Any exception it throws is caught, so the delete still reports its count.
                if ((count > 0) && (albumid > 0)) {
                    try{
                        String sql = String.format("UPDATE %s SET %s = %s - 1 WHERE %s = %d", "album", "cnt", "cnt", "_id", albumid);
                        db.execSQL(sql);
                        Uri uri_album = ContentUris.withAppendedId(GData.GAlbum.CONTENT_URI, albumid);
                        getContext().getContentResolver().notifyChange(uri_album, null);
                    }catch(Exception e){

                    }
                }
            }
            break;

            case MATCH_USERS:
                count = db.delete("users", selection, selectionArgs);
                break;
            case MATCH_USERS_ID:{
                String id = uri.getPathSegments().get(1);
                count = db.delete("users", "_id=" + id
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);}
                break;

            case MATCH_DOCS:
                count = db.delete("docs", selection, selectionArgs);
                break;
            case MATCH_DOCS_ID:{
                String id = uri.getPathSegments().get(1);
                count = db.delete("docs", "_id=" + id
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);}
                break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
            }

            // count stays 0 when nothing matched, and in that case no change notification is sent.
            if (count > 0){
                getContext().getContentResolver().notifyChange(uri, null);
            }
            return count;
        }finally{
            lockDatabase.unlock();
        }
    }
}
