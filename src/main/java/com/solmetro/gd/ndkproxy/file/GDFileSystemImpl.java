/*
 * Static entry points for the container's files and logs: streams for reading or writing container
 * files, the on-disk path of a container path's encrypted file, and uploading or exporting the
 * container log through GDRuntime. The class holds no state and can't be instantiated.
 */
package com.solmetro.gd.ndkproxy.file;

import com.solmetro.gd.file.FileInputStream;
import com.solmetro.gd.file.FileOutputStream;
import com.solmetro.gd.file.GDFileSystem;
import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.runtime.GDRuntime;

import java.io.FileNotFoundException;
import java.io.IOException;

public final class GDFileSystemImpl {

    public static FileInputStream openFileInput(String name) throws FileNotFoundException {
        return new FileInputStream(name);
    }

    public static FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
        // Only the MODE_APPEND bit of mode is read; any other bits are ignored, and without that
        // bit the stream is opened with append false.
        return new FileOutputStream(name, (mode & GDFileSystem.MODE_APPEND) != 0);
    }

    /** Where the encrypted file of a container path lies on disk. */
    public static String getAbsoluteEncryptedPath(String path) {
        return FileImpl.toReal(path).getAbsolutePath();
    }

    /** Sends the container log to the enterprise's log server, off the caller's thread. */
    public static void uploadLogs() {
        // Each call starts a new thread named GDLogUpload, and the caller gets no result back; the
        // outcome only reaches the log.
        new Thread(new Runnable() {
            public void run() {
                // uploadLogs() runs on the new thread, and its boolean result becomes "done" or
                // "failed" in a level 14 log line.
                GDLog.log(14, "log upload " + (GDRuntime.getInstance().uploadLogs() ? "done" : "failed"));
            }
        }, "GDLogUpload").start();
    }

    public static void exportLogFileToFilesFolder() {
        // Export failures are logged at level 12 and swallowed, so callers never see the
        // IOException.
        try {
            GDRuntime.getInstance().exportLogFile();
        } catch (IOException e) {
            GDLog.log(12, "log export failed: " + e);
        }
    }

    private GDFileSystemImpl() {
    }
}
