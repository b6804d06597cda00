/*
 * Gives a secure-container file the java.io DataInput and DataOutput interface at a movable
 * position. The pos field and the byte-level read, write, truncate and closeFile calls come from
 * EncryptedFile. Two private adapter streams turn those byte calls into java.io Data streams, and
 * the typed methods delegate to them. This gives big-endian numbers and modified UTF-8 for every
 * read and write.
 */
package com.solmetro.gd.ndkproxy.file;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes a file of the secure container at any position.
 */
public class RandomAccessFileImpl extends EncryptedFile implements DataInput, DataOutput {

    /**
     * DataInputStream gets its bytes only through this class's read methods, so typed reads start
     * at the current pos. readFully throws EOFException when read returns -1 before enough bytes
     * arrive.
     */
    private final DataInputStream in = new DataInputStream(new InputStream() {
        public int read() throws IOException {
            return RandomAccessFileImpl.this.read();
        }

        public int read(byte[] b, int off, int len) throws IOException {
            return RandomAccessFileImpl.this.read(b, off, len);
        }
    });

    private final DataOutputStream out = new DataOutputStream(new OutputStream() {
        public void write(int b) throws IOException {
            RandomAccessFileImpl.this.write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            RandomAccessFileImpl.this.write(b, off, len);
        }
    });

    public RandomAccessFileImpl(String fileName, boolean write) throws FileNotFoundException {
        super(fileName, write, false);
    }

    public long getFilePointer() {
        return pos;
    }

    public void seek(long position) {
        // No range check is done here, and any value is stored as the next position.
        pos = position;
    }

    public void setLength(long newLength) throws IOException {
        truncate(newLength);
        // The position is clamped after truncating so it never points past the new end. For
        // example, pos 500 with setLength(100) gives 100, while pos 50 stays 50.
        pos = Math.min(pos, newLength);
    }

    public void close() {
        try {
            // Any IOException from closeFile is ignored, so close never throws.
            closeFile();
        } catch (IOException e) {
            // already closed
        }
    }

    public void readFully(byte[] b) throws IOException { in.readFully(b); }
    public void readFully(byte[] b, int off, int len) throws IOException { in.readFully(b, off, len); }
    /**
     * DataInputStream.skipBytes uses InputStream's default skip, which reads and discards bytes
     * through read(byte[], int, int). It returns fewer than n at end of file.
     */
    public int skipBytes(int n) throws IOException { return in.skipBytes(n); }
    public boolean readBoolean() throws IOException { return in.readBoolean(); }
    public byte readByte() throws IOException { return in.readByte(); }
    public int readUnsignedByte() throws IOException { return in.readUnsignedByte(); }
    public short readShort() throws IOException { return in.readShort(); }
    public int readUnsignedShort() throws IOException { return in.readUnsignedShort(); }
    public char readChar() throws IOException { return in.readChar(); }
    /**
     * Four bytes are read big-endian, so 00 00 01 02 gives 258.
     */
    public int readInt() throws IOException { return in.readInt(); }
    public long readLong() throws IOException { return in.readLong(); }
    public float readFloat() throws IOException { return in.readFloat(); }
    public double readDouble() throws IOException { return in.readDouble(); }
    /**
     * DataInputStream.readLine turns each byte into one char and stops at \n, \r or \r\n.
     */
    @SuppressWarnings("deprecation")
    public String readLine() throws IOException { return in.readLine(); }
    /**
     * A two-byte length is followed by that many bytes of modified UTF-8.
     */
    public String readUTF() throws IOException { return in.readUTF(); }
    public void writeBoolean(boolean v) throws IOException { out.writeBoolean(v); }
    public void writeByte(int v) throws IOException { out.writeByte(v); }
    public void writeShort(int v) throws IOException { out.writeShort(v); }
    public void writeChar(int v) throws IOException { out.writeChar(v); }
    public void writeInt(int v) throws IOException { out.writeInt(v); }
    public void writeLong(long v) throws IOException { out.writeLong(v); }
    public void writeFloat(float v) throws IOException { out.writeFloat(v); }
    public void writeDouble(double v) throws IOException { out.writeDouble(v); }
    /**
     * Only the low 8 bits of each char are written, whereas writeChars writes two bytes per char.
     */
    public void writeBytes(String s) throws IOException { out.writeBytes(s); }
    public void writeChars(String s) throws IOException { out.writeChars(s); }
    /**
     * This throws UTFDataFormatException when the encoded form exceeds 65535 bytes.
     */
    public void writeUTF(String s) throws IOException { out.writeUTF(s); }
}
