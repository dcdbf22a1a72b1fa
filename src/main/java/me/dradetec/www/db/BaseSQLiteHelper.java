/*
 * Runs schema SQL that subclasses register: the create list when the database is first made, and
 * on any version change the whole upgrade list followed by the create list.
 */
package me.dradetec.www.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 子类在InitCreateSql中登记建表语句，在InitUpgradeSql中登记升级语句
 */
public abstract class BaseSQLiteHelper extends SQLiteOpenHelper {

	protected List<String> mCreateSqls = new ArrayList<String>();
	protected List<String> mUpgradeSqls = new ArrayList<String>();

	public BaseSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
		// These subclass overrides run inside the base constructor, before the subclass's own
		// field initialisers.
		InitCreateSql();
		InitUpgradeSql();
	}

	public abstract void InitCreateSql();

	public abstract void InitUpgradeSql();

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String sql : mCreateSqls) {
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (String sql : mUpgradeSqls) {
			db.execSQL(sql);
		}
		// The create statements then run against whatever the upgrade statements left in place.
		onCreate(db);
	}
}
