/*
 * Keeps a SQLite table of compressed image paths, with the time each path was last recorded. Every
 * public method opens the database through the inner SQLiteHelper and runs one query or change. It
 * then closes the cursor and the database in finally through releaseDB, so nothing stays open
 * between calls. Exceptions are swallowed: saves and deletes return false, and the list query
 * returns null. Callers must treat that null just like an empty table.
 */
package com.file.fileManage.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DBHelper {

	private static final String COMPRESS_IMAGE_TABLE_NAME = "t_compress_image";
	private static final String COLUMN_PATH = "path";
	private static final String COLUMN_COMPRESS_TIME = "compressTime";

	private SQLiteOpenHelper mSQLiteOpenHelper;

	public DBHelper(Context context) {
		mSQLiteOpenHelper = new SQLiteHelper(context);
	}

	/**
	 * 保存已压缩文件的路径信息
	 *
	 * @param path 图片路径
	 * @return true:操作成功; false:操作失败
	 */
	public boolean saveCompressImagePath(String path) {
		boolean result = false;
		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {
			db = mSQLiteOpenHelper.getWritableDatabase();
			cursor = db.query(COMPRESS_IMAGE_TABLE_NAME, new String[]{"_id"}, "path=?", new String[]{String.valueOf(path)}, null, null, null);

			ContentValues values = new ContentValues();
			values.put(COLUMN_PATH, path);
			values.put(COLUMN_COMPRESS_TIME, System.currentTimeMillis());
			// Upserts by path. With no matching row it inserts; otherwise it rewrites compressTime
			// on the matching rows. A second save of the same path refreshes its time instead of
			// adding a duplicate.
			if (cursor == null || cursor.getCount() <= 0) {
				// insert returns the new row id, or -1 on error, so a result above 0 means a row
				// was added.
				result = db.insert(COMPRESS_IMAGE_TABLE_NAME, null, values) > 0;
			} else {
				result = db.update(COMPRESS_IMAGE_TABLE_NAME, values, "path=?", new String[]{path}) > 0;
			}
		} catch (Exception e) {
		} finally {
			releaseDB(db, cursor);
		}

		return result;
	}

	/**
	 * 从数据库中删除已压缩文件的路径信息
	 *
	 * @param path 已压缩文件路径
	 * @return true:操作成功; false:操作失败
	 */
	public boolean deleteCompressImagePath(String path) {
		boolean result = false;
		SQLiteDatabase db = null;
		try {
			db = mSQLiteOpenHelper.getWritableDatabase();
			// delete returns the number of rows removed; an unknown path gives 0 and so false.
			int deleteResult = db.delete(COMPRESS_IMAGE_TABLE_NAME, "path=?", new String[]{path});
			if (deleteResult > 0) {
				result = true;
			} else {
				result = false;
			}
		} catch (Exception e) {
			// ignore
		} finally {
			releaseDB(db, null);
		}
		return result;
	}

	public List<String> getCompressImagePathList() {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mSQLiteOpenHelper.getReadableDatabase();
			// Ordering by compressTime DESC puts the most recently saved path at index 0.
			cursor = db.query(COMPRESS_IMAGE_TABLE_NAME, new String[]{"path"}, null, null, null, null, "compressTime DESC");

			if (cursor != null && cursor.getCount() > 0) {
				List<String> entityList = new ArrayList<String>(cursor.getCount());
				while (cursor.moveToNext()) {
					entityList.add(cursor.getString(cursor.getColumnIndex("path")));
				}
				return entityList;
			}
		} catch (Exception e) {
			// ignore
		} finally {
			releaseDB(db, cursor);
		}
		// Reached for an empty table or any exception. A returned list always has at least one
		// entry, so null is the only signal of no entries.
		return null;
	}

	/**
	 * 释放数据库资源
	 *
	 * @param db
	 * @param cursor
	 */
	private void releaseDB(SQLiteDatabase db, Cursor cursor) {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception e) {
				//ignore
			}
		}
		releaseDB(db);
	}

	/**
	 * 释放数据库资源
	 *
	 * @param db
	 */
	private void releaseDB(SQLiteDatabase db) {
		if (db == null) {
			return;
		}
		try {
			db.close();
		} catch (Exception e) {
			//ignore
		}
	}

	private class SQLiteHelper extends SQLiteOpenHelper {

		private static final String DB_NAME = "compress_data.db";

		private static final int DB_VERSION = 1;

		private static final String CREATE_TABLE_COMPRESS_IMAGE_SQL =
				"create table if not exists " + COMPRESS_IMAGE_TABLE_NAME + "(" +
						"_id integer primary key autoincrement, " +
						"path text, " +
						"compressTime integer" +
						");";

		SQLiteHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file is first created; "if not exists" keeps a repeated
			// run harmless.
			db.execSQL(CREATE_TABLE_COMPRESS_IMAGE_SQL);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// ignore
		}
	}

}
