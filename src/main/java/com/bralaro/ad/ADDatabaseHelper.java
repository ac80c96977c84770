/*
 * Stores ad records in one SQLite table and offers queries, inserts and deletes over it. The
 * constructor opens a writable database right away, so the table is created or rebuilt before any
 * other method runs. An upgrade drops the table and recreates it, which discards every stored ad.
 * Every query returns all seven columns in AD_COLUMNS order, and ADManager reads cursors by that
 * position.
 */
package com.bralaro.ad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ADDatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "ad_database.db";
	private static final int DB_VER = 1;

	private SQLiteDatabase db;
	private static final String TABLE_AD = "TABLE_AD";
	/**
	 * This order sets both the column order in the DDL and the projection of every query, so
	 * reordering it shifts every value a cursor reader gets by index.
	 */
	private static final String[] AD_COLUMNS = {"AD_ID", "PRIORITY", "URL", "SHOW_TYPE", "IMG_URL", "LOCAL_FILE_PATH",
			"SHOWGROUP"};
	private static final String DDL_CREATE_AD =
			"CREATE TABLE IF NOT EXISTS "
			+ TABLE_AD + " ("
			+ AD_COLUMNS[0] + ","
			+ AD_COLUMNS[1] + " INTEGER,"
			+ AD_COLUMNS[2] + ","
			+ AD_COLUMNS[3] + " INTEGER,"
			+ AD_COLUMNS[4] + ","
			+ AD_COLUMNS[5] + ","
			+ AD_COLUMNS[6] + " INTEGER"
			+ ");";

	private static final String DDL_DROP_AD = "DROP TABLE IF EXISTS " + TABLE_AD;

	public ADDatabaseHelper(Context context) {

		super(context, DB_NAME, null, DB_VER);
		// Opening here makes onCreate or onUpgrade run during construction, so every method below
		// can use db directly.
		db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase _db) {

		_db.execSQL(DDL_CREATE_AD);
	}

	@Override
	public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {

		// Raising DB_VER therefore deletes all stored ads rather than migrating them.
		_db.execSQL(DDL_DROP_AD);
		onCreate(_db);
	}

	/**
	 *
	 * @return Cursor
	 */
	public Cursor getAllAD() {

		return db.query(TABLE_AD,
				AD_COLUMNS, null, null, null, null, null);
	}
	/**
	 *
	 * @return Cursor
	 */
	public Cursor getAllFullScreenAD() {

		// Only rows with SHOW_TYPE 2 are returned, which is the only type ADFragment draws as an
		// image.
		return db.query(TABLE_AD,
				AD_COLUMNS, "SHOW_TYPE=2", null, null, null, null);
	}
	/**
	 * Insert a AD into database
	 *
	 *@return id
	 */
	public long insertAD(ADTable.AD_Item ad) {

		ContentValues args = new ContentValues();
		args.put(AD_COLUMNS[0],
				ad.get_id());
		args.put(AD_COLUMNS[1],
				ad.get_priority());
		args.put(AD_COLUMNS[2],
				ad.get_url());
		args.put(AD_COLUMNS[3],
				ad.get_show_type());
		// The table has one image URL column, so type 1 stores the banner URL and every other type
		// stores the full-screen URL.
		if(ad.get_show_type() == 1){
			args.put(AD_COLUMNS[4],
					ad.get_banner_img_url());
		}
		else{
			args.put(AD_COLUMNS[4],
					ad.get_fullscreen_img_url());
		}

		args.put(AD_COLUMNS[5],
				ad.get_local_path());
		// Every row written here gets SHOWGROUP 1, so getADByGroupID(1) returns every row inserted
		// by this method.
		args.put(AD_COLUMNS[6],
				1);

		// SQLiteDatabase.insert returns -1 on failure instead of throwing.
		long rowId = db.insert(TABLE_AD, null, args);

		return rowId;
	}
	public Cursor getADByGroupID(int GroupID)  throws SQLException{

		Cursor cursor =
				db.query(TABLE_AD, AD_COLUMNS, AD_COLUMNS[6]+"="+GroupID,
						null, null, null, null);
		return cursor;
	}

	/**
	 * Remove a AD based on its index
	 * @return number of deleted rows
	 */
	public int removeADById(long rowId) {

		// ROWID is SQLite's implicit row id, the value insertAD returns, not the AD_ID column.
		return db.delete(TABLE_AD, "ROWID=" + rowId, null);
	}

	/**
	 * Remove the ADs of a show group
	 * @return number of deleted rows
	 */
	public int removeADByGroup(int groupid) {

		return db.delete(TABLE_AD, AD_COLUMNS[6]+"=" + groupid, null);
	}

	public int removeAllADData() {
		// A where clause of "1" matches every row, and it makes delete report how many rows it
		// removed.
		int delNums = db.delete(TABLE_AD, "1", null);
		try {
			db.delete("SQLITE_SEQUENCE", "name='"+TABLE_AD+"'", null);
		} catch (SQLException e) {
			// The sequence table only exists once some table uses AUTOINCREMENT.
		}
		return delNums;
	}
}
