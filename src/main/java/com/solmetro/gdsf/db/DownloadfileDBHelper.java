/*
 * Owns the SQLite database that holds one record per downloaded file, with its byte counts,
 * timestamps, display name, local path, hash, MIME type, status and source URL. One shared
 * instance is created on first request. The schema is at version 2, and onUpgrade drops the table
 * and recreates it, so a device holding version 1 loses every stored record on upgrade.
 */
package com.solmetro.gdsf.db;

import android.content.Context;

import com.solmetro.gd.database.sqlite.SQLiteDatabase;
import com.solmetro.gd.database.sqlite.SQLiteOpenHelper;
import com.solmetro.gdsf.logging.Log;

public class DownloadfileDBHelper extends SQLiteOpenHelper {
	
	public static final String TABLE_DOWNLOAD_FILES = "downloadfiles";

	private static final String LONG_PATCH = " long,";

	private static final String TEXT_PATCH = " text,";

	private static final String SHORT_PATCH = " short,";

	/**
	 * The patch constants append a type and a comma after each name. The last column, url, is
	 * written out in full because it must end without a comma before the closing parenthesis.
	 */
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_DOWNLOAD_FILES + "(fild_db_id integer primary key autoincrement, "
			+ "bytesDownloaded" + LONG_PATCH
			+ "contentLengthBytes" + LONG_PATCH
			+ "createTime" + LONG_PATCH
			+ "display_name" + TEXT_PATCH
			+ "fileHash" + TEXT_PATCH
			+ "filePath" + TEXT_PATCH
			+ "fielSize" + LONG_PATCH
			+ "mimeType" + TEXT_PATCH
			+ "sfdcId" + TEXT_PATCH
			+ "status" + SHORT_PATCH
			+ "updateTime" + LONG_PATCH
			+ "url text"
			+ ");";

	private static final String DATABASE_NAME = "downloadfiles.db";
	
	private static final int DATABASE_VERSION = 2;
	
	private static DownloadfileDBHelper instance = null;
	
	private DownloadfileDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Synchronized so concurrent first calls create one helper; the first caller's context is the
	 * one kept.
	 */
	public static synchronized DownloadfileDBHelper getDownloadfileDBHelper(Context context) {
        if (instance == null) {
            instance = new DownloadfileDBHelper(context);
        }
        return instance;
    }
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(DownloadfileDBHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOAD_FILES);
		onCreate(db);

	}

}
