/*
 * Maps a caller's container path onto a file under the container directory's "fs" folder and
 * answers File-style queries. Questions about names and paths use the caller's path; questions
 * about existence, permissions and listings use the file on disk. length reports plain size
 * through EncryptedFile. Files returned from listings, parents and temp files are
 * com.solmetro.gd.file.File objects built from container paths, so callers never see disk
 * locations.
 */
package com.solmetro.gd.ndkproxy.file;

import com.solmetro.gd.runtime.GDRuntime;

import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A path of the secure container's file system. The container's root is "/"; relative paths start there too.
 * Names are the caller's; the file on disk lies in the container directory, its content encrypted (EncryptedFile).
 */
public class FileImpl {

    /**
     * The path as the caller gave it; getName, getPath, equals and the other path questions answer
     * from this alone.
     */
    private final java.io.File path;
    /**
     * The file on disk; every filesystem query and change goes to this.
     */
    private final java.io.File real;

    public FileImpl(String pathname) {
        path = new java.io.File(pathname);
        real = toReal(pathname);
    }

    /** The file system's root on disk. */
    static java.io.File root() {
        // mkdirs runs on each call, so the root exists before any path under it is used.
        java.io.File root = new java.io.File(GDRuntime.getInstance().getContainerDir(), "fs");
        root.mkdirs();
        return root;
    }

    /**
     * java.io.File(parent, child) joins even an absolute child under parent, so "/a/b" and "a/b"
     * both land at fs/a/b.
     */
    static java.io.File toReal(String pathname) {
        return new java.io.File(root(), pathname);
    }

    private static com.solmetro.gd.file.File child(java.io.File dir, String name) {
        return new com.solmetro.gd.file.File(dir.getPath(), name);
    }

    public boolean canExecute() { return real.canExecute(); }
    public boolean canRead() { return real.canRead(); }
    public boolean canWrite() { return real.canWrite(); }
    public boolean createNewFile() throws IOException { return real.createNewFile(); }
    public boolean delete() { return real.delete(); }
    public void deleteOnExit() { real.deleteOnExit(); }
    public boolean exists() { return real.exists(); }
    public boolean isDirectory() { return real.isDirectory(); }
    public boolean isFile() { return real.isFile(); }
    public boolean isHidden() { return real.isHidden(); }
    public long lastModified() { return real.lastModified(); }
    /**
     * The plain content size with the IV header left out, not the size on disk.
     */
    public long length() { return EncryptedFile.plainLength(real); }
    public long getFreeSpace() { return real.getFreeSpace(); }
    public long getTotalSpace() { return real.getTotalSpace(); }
    public long getUsableSpace() { return real.getUsableSpace(); }
    public boolean mkdir() { return real.mkdir(); }
    public boolean mkdirs() { return real.mkdirs(); }
    /**
     * The target is mapped into the container as well, so a rename moves the file only within fs.
     */
    public boolean renameTo(java.io.File newPath) { return real.renameTo(toReal(newPath.getPath())); }
    public boolean setExecutable(boolean executable) { return real.setExecutable(executable); }
    public boolean setExecutableOwner(boolean executable) { return real.setExecutable(executable, true); }
    public boolean setReadable(boolean readable) { return real.setReadable(readable); }
    public boolean setReadableOwner(boolean readable) { return real.setReadable(readable, true); }
    public boolean setWritable(boolean writable) { return real.setWritable(writable); }
    public boolean setWritableOwner(boolean writable) { return real.setWritable(writable, true); }
    public boolean setLastModified(long time) { return real.setLastModified(time); }
    public boolean setReadOnly() { return real.setReadOnly(); }

