/*
 * Resolves MIME types from file extensions, trying the platform MimeTypeMap first and falling back
 * to two custom entries it does not know.
 */
package com.solmetro.gdsf;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

public class MimeMap {
	private static MimeTypeMap DEFAULT = MimeTypeMap.getSingleton();
	private static Map<String, String> CUSTOM = new HashMap<String, String>();
	static {
		CUSTOM.put("vnt", "text/x-vnote");
		CUSTOM.put("snb", "application/snb");
	}

	public static String getMimeTypeFromExtension(String extension) {
		String mimeType = DEFAULT.getMimeTypeFromExtension(extension);
		if (mimeType == null) {
			mimeType = CUSTOM.get(extension);
		}
		return mimeType;
	}
	/**
	 * A null path yields the custom vnt type; for "notes/a.snb" the extension is "snb", while a
	 * path with no dot or ending in a dot is looked up whole.
	 */
	public static String getMimeTypeFromPath(String path) {
		if (path == null) {
			return CUSTOM.get("vnt");
		}
		String extension = path;
		int lastDotIndex = path.lastIndexOf('.');
		if (lastDotIndex != -1 && lastDotIndex != path.length() - 1) {
			extension = path.substring(lastDotIndex + 1);
		}	
		return getMimeTypeFromExtension(extension);
	}
}
