/*
 * Static entry points that open container file streams and trigger log handling, each passing
 * through GDFileSystemImpl. The stream openers throw FileNotFoundException when the container is
 * wiped, the log actions simply do nothing then, and path translation runs without any wipe check.
 */
package com.solmetro.gd.file;

import com.solmetro.gd.ndkproxy.file.GDFileSystemImpl;
import com.solmetro.gd.utils.ContainerState;

import java.io.FileNotFoundException;

/**
 * GDFileSystem provide methods to access I/O using streams.
 *
 */
public class GDFileSystem
{
    /**
     * Constant for specifying open file mode.
     */
    public static final int MODE_PRIVATE = 0x00000;

    /**
     * Constant for specifying open file mode
     */
    public static final int MODE_APPEND = 0x08000;
    
    public static FileInputStream openFileInput(String name) throws FileNotFoundException
    {
        if (!ContainerState.getInstance().isWiped())
            return GDFileSystemImpl.openFileInput(name);
        else
            throw new FileNotFoundException("container has been wiped");
    }

    /**
     * The mode value, such as MODE_PRIVATE or MODE_APPEND, is handed to GDFileSystemImpl
     * unchanged.
     */
    public static FileOutputStream openFileOutput(final String name, final int mode) throws FileNotFoundException
    {
        if (!ContainerState.getInstance().isWiped())
            return GDFileSystemImpl.openFileOutput(name, mode);
        else
            throw new FileNotFoundException("container has been wiped");
    }

    public static String getAbsoluteEncryptedPath(String path)
    {
        return GDFileSystemImpl.getAbsoluteEncryptedPath(path);
    }

    /**
     * Upload logs.
     *
     */
    public static void uploadLogs()
    {
        // A wiped container makes this a silent no-op rather than an error.
        if (!ContainerState.getInstance().isWiped())
            GDFileSystemImpl.uploadLogs();
    }

    /**
     * Export log file to Files folder
     */
    public static void exportLogFileToFilesFolder()
    {
        if (!ContainerState.getInstance().isWiped())
            GDFileSystemImpl.exportLogFileToFilesFolder();
    }    

    /**
     * Private so the class is used only through its static methods.
     */
    private GDFileSystem()
    {
    }
}
