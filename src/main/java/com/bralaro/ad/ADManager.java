/*
 * Wraps ADDatabaseHelper so that each public method opens a fresh helper, does one operation and
 * closes it in finally. No database connection is kept between calls. The read methods copy each
 * cursor row into an AD_Item and return the list. They return an empty list when there are no rows
 * or a SQLiteException occurs. The delete methods return the number of removed rows, or 0 when
 * SQLiteException is thrown.
 */
package com.bralaro.ad;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;

import utils.ReusableUtil;

public class ADManager {
    private static final String TAG = ADManager.class.getSimpleName();

    private Context mContext;
    /**
     * Reassigned by every public method and closed at the end of that same call.
     */
    private ADDatabaseHelper mDbHelper;

    public ADManager(Context context) {

        mContext = context;
    }

    public ArrayList<ADTable.AD_Item> getAllAD() {

        Cursor cursor;
        ArrayList<ADTable.AD_Item> allAD_Items = new ArrayList<ADTable.AD_Item>();
        int rows_num;

        try {
            // The helper constructor opens the database, so a SQLiteException thrown while opening
            // is also caught below.
            mDbHelper = new ADDatabaseHelper(mContext);
            cursor = mDbHelper.getAllAD();
            if (cursor != null) {
                rows_num = cursor.getCount();
                if (rows_num != 0) {
                    // moveToFirst puts the cursor on row 0, and the loop then steps forward
                    // exactly getCount times.
                    cursor.moveToFirst();
                    for (int i = 0; i < rows_num; i++) {
                        allAD_Items.add(loadAD_ItemFromCursor(cursor));
                        cursor.moveToNext();
                    }
                }
                // The cursor is closed before the finally block closes the helper that owns its
                // database.
                cursor.close();
            }
        } catch (SQLiteException e) {
        } finally {
            if (mDbHelper != null)
                mDbHelper.close();
        }

        return allAD_Items;
    }
    public ArrayList<ADTable.AD_Item> getAllFullscreenADs() {

        Cursor cursor;
        ArrayList<ADTable.AD_Item> allAD_Items = new ArrayList<ADTable.AD_Item>();
        int rows_num;

        try {
            mDbHelper = new ADDatabaseHelper(mContext);
            // Same copy loop as getAllAD, limited to rows of show type 2.
            cursor = mDbHelper.getAllFullScreenAD();
            if (cursor != null) {
                rows_num = cursor.getCount();
                if (rows_num != 0) {
                    cursor.moveToFirst();
                    for (int i = 0; i < rows_num; i++) {
                        allAD_Items.add(loadAD_ItemFromCursor(cursor));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } catch (SQLiteException e) {
        } finally {
            if (mDbHelper != null)
                mDbHelper.close();
        }

        return allAD_Items;
    }
    public ArrayList<ADTable.AD_Item> getADByGroup(int group) {

        Cursor cursor;
        ArrayList<ADTable.AD_Item> allAD_Items = new ArrayList<ADTable.AD_Item>();
        int rows_num;

        try {
            mDbHelper = new ADDatabaseHelper(mContext);
            // Rows added through insertAD all have group 1, so group 1 matches them all.
            cursor = mDbHelper.getADByGroupID(group);
            if (cursor != null) {
                rows_num = cursor.getCount();
                if (rows_num != 0) {
                    cursor.moveToFirst();
                    for (int i = 0; i < rows_num; i++) {
                        allAD_Items.add(loadAD_ItemFromCursor(cursor));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } catch (SQLiteException e) {
        } finally {
            if (mDbHelper != null)
                mDbHelper.close();
        }

        return allAD_Items;
    }
    public long insertAD(ADTable.AD_Item ad) {

        try {
            mDbHelper = new ADDatabaseHelper(mContext);
            // The row id returned by the helper is not passed on; the method returns 0L in every
            // case.
            mDbHelper.insertAD(ad);
            ReusableUtil.Log(TAG, "Tom insertAD 1");
        } catch (SQLiteException e) {
            ReusableUtil.Log(TAG, "insertAD to Database error : " + e);
        } finally {
            if (mDbHelper != null)
                mDbHelper.close();
        }

        return 0L;
    }
    public int removeADById(long logId) {
        int id = 0 ;
        try {
            mDbHelper = new ADDatabaseHelper(mContext);
            // logId is matched against SQLite's ROWID, not the AD_ID column.
            id = mDbHelper.removeADById(logId);
        } catch (SQLiteException e) {
        } finally {
            if (mDbHelper != null)
                mDbHelper.close();
        }

        return id;
    }
    public int removeAllAD() {
        int id = 0 ;
        try {
            mDbHelper = new ADDatabaseHelper(mContext);
            // The result is the count of rows removed from the table.
            id = mDbHelper.removeAllADData();
        } catch (SQLiteException e) {
        } finally {
            if (mDbHelper != null)
                mDbHelper.close();
        }

        return id;
    }
    /**
     * Reads columns by position, so it depends on AD_COLUMNS order. For example, a row with
     * SHOW_TYPE 2 and IMG_URL P yields an empty banner URL and a full-screen URL of P.
     */
    private ADTable.AD_Item loadAD_ItemFromCursor(Cursor cursor) {

        String id;

        int priority;
        String url;
        String plain_img_url;
        int show_type;
        String local_file_path;
        int group_id;

        // 0 for id
        id = cursor.getString(0);
        // 1 for priority
        priority = cursor.getInt(1);
        // 2 for url
        url = cursor.getString(2);
        // 3 for show_type
        show_type = cursor.getInt(3);
        // 4 for img_url
        plain_img_url = cursor.getString(4);
        // 5 for local_file_path
        local_file_path = cursor.getString(5);
        group_id = cursor.getInt(6);

        // insertAD keeps the banner URL for show type 1 and the full-screen URL otherwise.
        ADTable.AD_Item ad = new ADTable.AD_Item(id,priority,url,show_type == 1 ? plain_img_url : "",show_type == 1 ? "" : plain_img_url,show_type,local_file_path);
        return ad;
    }
}
