/*
 * Stores download records keyed by sfdcId, converting rows to and from DownloadRecordItem. open
 * must run before other calls, since they use the database it fetches. Each write deletes any row
 * with the same sfdcId and then inserts. The update methods therefore read the stored record, copy
 * selected fields onto it and re-add it.
 */
package com.solmetro.gdsf.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.solmetro.gd.database.sqlite.SQLiteDatabase;
import com.solmetro.gdsf.logging.Log;

public class DownloadfileDataSource {

	private DownloadfileDBHelper dbHelper;
	private SQLiteDatabase database;

	/**
	 * Column order here fixes the positions cursorToDownloadFile reads; for example, position 10
	 * is status and position 0 is fild_db_id.
	 */
	private String[] allColumns = { "fild_db_id",
			"bytesDownloaded",
			"contentLengthBytes",
			"createTime", "display_name",
			"fileHash", "filePath",
			"fielSize", "mimeType",
			"sfdcId", "status",
			"updateTime", "url",
	};

	public DownloadfileDataSource(Context ctx) {
		dbHelper = DownloadfileDBHelper.getDownloadfileDBHelper(ctx);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}
	
	public void close() {
	}

	/**
	 * Deleting first keeps this method from leaving two rows for one sfdcId. The reinserted row
	 * gets a fresh fild_db_id, which the read-back hands to the caller.
	 */
	public DownloadRecordItem addDownloadFileRecord(DownloadRecordItem item) {
		ContentValues values = new ContentValues();
		
		removeDownloadRecord(item);
		
		values.put("bytesDownloaded", item.getBytesDownloaded());
		values.put("contentLengthBytes", item.getContentLengthBytes());
		values.put("createTime", item.getCreateTime());
		values.put("display_name", item.getFileDisplayName());
		values.put("fileHash", item.getFileHash());
		values.put("fielSize", item.getFileSize());
		values.put("filePath", item.getFilePath());
		values.put("mimeType", item.getMimeType());
		values.put("sfdcId", item.getSfdcId());
		values.put("status", Integer.valueOf(item.getStatus()));
		values.put("updateTime", item.getUpdateTime());
		values.put("url", item.getUrl());
		
		database.insert(DownloadfileDBHelper.TABLE_DOWNLOAD_FILES, null, values);

		Cursor cursor = database.query(DownloadfileDBHelper.TABLE_DOWNLOAD_FILES,
				allColumns, "sfdcId=?", new String[]{ item.getSfdcId() }, null, null, null, null);

		cursor.moveToFirst();
		DownloadRecordItem record = cursorToDownloadFile(cursor);
		cursor.close();
		
		return record;
	}
	
	public void removeDownloadRecord(DownloadRecordItem item){
		database.delete( DownloadfileDBHelper.TABLE_DOWNLOAD_FILES, "sfdcId=?", new String[]{ item.getSfdcId() } );
	}
	
	/**
	 * Same delete as removeDownloadRecord, for callers that hold only the id string.
	 */
	public void removeDownloadRecordBySfdcId( String sfdcID ){
		database.delete(DownloadfileDBHelper.TABLE_DOWNLOAD_FILES, "sfdcId=?", new String[]{ sfdcID } );
	}
	
	private DownloadRecordItem cursorToDownloadFile(Cursor cursor){
		long id = cursor.getLong(0);
		
		long bytesDownloaded = cursor.getLong(1);
		
		long contentLength = cursor.getLong(2);
		
		long createTime = cursor.getLong(3);
		
		String displayName = cursor.getString(4);
		
		String fileHash = cursor.getString(5);
		
		String filePath = cursor.getString(6);
		
		long fileSize = cursor.getLong(7);
		
		String mimeType = cursor.getString(8);
		
		String sfdcID = cursor.getString(9);
		
		short status = cursor.getShort(10);
		
		long updateTime = cursor.getLong(11);
		
		String url = cursor.getString(12);
		
		return new DownloadRecordItem(bytesDownloaded, contentLength, 
				createTime, id, displayName, fileHash, filePath, fileSize, mimeType, 
				sfdcID, status, updateTime, url);
	}
	
	/**
	 * Returns null for a null id or when no row matches. With several matches it logs a warning
	 * and returns the first row.
	 */
	public DownloadRecordItem getRecordBySfdcId( String sfdcId ){
		DownloadRecordItem record = null;
		
		if( null != sfdcId ){
			Cursor cursor = database.query(DownloadfileDBHelper.TABLE_DOWNLOAD_FILES,
					allColumns, "sfdcId=?", new String[]{ sfdcId }, null, null, null);
			
			cursor.moveToFirst();
			
			int size = cursor.getCount();
			if( size != 0 ){
				if (size > 1) {
					Log.w(this, "Multiple user is current");
				}
				record = cursorToDownloadFile(cursor);
			}
			cursor.close();
		}
		
		return record;
	}
	
	/**
	 * Copies only the status onto the stored record, so its other fields survive. With no stored
	 * record, the given item is inserted as it is.
	 */
	public void updateDownloadStatus( DownloadRecordItem item ){
		DownloadRecordItem originalItem = getRecordBySfdcId( item.getSfdcId() );
		if( null == originalItem )
			addDownloadFileRecord(item);
		else{
			originalItem.setStatus(item.getStatus());
			addDownloadFileRecord(originalItem);
		}
	}
	
	/**
	 * Like updateDownloadStatus, but also copies create time, size, display name and path. Bytes
	 * downloaded, content length, hash, MIME type, update time and URL keep their stored values.
	 */
	public void updateAfterDownloadFinished( DownloadRecordItem item ){
		DownloadRecordItem originalItem = getRecordBySfdcId( item.getSfdcId() );
		if( null == originalItem )
			addDownloadFileRecord(item);
		else{
			originalItem.setStatus(item.getStatus());
			originalItem.setCreateTime(item.getCreateTime());
			originalItem.setFileSize(item.getFileSize());
			originalItem.setFileDisplayName(item.getFileDisplayName());
			originalItem.setFilePath(item.getFilePath());
			addDownloadFileRecord(originalItem);
		}
	}
}
