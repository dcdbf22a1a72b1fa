/*
 * Reads and writes the tables declared by CswhSQLiteHelper through the shared helper on
 * CswhApplication. Generic helpers insert, delete or count by table name or raw SQL. The rest
 * serve fixed tables: the user row comes back as one map, reminders as a list of maps, and cache
 * rows map a request url to a local file path and date. For the cache, insertCacheData records a
 * file, getFilePathData and getFileDateData look it up by url, and deleteCacheData removes both
 * the files and the rows that share a normalurl.
 */
package me.dradetec.www.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import me.dradetec.www.application.CswhApplication;

/**
 * Static helpers over CswhApplication.mSQLiteHelper; every method opens its own database handle
 * and closes it before returning. The helper hands every caller the same database, so the methods
 * run one at a time: a close on one thread would otherwise cut off a query on another.
 */
public class CswhSQLiteUtils {

	/**
	 * 添加数据
	 */
	public static synchronized void insertNewsListData(String tableName,String[]params,Object[]datas) {
		// Builds "insert into T(c1,c2) values(?,?)" from the column names, e.g. params
		// {"url","date"} on t_cache gives "insert into t_cache(url,date) values(?,?)"; datas must
		// match params in count and order. params must be non-empty, since the closing parentheses
		// are only added at the last column.
		SQLiteDatabase db = CswhApplication.mSQLiteHelper.getWritableDatabase();
		String sql ="insert into "+tableName+"(";
		int i=0;
		for(i=0;i<params.length;i++){
			sql+=params[i];
			if(i==params.length-1){
				sql+=")";
			}else{
				sql+=",";
			}
		}
		sql+=" values(";
		for(i=0;i<params.length;i++){
			sql+="?";
			
			if(i==params.length-1){
				sql+=")";
			}else{
				sql+=",";
			}
		}
		// Only the values are bound; the table and column names go into the SQL text as given.
		db.execSQL(sql,datas);		
		db.close();
	}
	
    /**
     * Removes every row of the table and always returns true; a failure shows up as an exception
     * from execSQL, not as false.
     */
    public static synchronized boolean deleteData(String tableName){
    	
    	SQLiteDatabase db = CswhApplication.mSQLiteHelper.getWritableDatabase();
    	String sql = "delete from " +tableName;
    	db.execSQL(sql,new Object[]{});
    	db.close();
    	return true;
    }	
    
    public static synchronized int getDataCount(String tableName){
    	int count=0;
    	SQLiteDatabase db = CswhApplication.mSQLiteHelper.getReadableDatabase();
    	// Counts rows by fetching only the id column, so the table must have one; every table in
    	// CswhSQLiteHelper does.
    	Cursor cursor = db.query(tableName,new String[]{"id"},null,null,null,null,null);
		count = cursor.getCount();
		
    	cursor.close();
    	db.close();	
    	
    	return count;
    }
    
    /**
     * Reads every t_user row into one map, so each row overwrites the same keys and the last row
     * wins; an empty table yields an empty map. The cursor indexes follow the projection order,
     * e.g. index 6 is price.
     */
    public static synchronized HashMap<String, Object> getUserInfoData(){
    	HashMap<String, Object> params = new HashMap<String, Object>();
    	
    	SQLiteDatabase db = CswhApplication.mSQLiteHelper.getReadableDatabase();
    	Cursor cursor = db.query("t_user",new String[]{"userid","username","nickname","avatar","jifen","status","price","password"},null,new String[]{},null,null,null);
		cursor.moveToFirst();
    	while(!cursor.isAfterLast()){
    		params.put("userid", cursor.getInt(0));
    		params.put("username", cursor.getString(1));
    		params.put("nickname", cursor.getString(2));
    		params.put("avatar", cursor.getString(3));
    		params.put("jifen", cursor.getInt(4));
    		params.put("status", cursor.getInt(5));
    		params.put("price", cursor.getInt(6));
    		params.put("password", cursor.getString(7));
    		cursor.moveToNext();
    	}
    	cursor.close();
    	db.close();	
    	
    	return params;
    }
    
    /**
     * Returns the number of rows the query yields, not a value inside them: "select count(*) from
     * t_user" gives 1 whatever the table holds. The SQL runs as given with no bound arguments.
     */
    public static synchronized int getCountBySQL(String sql){
    	SQLiteDatabase db = CswhApplication.mSQLiteHelper.getReadableDatabase();
    	int count=0;
    	Cursor cursor = db.rawQuery(sql,new String[]{});
			count = cursor.getCount();
    	cursor.close();
    	db.close();
    	return count;
    }  
    
    
    /**
     * Index 2 is cachepath in this projection; with several rows for one url the last one read
     * wins, and null comes back when none match.
     */
    public static synchronized String getFilePathData(String url){
    	String filepath=null;
    	SQLiteDatabase db = CswhApplication.mSQLiteHelper.getReadableDatabase();
    	Cursor cursor = db.query("t_cache",new String[]{"id","url","cachepath","date"},"url=?",new String[]{String.valueOf(url)},null, null, null);
		cursor.moveToFirst();
    	while(!cursor.isAfterLast()){
    		filepath=cursor.getString(2);
    		cursor.moveToNext();
    	}
    	cursor.close();
    	db.close();
    	return filepath;
    }
    
