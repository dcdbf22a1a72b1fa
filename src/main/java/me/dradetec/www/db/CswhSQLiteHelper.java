/*
 * Declares the schema of the app's local SQLite store: a user table, a settings table, a cache
 * table linking request URLs to files on disk, and a reminder table. InitCreateSql queues one
 * create statement per table in the inherited mCreateSqls list, and InitUpgradeSql queues nothing.
 */
package me.dradetec.www.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class CswhSQLiteHelper extends BaseSQLiteHelper {

	public CswhSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void InitCreateSql() {
        // Each statement uses "if not exists", so running it against a database that already holds
        // the table does nothing instead of failing.
        mCreateSqls.add("create table if not exists t_user(" 
        		+"id INTEGER PRIMARY KEY AUTOINCREMENT," 
        		+"userid INTEGER,"
        		+"username varchar(100)," 
        		+"nickname varchar(100)," 
        		+"avatar text," 
        		+"jifen INTEGER,"
        		+"status INTEGER,"
        		+"price INTEGER,"
        		+"password varchar(100))");
        
        mCreateSqls.add("create table if not exists t_setting(" 
        		+"id INTEGER PRIMARY KEY AUTOINCREMENT," 
        		+"type INTEGER," 
        		+"direction varchar(100),"
        		+"status INTEGER)");
        
        // normalurl groups cache rows so CswhSQLiteUtils.deleteCacheData can drop every page of
        // one listing together, while url identifies a single page.
        mCreateSqls.add("create table if not exists t_cache(" 
        		+"id INTEGER PRIMARY KEY AUTOINCREMENT," 
        		+"url TEXT,"
        		+"normalurl TEXT,"
        		+"cachepath TEXT," 
        		+"date varchar(100))");  
        
        mCreateSqls.add("create table if not exists t_remind(" 
        		+"id INTEGER PRIMARY KEY AUTOINCREMENT," 
        		+"business_id INTEGER,"
        		+"goods_id INTEGER,"
        		+"date varchar(100)," 
        		+"kaishi varchar(100),"
        		+"jieshu varchar(100),"
        		+"robTime varchar(100))");  
	}

	@Override
	public void InitUpgradeSql() {
	}

}
