/*
 * Wraps one JSON file record and reads each field only when a getter asks for it. Each getter
 * catches a missing or mistyped field, prints the stack trace and returns a fallback instead of
 * throwing. The record is not checked when the object is built, so one with no fields still builds
 * and gives fallbacks.
 */
package com.solmetro.gdsf.file;

import org.json.JSONException;
import org.json.JSONObject;

public class FileInfo {
    /**
     * Stored as given and read again on each getter call, so later changes to the passed object
     * show through.
     */
    private JSONObject rawData;

    public FileInfo(JSONObject jsonFileObject) {
        rawData = jsonFileObject;
    }

    public String getTitle() {
        String title = null;
        try {
            title = rawData.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
            title = "Unknown File Name";
        }
        return title;
    }

    public String getOwnerName() {
        String ownerName = null;
        try {
            ownerName = rawData.getJSONObject("owner").getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
            ownerName = "Unknown Owner";
        }
        return ownerName;
    }

    public String getFileExtension() {
        String fileExtension = null;
        try {
            fileExtension = rawData.getString("fileExtension");
        } catch (JSONException e) {
            e.printStackTrace();
            fileExtension = "Unknown file Extention";
        }
        return fileExtension;
    }

    /**
     * Returns -1 when contentSize is missing or not a number, so callers can tell an absent size
     * from a real size of zero.
     */
    public long getContentSize() {
        long contentSize = -1;
        try {
            contentSize = rawData.getLong("contentSize");
        } catch (JSONException e) {
            e.printStackTrace();
            contentSize = -1;
        }
        return contentSize;
    }

    public String getSfdcId() {
        String sfdcId = null;
        try {
            sfdcId = rawData.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
            sfdcId = "Unknown SFDCID";
        }
        return sfdcId;
    }

    public String getMimeType() {
        String mimeType = null;
        try {
            mimeType = rawData.getString("mimeType");
        } catch (JSONException e) {
            e.printStackTrace();
            mimeType = "Unknown MimeType";
        }
        return mimeType;
    }

    /**
     * Unlike getFileExtension, this returns null on failure, which getFileName relies on to leave
     * the name without an extension.
     */
    public String getFileExt() {
        String fileExt = null;
        try {
            fileExt = rawData.getString("fileExtension");
        } catch (JSONException e) {
            e.printStackTrace();
            fileExt = null;
        }
        return fileExt;
    }

    /**
     * Joins name and extension: name report with extension pdf gives report.pdf, and a missing
     * extension or the text null leaves just report. A missing name gives the fallback, whatever
     * the extension.
     */
    public String getFileName() {
        String fileName = null;
        try {
            fileName = rawData.getString("name");
            String extention = getFileExt();
            if (extention != null && !extention.equals("null")) {
                fileName += "." + extention;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            fileName = "Unknown FileName";
        }
        return fileName;
    }

}