    /**
     * Same lookup as getFilePathData, but returns the date column at index 3.
     */
    public static synchronized String getFileDateData(String url){
    	String date=null;
    	SQLiteDatabase db = CswhApplication.mSQLiteHelper.getReadableDatabase();
    	Cursor cursor = db.query("t_cache",new String[]{"id","url","cachepath","date"},"url=?",new String[]{String.valueOf(url)},null, null, null);
		cursor.moveToFirst();
    	while(!cursor.isAfterLast()){
    		date=cursor.getString(3);
    		cursor.moveToNext();
    	}
    	cursor.close();
    	db.close();
    	return date;
    }
    
    /**
     * Deletes the cached files before their rows, because the paths are only known from the rows;
     * a file that cannot be deleted does not stop the rows from being removed.
     */
    public static synchronized void deleteCacheData(String normalurl){
    	SQLiteDatabase db = CswhApplication.mSQLiteHelper.getReadableDatabase();
    	Cursor cursor = db.query("t_cache",new String[]{"id","normalurl","cachepath","date"},"normalurl = ?",new String[]{String.valueOf(normalurl)},null, null, null);
		cursor.moveToFirst();
    	while(!cursor.isAfterLast()){
    		String filepath=cursor.getString(2);
    		File file = new File(filepath);
    		file.delete();
    		cursor.moveToNext();
    	}
    	cursor.close();
    	db.close();
    	// The read handle was closed above, so a fresh writable one is taken for the delete.
    	db = CswhApplication.mSQLiteHelper.getWritableDatabase();
    	String sql = "delete from t_cache where normalurl = ? ";
    	db.execSQL(sql,new Object[]{normalurl});		
		db.close();
    }
    
    public static synchronized void insertCacheData(String url,String normalurl,String cachepath,String date) {
    	SQLiteDatabase db = CswhApplication.mSQLiteHelper.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	values.put("url" , url);
    	values.put("normalurl", normalurl);
    	values.put("cachepath", cachepath);
    	values.put("date", date);
    	// insert reports a failure by returning -1 rather than throwing.
    	db.insert("t_cache", null, values);
        db.close();
    }  
    
    
    public static synchronized void insertRemindData(int business_id,int goods_id,String date,String kaishi,String jieshu,String robTime) {
    	SQLiteDatabase db = CswhApplication.mSQLiteHelper.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	values.put("business_id" , business_id);
    	values.put("goods_id", goods_id);
    	values.put("date", date);
    	values.put("kaishi", kaishi);
    	values.put("jieshu", jieshu);
    	values.put("robTime", robTime);
    	db.insert("t_remind", null, values);
        db.close();
    } 
    
    /**
     * Builds one map per t_remind row in cursor order; an empty table gives an empty list.
     */
    public static synchronized ArrayList<HashMap<String, Object>> getRemindData(){
    	ArrayList<HashMap<String, Object>> array = new ArrayList<HashMap<String, Object>>();
    	SQLiteDatabase db = CswhApplication.mSQLiteHelper.getReadableDatabase();
    	Cursor cursor = db.query("t_remind",new String[]{"business_id","goods_id","date","kaishi","jieshu","robTime"},null,null,null,null,null);
		cursor.moveToFirst();
    	while(!cursor.isAfterLast()){
    		HashMap<String, Object> params = new HashMap<String, Object>();
    		params.put("business_id", cursor.getInt(0));
    		params.put("goods_id", cursor.getInt(1));
    		params.put("date", cursor.getString(2));
    		params.put("kaishi", cursor.getString(3));
    		params.put("jieshu", cursor.getString(4));
    		params.put("robTime", cursor.getString(5));
    		array.add(params);
    		cursor.moveToNext();
    	}
    	cursor.close();
    	db.close();	
    	
    	return array;
    }
    
    /**
     * Runs any statement as given, not only deletes, and always returns true.
     */
    public static synchronized boolean deleteBySQL(String sql){
    	
    	SQLiteDatabase db = CswhApplication.mSQLiteHelper.getWritableDatabase();
    	db.execSQL(sql,new Object[]{});
    	db.close();
    	return true;
    }	
}
