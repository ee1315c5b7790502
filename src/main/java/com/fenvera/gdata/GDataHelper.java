/*
 * Defines and maintains the SQLite schema in gdata.db for four tables: users, docs, album and
 * pics. SQLiteOpenHelper calls onCreate on a database with no tables, and calls onUpgrade when the
 * stored version is below DATABASE_VERSION. onUpgrade keeps existing data only on the step from
 * version 3 to 4, where it adds two link columns to docs. Any other version change drops all four
 * tables and rebuilds them through onCreate.
 */
package com.fenvera.gdata;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public final class GDataHelper extends SQLiteOpenHelper
{
	/**
	 * Public table names, so queries elsewhere use the same names the schema creates.
	 */
	public static final String TABLE_USERS="users" ;
	public static final String TABLE_DOCS="docs" ;
	public static final String TABLE_ALBUM="album" ;
	public static final String TABLE_PICS="pics" ;

	private static final String DATABASE_NAME = "gdata.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, with the stored
	 * version as oldVersion.
	 */
	private static final int DATABASE_VERSION = 4;

	/**
	 * These two columns also close the docs definition in _createDocTable, so a fresh database and
	 * one upgraded from version 3 have the same docs columns.
	 */
	private static final String sqlDocs3to4_resume="ALTER TABLE "+TABLE_DOCS+" ADD COLUMN " +  "linkresum" + " TEXT;" ;
	private static final String sqlDocs3to4_alternate="ALTER TABLE "+TABLE_DOCS+" ADD COLUMN " +  "linkalternate" + " TEXT;" ;
	
	/**
	 * Package-private, so only classes in com.fenvera.gdata can open the database through this
	 * helper.
	 */
	GDataHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	private void _createUserTable(SQLiteDatabase db)
	{
		// AUTOINCREMENT stops SQLite from reusing the _id of a deleted user.
		String sql="CREATE TABLE "+ TABLE_USERS +" ("
					+"_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
					+"userid TEXT,"
					+"def_user INTEGER," //是否为默认用户
					+"premier INTEGER,"
					+ "flags INTEGER,"
					+"auth_gdocs TEXT,"	
					+"auth_picasa TEXT,"
					+"auth_spread TEXT"
					+" );";
		db.execSQL(sql);
	}
	
	private void _createDocTable(SQLiteDatabase db)
	{
		// A plain INTEGER PRIMARY KEY aliases the rowid, so values are chosen by the inserting
		// code or assigned by SQLite.
		String sql=	 "CREATE TABLE "+ TABLE_DOCS +" ("
					 +"_id INTEGER PRIMARY KEY ,"
					 + "doctype INTEGER," //doc类，pdf，txt
					 + "etag TEXT,"
					 + "title TEXT," 
					 + "resourceid TEXT," //资源id	
					 + "published INTEGER," //发布时间	
					 + "updated INTEGER," //更新时间	
					 + "contenttype TEXT," //类型	
					 + "contentsrc TEXT,"
					 + "linkedit TEXT,"	//编辑链接	  
					 + "linkmedia TEXT,"		 //media链接
					 + "localfile TEXT,"
					 + "workstate INTEGER,"
					 + "workparam TEXT,"
					 + "checked INTEGER, "
					 + "starred INTEGER, "
					 +"folderid TEXT, "
					 +"linkeditfolder TEXT, "
					 +"linkalternate TEXT, "
					 +"linkresum TEXT"
					 + " );";
		db.execSQL(sql);
	}
	
	/**
	 * Also run from onUpgrade after the drops, so it must build all four tables from nothing.
	 */
	public void onCreate(SQLiteDatabase db)
	{
		_createUserTable(db);

		_createDocTable(db);
		String sql;
							
		sql=  "CREATE TABLE "+TABLE_ALBUM+" ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "title TEXT ," 
			+ "modified INTEGER ," 
			+ "type INTEGER ," 
			+ "cnt INTEGER ," 
			+ "albumid TEXT ,"
			+ "access INTEGER ,"//公开模式
			+ "linkedit TEXT ,"
			+ "etag TEXT ,"
			+ "updefault INTEGER ,"  //是否默认专辑
			+ "checked INTEGER "  
			+ ");"; 
		db.execSQL(sql);


		sql=  "CREATE TABLE "+TABLE_PICS+" ("
			+ "_id INTEGER PRIMARY KEY , "
			+ "albumid INTEGER ," 
			+ "localid INTEGER ," 
			+ "remoteid TEXT ," 
			+ "type INTEGER ,"
			+ "title TEXT ," 			
			+ "published INTEGER ,"
			+ "updated INTEGER ,"
			+ "timestamp INTEGER ,"
			+ "contenttype TEXT ,"
			+ "orientation INTEGER ,"
			+ "etag TEXT ,"
			+ "width INTEGER ,"
			+ "height INTEGER ,"		
			+ "linkthumb TEXT ,"  //转向Thum链接
			+ "contenturl TEXT ,"
			+ "linkedit TEXT ,"
			+ "workstate INTEGER ,"
			+ "workparam TEXT ,"   //操作附加参数
			+ "checked INTEGER "			
			+ ");";   
		
		db.execSQL(sql);
	}
	 
	/**
	 * Only the exact pair 3 to 4 keeps data; for example 2 to 4 takes the else branch and empties
	 * every table.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.w("GDataHelper", "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");

		//upgrade from version 3 to version 4

		if(oldVersion==3 && newVersion==4)
		{
			// Run in this order, so linkalternate comes before linkresum, matching the column
			// order of a freshly created docs table.
			db.execSQL(sqlDocs3to4_alternate);
			db.execSQL(sqlDocs3to4_resume);
		}
		else
		{
			// execSQL runs only one statement per call
			db.execSQL("DROP TABLE IF EXISTS "+TABLE_USERS);
			db.execSQL("DROP TABLE IF EXISTS "+TABLE_DOCS);
			db.execSQL("DROP TABLE IF EXISTS "+TABLE_ALBUM);
			db.execSQL("DROP TABLE IF EXISTS "+TABLE_PICS);
			// Rebuilds every table with the version-4 schema.
			onCreate(db);
		}

	}
	
	

}
