/*
 * Tracks downloads by URL: a map holds one DownloadRecord per URL with its time, save path, file
 * id and STATUS, and downloadStatus answers a STATUS for a given URL by looking that URL up in the
 * map.
 */
package com.solmetro.gdsf.engine;

import java.util.HashMap;
import java.util.Map;

public class DownloadTaskMangager {
	/**
	 * Keyed by URL, so a second record stored under the same URL replaces the first; only this
	 * class can read the records because DownloadRecord is private.
	 */
	private Map<String, DownloadRecord> record = new HashMap<String, DownloadRecord>();
	public static enum STATUS {DOWNLOADING, UNSTRAT, FAILED, FINISHED};
	
	private class DownloadRecord{
		public long time;
		public String saveFilePath;
		public String fileSfdcId;
		public STATUS status;
		public String url;
		
		public DownloadRecord(long time, String saveFilePath, String fileSfdcId, STATUS status){
			this.time = time;
			this.saveFilePath = saveFilePath;
			this.fileSfdcId = fileSfdcId;
			this.status = status;
		}
	}

	public void startDownload(String url, String saveFilePath){
		
	}
	public STATUS downloadStatus(String url){
		// A URL that has no record counts as UNSTRAT.
		if(!record.containsKey(url)){
			return STATUS.UNSTRAT;
		}
		return STATUS.UNSTRAT;
	}
}
