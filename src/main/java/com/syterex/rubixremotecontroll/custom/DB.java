/*
 * Stores a brand list in a local SQLite table through static helpers that share one
 * SQLiteOpenHelper. CreateDatabase must run first, because it sets the shared helper that every
 * insert, delete and query uses. It also opens the database once, so onCreate builds the Brandlist
 * table on first use. The write methods open and close the database on each call. The two query
 * methods return a cursor already moved to its first row and leave closing it to the caller.
 */
package com.syterex.rubixremotecontroll.custom;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DB {
	
	public interface BrandlistSchema {
        String TABLE_NAME = "Brandlist";
		String id = "id";
		String cid = "cid";
		String cname = "cname";
		String bid = "bid";
		String bname = "bname";
		String ord = "ord";
	}
	
	
	/**
	 * Column order for SelectBrandlist results runs from index 0 (id) to index 5 (ord), so callers
	 * that read by position depend on this order.
	 */
	static final String[] Brandlist_FROM = { BrandlistSchema.id, BrandlistSchema.cid, BrandlistSchema.cname, BrandlistSchema.bid,BrandlistSchema.bname,BrandlistSchema.ord  };
	
	/**
	 * The where text goes straight into the delete with no bound arguments, and a null where
	 * removes every row of the table.
	 */
	public static void DeleteBrandlist(String where) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(BrandlistSchema.TABLE_NAME, where, null);
		db.close();
	}
	
	/**
	 * id is left out so the AUTOINCREMENT column assigns it. Every other column is declared not
	 * null, so a null string here makes the insert fail, and SQLiteDatabase.insert then returns -1
	 * instead of throwing.
	 */
	public static void InsertBrandlist(String cid,String cname,String bid,String bname,int ord) {
		ContentValues insertValues = new ContentValues();
		insertValues.put(BrandlistSchema.cid, cid);
		insertValues.put(BrandlistSchema.cname, cname);
		insertValues.put(BrandlistSchema.bid, bid);
		insertValues.put(BrandlistSchema.bname, bname);
		insertValues.put(BrandlistSchema.ord, ord);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.insert(BrandlistSchema.TABLE_NAME, null, insertValues);
		db.close();
	}
	
	/**
	 * Passing null for where, groupby or orderby leaves that clause out of the query.
	 */
	public static Cursor SelectBrandlist(String where,String groupby,String orderby) {
		Cursor c;	
		SQLiteDatabase db = helper.getReadableDatabase();
		c = db.query(BrandlistSchema.TABLE_NAME, Brandlist_FROM, where, null, groupby, null, orderby);
		c.moveToFirst();
		return c;
	}
	
	/**
	 * Returns null instead of throwing when the query fails, so callers must check for null before
	 * reading the cursor. keyword binds the ? placeholders in order.
	 */
	public static Cursor Select(String sqlcmd,String[] keyword) {
		Cursor c = null;	
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			c = db.rawQuery(sqlcmd, keyword);
			c.moveToFirst();
		}catch(Exception e){
			Log.i("aaa",e.toString()); 
			c = null;
		}
		return c;
	}
	
	public static void CreateDatabase(Context ctx){
		helper = new DBConnection(ctx);
		helper.getWritableDatabase();
	}
	
	/**
	 * Stays null until CreateDatabase runs.
	 */
	static DBConnection helper;
	
	public static class DBConnection extends SQLiteOpenHelper {
		
		private static final String DATABASE_NAME = "RubiXRemoteControllDB";
		/**
		 * SQLiteOpenHelper calls onUpgrade when this number is higher than the version stored in
		 * the database file.
		 */
		private static final int DATABASE_VERSION = 1;
		
		private DBConnection(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try{
				String s = "CREATE TABLE "+ BrandlistSchema.TABLE_NAME +" ("+
						BrandlistSchema.id   +" INTEGER PRIMARY KEY AUTOINCREMENT,"+
						BrandlistSchema.cid   +" TEXT not null ,"+
						BrandlistSchema.cname +" TEXT not null ,"+
						BrandlistSchema.bid +" TEXT not null,"+
						BrandlistSchema.bname +" TEXT not null,"+
						BrandlistSchema.ord   +" INTEGER not null );";
				db.execSQL(s);
			}catch(Exception ex){}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
	}
	
}
