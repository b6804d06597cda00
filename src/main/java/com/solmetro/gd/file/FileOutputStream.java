/*
 * Writes bytes to a file through a FileOutputStreamImpl, guarding construction and every stream
 * call with the ContainerState wipe flag. Constructors throw FileNotFoundException when the
 * container is already wiped, and each write, flush or close throws IOException if a wipe has
 * happened since.
 */
package com.solmetro.gd.file;

import com.solmetro.gd.ndkproxy.file.FileOutputStreamImpl;
import com.solmetro.gd.utils.ContainerState;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * GDFileOutputStream wraps file output streams created under GD container control.
 *
 */
public class FileOutputStream extends OutputStream
{
    /**
     * Set only by the two String constructors; once construction succeeds it is never null, so the
     * wipe check is what decides later calls.
     */
    private FileOutputStreamImpl impl = null;

    public FileOutputStream(String name) throws FileNotFoundException
    {
        super();
        if (!ContainerState.getInstance().isWiped())
            impl = new FileOutputStreamImpl(name, false);
        else
            throw new FileNotFoundException("container has been wiped");
    }

    public FileOutputStream(String name, boolean append) throws FileNotFoundException
    {
        super();
        if (!ContainerState.getInstance().isWiped())
            impl = new FileOutputStreamImpl(name, append);
        else
            throw new FileNotFoundException("container has been wiped");
    }

    public FileOutputStream(File file) throws FileNotFoundException
    {
        // Takes the GD File's path and then follows the same wipe check as the String constructor.
        this(file.getPath());
    }

    public FileOutputStream(File file, boolean append) throws FileNotFoundException
    {
        this(file.getPath(), append);
    }

    public void write(int oneByte) throws IOException
    {
        if (impl != null && !ContainerState.getInstance().isWiped())
            impl.write(oneByte);
        else
            throw new IOException("container has been wiped");
    }

    public void write(byte[] buffer) throws IOException
    {
        if (impl != null && !ContainerState.getInstance().isWiped())
            impl.write(buffer);
        else
            throw new IOException("container has been wiped");
    }

    public void write(byte[] buffer, int byteOffset, int byteCount) throws IOException
    {
        if (impl != null && !ContainerState.getInstance().isWiped())
            impl.write(buffer, byteOffset, byteCount);
        else
            throw new IOException("container has been wiped");
    }

    public void flush() throws IOException
    {
        if (impl != null && !ContainerState.getInstance().isWiped())
            impl.flush();
        else
            throw new IOException("container has been wiped");
    }

    public void close() throws IOException
    {
        // Close also throws once the container is wiped, so a try-with-resources block around this
        // stream ends with that IOException.
        if (impl != null && !ContainerState.getInstance().isWiped())
            impl.close();
        else
            throw new IOException("container has been wiped");
    }
}
