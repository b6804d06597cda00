/*
 * Reads a container file through EncryptedFile, whose pos field is the read position shared by all
 * methods here. available, skip, mark and reset only compute or move pos against length(), and
 * close hands off to closeFile.
 */
package com.solmetro.gd.ndkproxy.file;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a file of the secure container, decrypting it.
 */
public class FileInputStreamImpl extends EncryptedFile {

    /**
     * Position saved by mark() and restored by reset(); it is 0 until mark() is first called, so a
     * reset() before any mark rewinds to the start.
     */
    private long mark;

    public FileInputStreamImpl(String name) throws FileNotFoundException {
        super(name, false, false);
    }

    public int available() throws IOException {
        // Bytes left after pos, clamped to 0 when pos is past the end and capped at
        // Integer.MAX_VALUE; e.g. length 10 and pos 4 give 6.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, length() - pos));
    }

    public long skip(long byteCount) throws IOException {
        // Clamps to the bytes left, and to 0 for a negative count or a pos past the end: length
        // 10, pos 8, skip 5 moves pos by 2 and returns 2.
        long n = Math.max(0, Math.min(byteCount, length() - pos));
        pos += n;
        return n;
    }

    public void close() throws IOException {
        closeFile();
    }

    public void mark() {
        mark = pos;
    }

    public void reset() {
        pos = mark;
    }

    public boolean markSupported() {
        return true;
    }
}
