/*
 * Serves files from the GD secure file system to other apps through content URIs under a fixed
 * authority. openFile opens the URI path with the GD file classes and streams its bytes through a
 * pipe. getType maps the text after the last dot to a MIME type through MimeMap, and query returns
 * one row holding the path, MIME type, display name and size. Insert, update and delete make no
 * changes.
 */
package com.solmetro.gdsf.engine;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.solmetro.gd.file.FileInputStream;
import com.solmetro.gdsf.MimeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Exposes files from the GD secure container through a content URI.
 */
public class GoodFileProvider extends ContentProvider {

    public static final String AUTHORITY = "com.solmetro.goodshare.fileProvider";
    /**
     * Base URI; file URIs add the container path to it, and openFile and query read that path back
     * with uri.getPath().
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        InputStream stream = null;
        try {
        	// The URI path is used directly as the path inside the GD container.
        	com.solmetro.gd.file.File goodFile = new com.solmetro.gd.file.File(uri.getPath());
        	stream = new FileInputStream(goodFile);
        	// the content goes through a pipe: no plain copy is written to storage
			return openPipeHelper(uri, getType(uri), null, stream, new PipeDataWriter<InputStream>() {
				@Override
				public void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType, Bundle opts,
						InputStream stream) {
					try {
						FileOutputStream fos = new FileOutputStream(output.getFileDescriptor());
						byte[] buf = new byte[4096];
						int len;
						while ((len = stream.read(buf)) > 0) {
							fos.write(buf, 0, len);
						}
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
        } catch (Exception e) {
        	// Any failure while opening the GD file or setting up the pipe is reported as
        	// FileNotFoundException, the only checked exception openFile may throw.
        	throw new FileNotFoundException();
		}
	}

    @Override
    public String getType(Uri uri) {
        String path = uri.toString();
        // Takes the text after the last dot anywhere in the full URI string; for example, a URI
        // ending in report.pdf gives pdf.
        int i = path.lastIndexOf('.');
        return (i != -1) ? MimeMap.getMimeTypeFromExtension(path.substring(i + 1)) : MimeMap
                .getMimeTypeFromExtension("txt");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int i;
        // A null or empty projection defaults to four MediaStore columns: data, MIME type, display
        // name and size.
        if ((projection == null) || (projection.length == 0)) {
            projection = new String[4];
            projection[0] = MediaStore.MediaColumns.DATA;
            projection[1] = MediaStore.MediaColumns.MIME_TYPE;
            projection[2] = MediaStore.MediaColumns.DISPLAY_NAME;
            projection[3] = MediaStore.MediaColumns.SIZE;
        }
        MatrixCursor c = new MatrixCursor(projection);
        MatrixCursor.RowBuilder r = c.newRow();
        String path = uri.toString();

        i = path.lastIndexOf(File.separatorChar) + 1;
        // A URI string ending in the separator has no file name after it, so it throws instead of
        // returning a row.
        if ((i >= path.length()) || (path.length() == 0)) {
            throw new RuntimeException("No file name specified: " + path);
        }

        String displayName = null;
        // The display name is the text after the last separator; a URI ending in /data/a.txt gives
        // a.txt.
        if (i > 0) {
            displayName = path.substring(i);
        } else {
            displayName = path;
        }
        String mimeType = getType(uri);

        long size = 0;
        com.solmetro.gd.file.File file = new com.solmetro.gd.file.File(uri.getPath());
        // The size stays 0 when the path does not exist or is a directory.
        if (file.exists() && file.isFile()) {
            size = file.length();
        }
        // Values are added in projection order so that each matches its column; unknown columns
        // get null.
        for (String col : projection) {
            if (col.equals(MediaStore.MediaColumns.DATA)) {
                r.add(path);
            } else if (col.equals(MediaStore.MediaColumns.MIME_TYPE)) {
                r.add(mimeType);
            } else if (col.equals(MediaStore.MediaColumns.DISPLAY_NAME)) {
                r.add(displayName);
            } else if (col.equals(MediaStore.MediaColumns.SIZE)) {
                r.add(size);
            } else {
                r.add(null);
            }
        }
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // update and delete return -1 and change nothing.
        return -1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return -1;
    }
}
