package com.solmetro.gd.file;

import com.solmetro.gd.ndkproxy.file.FileInputStreamImpl;
import com.solmetro.gd.utils.ContainerState;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * GDFileInputStream wraps file input streams created under GD container control.
 *
 */
public class FileInputStream extends InputStream
{
    /**
     * Always non-null in a built instance, because the constructor throws instead of leaving it
     * unset.
     */
    private FileInputStreamImpl impl = null;

    public FileInputStream(String name) throws FileNotFoundException
    {
        super();
        // A wipe before opening is reported as FileNotFoundException, the same type java.io
        // constructors use for a file that cannot be opened.
        if (!ContainerState.getInstance().isWiped())
            impl = new FileInputStreamImpl(name);
        else
            throw new FileNotFoundException("container has been wiped");
    }

    public FileInputStream(java.io.File file) throws FileNotFoundException
    {
        // Opens by the file's path, so a GD File and a plain java.io.File are treated alike.
        this(file.getPath());
    }

    public int available() throws IOException
    {
        // Checked on each call because the container can be wiped while the stream is open; every
        // read then fails with IOException.
        if (impl != null && !ContainerState.getInstance().isWiped())
            return impl.available();
        else
            throw new IOException("container has been wiped");
    }

    public int read() throws IOException
    {
        if (impl != null && !ContainerState.getInstance().isWiped())
            return impl.read();
        else
            throw new IOException("container has been wiped");
    }

    public int read(byte[] buffer) throws IOException
    {
        if (impl != null && !ContainerState.getInstance().isWiped())
            return impl.read(buffer);
        else
            throw new IOException("container has been wiped");
    }

    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException
    {
        if (impl != null && !ContainerState.getInstance().isWiped())
            return impl.read(buffer, byteOffset, byteCount);
        else
            throw new IOException("container has been wiped");
    }
    
    public long skip(long byteCount) throws IOException
    {
        if (impl != null && !ContainerState.getInstance().isWiped())
            return impl.skip(byteCount);
        else
            throw new IOException("container has been wiped");
    }

    public void close() throws IOException
    {
        // Closing after a wipe also throws, so try-with-resources surfaces this IOException.
        if (impl != null && !ContainerState.getInstance().isWiped())
            impl.close();
        else
            throw new IOException("container has been wiped");
    }

    public void mark(int readLimit)
    {
        // mark cannot throw, so after a wipe it does nothing; readLimit is not passed on.
        if ((impl != null) && !ContainerState.getInstance().isWiped())
            impl.mark();
    }

    public void reset() throws IOException
    {
        if (impl != null && !ContainerState.getInstance().isWiped())
            impl.reset();
        else
            throw new IOException("container has been wiped");
    }

    public boolean markSupported()
    {
        return (impl != null && !ContainerState.getInstance().isWiped()?
            impl.markSupported():true);
    }
}
