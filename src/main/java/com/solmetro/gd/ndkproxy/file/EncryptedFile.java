/*
 * Gives random-access reads and writes over a container file whose first 16 bytes are an IV. Each
 * call seeks to HEADER plus the plain position pos, then XORs the bytes with an AES-CTR keystream
 * computed for that position, so encryption and decryption are the same operation. The constructor
 * either writes a fresh IV or reads the existing one. pos is shared by read, write and package
 * code that moves it to seek.
 */
package com.solmetro.gd.ndkproxy.file;

import com.solmetro.gd.runtime.GDRuntime;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A file of the secure container as it lies on disk: a 16-byte random IV, then the content encrypted with the
 * container key (AES-CTR, so any position can be read or written).
 */
class EncryptedFile {

    static final int HEADER = 16;

    private final java.io.RandomAccessFile raf;
    private final byte[] iv = new byte[HEADER];
    private final SecretKeySpec key;
    /**
     * Plain (decrypted) offset of the next read or write; the disk offset is always HEADER larger.
     */
    long pos;

    EncryptedFile(String path, boolean write, boolean truncate) throws FileNotFoundException {
        java.io.File real = FileImpl.toReal(path);
        if (!write && !real.isFile()) {
            throw new FileNotFoundException(path);
        }
        raf = new java.io.RandomAccessFile(real, write ? "rw" : "r");
        key = new SecretKeySpec(GDRuntime.getInstance().getContainerKey(), "AES");
        try {
            // A writable file that is being truncated, or is too short to hold an IV, starts over
            // with a fresh random IV. An existing file keeps its IV so its content stays readable.
            if (write && (truncate || raf.length() < HEADER)) {
                raf.setLength(0);
                new SecureRandom().nextBytes(iv);
                raf.write(iv);
            } else if (raf.length() >= HEADER) {
                raf.readFully(iv);
            }
        } catch (IOException e) {
            throw new FileNotFoundException(path + ": " + e.getMessage());
        }
    }

    /** Plain length of an encrypted file on disk. */
    static long plainLength(java.io.File real) {
        // Example: a 116-byte file on disk reads as 100 plain bytes, and a file shorter than the
        // header counts as 0. A directory or missing path returns real.length() unchanged.
        return real.isFile() ? Math.max(0, real.length() - HEADER) : real.length();
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        // At end of file the raw read returns -1, which passes through with pos unchanged.
        raf.seek(HEADER + pos);
        int n = raf.read(buffer, offset, length);
        if (n > 0) {
            // Only the n bytes actually read are decrypted, using the keystream for the offset
            // where they began.
            System.arraycopy(crypt(buffer, offset, n, pos), 0, buffer, offset, n);
            pos += n;
        }
        return n;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) <= 0 ? -1 : b[0] & 0xff;
    }

    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    public void write(byte[] buffer, int offset, int length) throws IOException {
        raf.seek(HEADER + pos);
        raf.write(crypt(buffer, offset, length, pos));
        pos += length;
    }

    public void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    public void write(int oneByte) throws IOException {
        write(new byte[] {(byte) oneByte}, 0, 1);
    }

    public long length() throws IOException {
        return Math.max(0, raf.length() - HEADER);
    }

    void closeFile() throws IOException {
        raf.close();
    }

    void truncate(long newLength) throws IOException {
        // The new length is in plain bytes; the IV header stays in front of it.
        raf.setLength(HEADER + newLength);
    }

    private byte[] crypt(byte[] data, int offset, int length, long at) throws IOException {
        byte[] counter = iv.clone();
        // The counter is the IV plus the 16-byte block index, added as a 128-bit big-endian number
        // with carry. For example, at = 37 gives block 2, so the IV's last byte rises by 2.
        long block = at / 16;
        for (int i = 15, carry = 0; i >= 0; i--, block >>>= 8) {
            int sum = (counter[i] & 0xff) + (int) (block & 0xff) + carry;
            counter[i] = (byte) sum;
            carry = sum >> 8;
        }
        try {
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(counter));
            // Discards the first at % 16 keystream bytes (5 for at = 37), so the data lines up
            // with its offset inside the block.
            c.update(new byte[(int) (at % 16)]);
            byte[] out = c.update(data, offset, length);
            return out == null ? new byte[0] : out;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
