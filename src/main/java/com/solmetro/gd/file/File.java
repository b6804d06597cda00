/*
 * Presents a java.io.File look-alike whose operations run against the GD container's file layer
 * instead of the platform file system. Each instance keeps one FileImpl built from its path, and
 * nearly every method first asks the shared ContainerState singleton whether the container has
 * been wiped. When the container is unwiped and the impl exists, the call is forwarded unchanged.
 * Otherwise the method returns a fixed fallback (false, 0, null, an empty string or an empty
 * array), or throws IOException for operations that create files or resolve canonical paths. The
 * wipe state is read again on every call, so an object made before a wipe stops working once the
 * wipe happens.
 */
package com.solmetro.gd.file;

import com.solmetro.gd.ndkproxy.file.FileImpl;
import com.solmetro.gd.utils.ContainerState;

import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

/**
 * GD File class instance represents a file or directory path name in the GD file system.
 * This class can be used as for <code>java.io.File</code>.
 *
 */
public class File extends java.io.File
{
    /**
     * Shared zero-length arrays returned by the list methods while the container is wiped, so
     * callers get an empty result instead of null; sharing them is harmless because an empty array
     * has no elements to change.
     */
    private static final String EMPTY_NAMES[] = new String[0];
    private static final File EMPTY_FILES[] = new File[0];

    /**
     * Stays null when the object is built after a wipe; every constructor funnels into the String
     * one, so that is the only place it is set.
     */
    private FileImpl impl = null;

    public File(String pathname)
    {
        // The path is still handed to java.io.File so the superclass is fully built, but the
        // getters below are overridden and take the path from impl instead.
        super(pathname);
        // Checking the wipe here means no FileImpl is created for an already wiped container;
        // later calls then fall back through their impl != null test.
        if (!ContainerState.getInstance().isWiped()) {
            impl = new FileImpl(pathname);
        }
    }

    public File(String parent, String child)
    {
        // Joins the parts with a forward slash, so ("docs", "a.txt") becomes the path
        // "docs/a.txt".
        this(parent+"/"+child);
    }

    public File(java.io.File parent, String child)
    {
        this(parent.getPath()+"/"+child);
    }

    public File(URI uri)
    {
        // Only the URI's decoded path part is kept, so file:/data/x.txt becomes "/data/x.txt" and
        // any scheme, host or query is dropped.
        this(uri.getPath());
    }

