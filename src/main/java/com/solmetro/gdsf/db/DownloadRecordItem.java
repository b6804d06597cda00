/*
 * Holds one download row as plain fields, read and written through getters and setters.
 * getSfdcIDbyUrl derives a Salesforce id from a download URL. generateGDFilePath builds the
 * storage path from the id and the display name, so both fields must be set before it is called.
 */
package com.solmetro.gdsf.db;

import android.net.Uri;

import java.util.List;

/**
 * A row of the downloadfiles table: one file downloaded from Salesforce into GD storage.
 * Status: 1 downloading, 0 downloaded, 9 failed.
 */
public class DownloadRecordItem {

	/**
	 * Bytes received so far; contentLengthBytes holds the length expected from the response.
	 */
	private long bytesDownloaded;
	private long contentLengthBytes;
	private long createTime;
	private long id;
	private String fileDisplayName;
	private String fileHash;
	private String filePath;
	private long fileSize;
	private String mimeType;
	private String sfdcId;
	private int status;
	private long updateTime;
	private String url;

	public DownloadRecordItem() {
	}

	public DownloadRecordItem(long bytesDownloaded, long contentLengthBytes,
			long createTime, long id, String fileDisplayName, String fileHash,
			String filePath, long fileSize, String mimeType, String sfdcId,
			short status, long updateTime, String url) {
		this.bytesDownloaded = bytesDownloaded;
		this.contentLengthBytes = contentLengthBytes;
		this.createTime = createTime;
		this.id = id;
		this.fileDisplayName = fileDisplayName;
		this.fileHash = fileHash;
		this.filePath = filePath;
		this.fileSize = fileSize;
		this.mimeType = mimeType;
		this.sfdcId = sfdcId;
		// The constructor takes status as a short and widens it into the int field.
		this.status = status;
		this.updateTime = updateTime;
		this.url = url;
	}

	/**
	 * The Salesforce id of the file a download URL names: the "file" parameter
	 * (servlet.FileDownload?file=00P...), else the last path segment
	 * (sfc/servlet.shepherd/version/download/068...).
	 */
	public static String getSfdcIDbyUrl(String url) {
		Uri uri = Uri.parse(url);
		// Android's Uri returns null when the query has no file parameter; for example, a query of
		// file=00PABC gives 00PABC.
		String id = uri.getQueryParameter("file");
		if (id == null) {
			List<String> segments = uri.getPathSegments();
			// For example, a path ending in version/download/068XYZ gives 068XYZ. A URL with no
			// path segments is returned whole as the id.
			id = segments.isEmpty() ? url : segments.get(segments.size() - 1);
		}
		return id;
	}

	public String generateGDFilePath() {
		// For example, sfdcId 068A with display name report.pdf gives 068A/report.pdf; a null
		// field shows up as the text "null".
		return sfdcId + "/" + fileDisplayName;
	}

	public long getBytesDownloaded() {
		return bytesDownloaded;
	}

	public long getContentLengthBytes() {
		return contentLengthBytes;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public String getFileDisplayName() {
		return fileDisplayName;
	}

	public void setFileDisplayName(String fileDisplayName) {
		this.fileDisplayName = fileDisplayName;
	}

	public String getFileHash() {
		return fileHash;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getSfdcId() {
		return sfdcId;
	}

	public void setSfdcId(String sfdcId) {
		this.sfdcId = sfdcId;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Any int is accepted; nothing checks the value against the three status codes.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