    public String getName() { return path.getName(); }
    public String getParent() { return path.getParent(); }
    public String getPath() { return path.getPath(); }
    public boolean isAbsolute() { return path.isAbsolute(); }
    /**
     * Both sides compare by their path strings, so a container File and a java.io.File with the
     * same path compare equal.
     */
    public int compareTo(java.io.File o) { return path.compareTo(new java.io.File(o.getPath())); }
    public boolean equals(Object obj) {
        return obj instanceof java.io.File && path.equals(new java.io.File(((java.io.File) obj).getPath()));
    }
    public int hashCode() { return path.hashCode(); }
    public String toString() { return path.toString(); }

    /**
     * Relative paths start at the container root, so "docs/x" becomes "/docs/x".
     */
    public String getAbsolutePath() { return path.isAbsolute() ? path.getPath() : "/" + path.getPath(); }
    public java.io.File getAbsoluteFile() { return new com.solmetro.gd.file.File(getAbsolutePath()); }
    /**
     * normalize resolves "." and ".." textually without touching disk; for example, "docs/../x"
     * becomes "/x".
     */
    public String getCanonicalPath() throws IOException { return java.nio.file.Paths.get(getAbsolutePath()).normalize().toString(); }
    public java.io.File getCanonicalFile() throws IOException { return new com.solmetro.gd.file.File(getCanonicalPath()); }
    public java.io.File getParentFile() {
        return path.getParent() == null ? null : new com.solmetro.gd.file.File(path.getParent());
    }
    public URI toURI() { return new java.io.File(getAbsolutePath()).toURI(); }
    @SuppressWarnings("deprecation")
    public URL toURL() throws MalformedURLException { return toURI().toURL(); }

    /**
     * Names come straight from disk; only content is encrypted, so they match the names callers
     * used.
     */
    public String[] list() { return real.list(); }

    /**
     * dir is handed to the filter unchanged. A null filter returns every name, and an unlistable
     * directory returns null.
     */
    public String[] list(FilenameFilter filter, java.io.File dir) {
        String[] names = real.list();
        if (names == null || filter == null) {
            return names;
        }
        List<String> list = new ArrayList<String>();
        for (String name : names) {
            if (filter.accept(dir, name)) {
                list.add(name);
            }
        }
        return list.toArray(new String[list.size()]);
    }

    public java.io.File[] listFiles() {
        // With no filter, the dir argument is never read, so passing this file's own path is
        // enough.
        return listFiles((FilenameFilter) null, path);
    }

    public java.io.File[] listFiles(FileFilter filter) {
        java.io.File[] all = listFiles();
        if (all == null || filter == null) {
            return all;
        }
        List<java.io.File> list = new ArrayList<java.io.File>();
        for (java.io.File f : all) {
            if (filter.accept(f)) {
                list.add(f);
            }
        }
        return list.toArray(new java.io.File[list.size()]);
    }

    public java.io.File[] listFiles(FilenameFilter filter, java.io.File dir) {
        String[] names = list(filter, dir);
        if (names == null) {
            return null;
        }
        java.io.File[] files = new java.io.File[names.length];
        for (int i = 0; i < names.length; i++) {
            // Children are built from the caller's path, not the disk path, so results stay in
            // container terms.
            files[i] = child(path, names[i]);
        }
        return files;
    }

    public static java.io.File createTempFile(String prefix, String suffix) throws IOException {
        return createTempFile(prefix, suffix, new java.io.File("/tmp"));
    }

    public static java.io.File createTempFile(String prefix, String suffix, java.io.File directory) throws IOException {
        // With no directory given, temp files go to the container's "/tmp".
        java.io.File dir = directory == null ? new java.io.File("/tmp") : directory;
        java.io.File realDir = toReal(dir.getPath());
        realDir.mkdirs();
        // The platform creates the empty file on disk, and only its generated name is kept. For
        // example, directory "/tmp" gives a container path like "/tmp/pre123.suf", whose bytes lie
        // under fs/tmp.
        return child(dir, java.io.File.createTempFile(prefix, suffix, realDir).getName());
    }

    public static java.io.File[] listRoots() {
        // The container has one root, "/".
        return new java.io.File[] {new com.solmetro.gd.file.File("/")};
    }
}