    public boolean canExecute()
    {
        // Pattern used by most instance methods: forward to impl only when it exists and the
        // container is still unwiped, with the wipe flag checked at call time rather than cached.
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.canExecute() : false);
    }

    public boolean canRead()
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.canRead() : false);
    }

    public boolean canWrite()
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.canWrite() : false);
    }

    public boolean createNewFile() throws IOException
    {
        // Unlike the boolean methods, creation reports a wipe or a missing impl as an IOException
        // rather than returning false.
        if (impl != null && !ContainerState.getInstance().isWiped())
            return impl.createNewFile();
        else
           throw new IOException("container has been wiped");
    }

    /**
     * Static helpers have no impl to test, so only the wipe flag guards them before FileImpl is
     * called.
     */
    public static java.io.File createTempFile(String prefix, String suffix) throws IOException
    {
        if (!ContainerState.getInstance().isWiped())
            return FileImpl.createTempFile(prefix, suffix);
        else
            throw new IOException("container has been wiped");
    }

    public static java.io.File createTempFile(String prefix, String suffix, java.io.File directory) throws IOException
    {
        if (!ContainerState.getInstance().isWiped())
            return FileImpl.createTempFile(prefix, suffix, directory);
        else
            throw new IOException("container has been wiped");
    }

    public boolean delete()
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.delete() : false);
    }

    public void deleteOnExit()
    {
        if ((impl != null) && !ContainerState.getInstance().isWiped())
            impl.deleteOnExit();
    }

    public int compareTo(java.io.File o)
    {
        // With the container wiped every comparison yields 0, so all such files sort as equal.
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.compareTo(o) : 0);
    }

    public boolean equals(Object obj)
    {
        // Yields false whenever the container is wiped or impl is absent, even when obj is this
        // same instance.
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.equals(obj) : false);
    }

    public boolean exists()
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.exists() : false);
    }

    public java.io.File getAbsoluteFile()
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.getAbsoluteFile() : null);
    }

    public String getAbsolutePath()
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.getAbsolutePath() : null);
    }

    public java.io.File getCanonicalFile() throws IOException
    {
        // Only the wipe flag is tested here before delegating, not impl.
        if (!ContainerState.getInstance().isWiped())
            return impl.getCanonicalFile();
        else
            throw new IOException("container has been wiped");
    }

    public String getCanonicalPath() throws IOException
    {
        if (!ContainerState.getInstance().isWiped())
            return impl.getCanonicalPath();
        else
            throw new IOException("container has been wiped");
    }

    public String getName()
    {
        // Name, parent and path fall back to an empty string, whereas getAbsolutePath and toString
        // fall back to null.
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.getName() : "");
    }

    public String getParent()
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.getParent() : "");
    }

    public java.io.File getParentFile()
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.getParentFile() : null);
    }

    public String getPath()
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.getPath() : "");
    }

    public long getFreeSpace()
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.getFreeSpace() : 0);
    }

    public long getTotalSpace()
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.getTotalSpace() : 0);
    }

    public long getUsableSpace()
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.getUsableSpace() : 0);
    }

    public int hashCode()
    {
        // Every wiped instance hashes to 0.
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.hashCode() : 0);
    }

    public boolean isAbsolute()
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.isAbsolute() : false);
    }

    public boolean isDirectory()
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.isDirectory() : false);
    }

    public boolean isFile()
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.isFile() : false);
    }

    public boolean isHidden()
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.isHidden() : false);
    }

    public long lastModified()
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.lastModified() : 0);
    }

    public long length()
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.length() : 0);
    }

    public String[] list()
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.list() : EMPTY_NAMES);
    }

    public String[] list(FilenameFilter filter)
    {
        // Passes this File along with the filter because FilenameFilter.accept expects the
        // containing directory as well as each name.
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.list(filter, this) : EMPTY_NAMES);
    }

    public java.io.File[] listFiles()
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.listFiles() : EMPTY_FILES);
    }

    public java.io.File[] listFiles(FileFilter filter)
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.listFiles(filter) : EMPTY_FILES);
    }

    public java.io.File[] listFiles(FilenameFilter filter)
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.listFiles(filter, this) : EMPTY_FILES);
    }

    public static java.io.File[] listRoots()
    {
        // Static, so the wipe flag alone picks between the shared empty array and the roots from
        // FileImpl.
        return (ContainerState.getInstance().isWiped()?EMPTY_FILES:FileImpl.listRoots());
    }

    public boolean mkdir()
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.mkdir() : false);
    }

    public boolean mkdirs()
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.mkdirs() : false);
    }

    public boolean renameTo(java.io.File newPath)
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.renameTo(newPath) : false);
    }

    public boolean setExecutable(boolean executable)
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.setExecutable(executable) : false);
    }

    public boolean setExecutable(boolean executable, boolean ownerOnly)
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.setExecutableOwner(executable) : false);
    }

    public boolean setReadable(boolean readable)
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.setReadable(readable) : false);
    }

    public boolean setReadable(boolean readable, boolean ownerOnly)
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.setReadableOwner(readable) : false);
    }

    public boolean setWritable(boolean writable)
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.setWritable(writable) : false);
    }

    public boolean setWritable(boolean writable, boolean ownerOnly)
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.setWritableOwner(writable) : false);
    }

    public boolean setLastModified(long time)
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.setLastModified(time) : false);
    }

    public boolean setReadOnly()
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.setReadOnly() : false);
    }

    public String toString()
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.toString() : null);
    }

    public URI toURI()
    {
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.toURI() : null);
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    public URL toURL() throws MalformedURLException
    {
        // Deprecated like java.io.File.toURL; when the container is wiped it returns null instead
        // of throwing.
        return ((impl != null) && !ContainerState.getInstance().isWiped() ?
            impl.toURL() : null);
    }
}
