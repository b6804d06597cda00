/*
 * Gives DataInput and DataOutput access to one file by forwarding every call to a
 * RandomAccessFileImpl created in the constructor. Unlike the other GD file classes here, it never
 * consults ContainerState, so any wipe handling is left to the impl. getFilePointer and seek are
 * forwarded as well, so positioning is held by the impl and the read and write methods act
 * wherever it stands. The assert lines run only when assertions are enabled in the JVM.
 */
package com.solmetro.gd.file;

import com.solmetro.gd.ndkproxy.file.RandomAccessFileImpl;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Instances of this class support both reading and writing to a random access file.
 * This interface is similar to <code>java.io.RandomAccessFile</code> and provided for completeness.
 *
 */
public class RandomAccessFile implements Closeable, DataInput, DataOutput
{
    private RandomAccessFileImpl impl = null;

    public RandomAccessFile(String fileName, String mode) throws FileNotFoundException
    {
        // Only the exact mode "r" opens read-only; any other string, such as "rw" or "rws", and
        // also null, makes the second argument true.
        impl = new RandomAccessFileImpl(fileName, !"r".equals(mode));
    }

    public RandomAccessFile(File file, String mode) throws FileNotFoundException
    {
        // Uses the GD File's path string, so the File object itself is not kept.
        this(file.getPath(), mode);
    }

    public int read() throws IOException
    {
        // impl is assigned from a new expression in the constructor, so this holds after
        // construction; with assertions disabled the check costs nothing.
        assert(impl!=null);
        return impl.read();
    }

    public int read(byte[] buffer) throws IOException
    {
        assert(impl!=null);
        return impl.read(buffer);
    }

    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        assert(impl!=null);
        return impl.read(buffer, offset, length);
    }

    public long getFilePointer() throws IOException
    {
        assert(impl!=null);
        return impl.getFilePointer();
    }

    public void seek(long pos) throws IOException
    {
        assert(impl!=null);
        impl.seek(pos);
    }

    public long length() throws IOException
    {
        assert(impl!=null);
        return impl.length();
    }

    public void setLength(long newLength) throws IOException
    {
        assert(impl!=null);
        impl.setLength(newLength);
    }

    /**
     * Declares no IOException, narrowing Closeable.close, so callers need no catch block just for
     * closing.
     */
    public void close()
    {
        assert(impl!=null);
        impl.close();
    }

    public void write(int oneByte) throws IOException
    {
        assert(impl!=null);
        impl.write(oneByte);
    }

    public void write(byte[] buffer) throws IOException
    {
        assert(impl!=null);
        impl.write(buffer);
    }

    public void write(byte[] buffer, int offset, int length) throws IOException
    {
        assert(impl!=null);
        impl.write(buffer, offset, length);
    }

    public void writeBoolean(boolean val) throws IOException
    {
        assert(impl!=null);
        impl.writeBoolean(val);
    }

    public void writeByte(int val) throws IOException
    {
        assert(impl!=null);
        // writeByte goes through the impl's single-byte write rather than a separate writeByte
        // method.
        impl.write(val);
    }
    
    public void writeBytes(String val) throws IOException
    {
        assert(impl!=null);
        impl.writeBytes(val);
    }
    
    public void writeChar(int val) throws IOException
    {
        assert(impl!=null);
        impl.writeChar(val);
    }
    
    public void writeChars(String val) throws IOException
    {
        assert(impl!=null);
        impl.writeChars(val);
    }
    
    public void writeDouble(double val) throws IOException
    {
        assert(impl!=null);
        impl.writeDouble(val);
    }
    
    public void writeFloat(float val) throws IOException
    {
        assert(impl!=null);
        impl.writeFloat(val);
    }
    
    public void writeInt(int val) throws IOException
    {
        assert(impl!=null);
        impl.writeInt(val);
    }
    
    public void writeLong(long val) throws IOException
    {
        impl.writeLong(val);
    }
    
    public void writeShort(int val) throws IOException
    {
        impl.writeShort(val);
    }
    
    public void writeUTF(String val) throws IOException
    {
        impl.writeUTF(val);
    }
    
    public boolean readBoolean() throws IOException
    {
        assert (impl!=null);
        return impl.readBoolean();
    }

    public byte readByte() throws IOException
    {
        assert (impl!=null);
        return impl.readByte();
    }

    public char readChar() throws IOException
    {
        assert (impl!=null);
        return impl.readChar();
    }
    
    public double readDouble() throws IOException
    {
        assert (impl!=null);
        return impl.readDouble();
    }
    
    public float readFloat() throws IOException
    {
        assert (impl!=null);
        return impl.readFloat();
    }
    
    /**
     * Final here, so subclasses cannot change how full reads delegate.
     */
    public final void readFully(byte[] buffer) throws IOException
    {
        assert (impl!=null);
        impl.readFully(buffer);
    }
    
    public final void readFully(byte[] buffer, int off, int len) throws IOException
    {
        assert (impl!=null);
        impl.readFully(buffer, off, len);
    }
    
    public int readInt() throws IOException
    {
        assert (impl!=null);
        return impl.readInt();
    }
    
    public String readLine() throws IOException
    {
        assert (impl!=null);
        return impl.readLine();
    }
    
    public long readLong() throws IOException
    {
        assert (impl!=null);
        return impl.readLong();
    }
    
    public short readShort() throws IOException
    {
        assert (impl!=null);
        return impl.readShort();
    }
    
    public String readUTF() throws IOException
    {
        assert (impl!=null);
        return impl.readUTF();
    }
    
    /**
     * Unsigned reads return an int so high values stay positive, for example a stored byte 0xFF
     * reads as 255 rather than -1.
     */
    public int readUnsignedByte() throws IOException
    {
        assert (impl!=null);
        return impl.readUnsignedByte();
    }
    
    public int readUnsignedShort() throws IOException
    {
        assert (impl!=null);
        return impl.readUnsignedShort();
    }

    /**
     * Returns the count reported by the impl, which DataInput allows to be fewer than requested,
     * for example near end of file.
     */
    public int skipBytes(int count) throws IOException
    {
        assert (impl!=null);
        return impl.skipBytes(count);
    }
}
