/*
 * Creates and versions the local SQLite database "GC.db", defining five tables that hold package
 * names, run counts, send/like flags and queued url/contents rows. The framework calls onCreate
 * once for a fresh database, and onUpgrade when the stored version is below DB_VERSION.
 */
package com.valvivia.android.radar.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper{

	/**
	 * Raising this number makes existing databases go through onUpgrade, which erases all stored
	 * rows.
	 */
	static final int DB_VERSION = 3;
	/**
	 * Unlike the other package-name tables, this one has no primary key, so the same package name
	 * can be stored more than once.
	 */
	static final String CREATE_tb_install_app = "create table tb_install_app ( packagename text);";
	static final String CREATE_tb_delete_app = "create table tb_delete_app ( packagename text primary key);";
	static final String CREATE_tb_run_app = "create table tb_run_app ( packagename text primary key, count integer default 0);";
	static final String CREATE_tb_like_app = "create table tb_like_app ( packagename text primary key, send_yn text default '0', like_yn text default '0');";
	static final String CREATE_tb_send = "create table tb_send ( idx integer primary key autoincrement, url text default null, contents text default null);";
	
	public DBHelper(Context _context) {
		super(_context, "GC.db", null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase _db) {
		_db.execSQL(CREATE_tb_install_app);
		_db.execSQL(CREATE_tb_delete_app);
		_db.execSQL(CREATE_tb_run_app);
		_db.execSQL(CREATE_tb_like_app);
		_db.execSQL(CREATE_tb_send);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
		
		// No data is migrated: all five tables are dropped, then rebuilt empty by onCreate.
		_db.execSQL("DROP TABLE IF EXISTS  tb_install_app"); 
		_db.execSQL("DROP TABLE IF EXISTS  tb_delete_app"); 
		_db.execSQL("DROP TABLE IF EXISTS  tb_run_app"); 
		_db.execSQL("DROP TABLE IF EXISTS  tb_like_app"); 
		_db.execSQL("DROP TABLE IF EXISTS  tb_send"); 
		
		onCreate(_db);
	}
}
