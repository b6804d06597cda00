/*
 * Opens a container file for writing through EncryptedFile and starts the write position at the
 * file's current length. Writes go through the inherited pos; flush does nothing and close hands
 * off to closeFile.
 */
package com.solmetro.gd.ndkproxy.file;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Writes a file of the secure container, encrypting it.
 */
public class FileOutputStreamImpl extends EncryptedFile {

    public FileOutputStreamImpl(String name, boolean append) throws FileNotFoundException {
        super(name, true, !append);
        try {
            // Writing starts at the current length, so in append mode new bytes follow the
            // existing content.
            pos = length();
        } catch (IOException e) {
            // A failure to read the length is rethrown as FileNotFoundException, the only checked
            // exception this constructor declares.
            throw new FileNotFoundException(name + ": " + e.getMessage());
        }
    }

    public void flush() {
    }

    public void close() throws IOException {
        closeFile();
    }
}
