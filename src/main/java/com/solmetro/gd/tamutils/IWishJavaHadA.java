package com.solmetro.gd.tamutils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Because the standard Java libraries are missing lots of functionality,
 * you secretly wish that maybe it had a utility library for this kind
 * of thing.
 * <p>
 * This (static) class contains a few helper methods for common operations
 * that have turned out to be missing from the standard library.
 */
public class IWishJavaHadA {

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length*2);

        for (int i = 0 ; i < bytes.length ; ++i) {
            // Negative bytes are formatted unsigned, so (byte)0xAB gives "AB". The output is
            // always exactly twice the input length.
            sb.append(String.format("%02X", bytes[i]));
        }

        return sb.toString();
    }

    public static String join(String[] strings, String delimiter) {
        StringBuilder result = new StringBuilder();

        // An empty array yields "", and a single element gets no delimiter.
        if (strings.length > 0)
            result.append(strings[0]);

        for (int i = 1 ; i < strings.length ; i++) {
            result.append(delimiter).append(strings[i]);
        }

        return result.toString();
    }

    public static byte[] readInputStreamBytes(InputStream is) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 only at end of stream. A zero-length read appends nothing and loops
        // again.
        while ((length = is.read(buffer)) >= 0) {
            result.write(buffer, 0, length);
        }
        return result.toByteArray();
    }

    public static String readInputStream(InputStream is) throws IOException {
        // Decodes with the platform default charset, the same one ManifestJSON.save uses for
        // writing.
        return new String(readInputStreamBytes(is));
    }

    public static long copyStreamAndClose(InputStream input,OutputStream output) throws IOException {
        long length = 0;
        byte[] buffer = new byte[4096];
        int bufferLength;
        try {
            while ((bufferLength = input.read(buffer)) >= 0) {
                output.write(buffer, 0, bufferLength);
                length += bufferLength;
            }
        } finally {
            input.close();
            output.close();
        }
        return length;
    }

    public static byte[] hexToBytes(String hex) throws java.lang.NumberFormatException {
        // odd-length input is left-padded with a single '0'
        int length = (hex.length() + 1) / 2;
        // "ABC" gives length 2 and is padded to "0ABC", yielding {0x0A, 0xBC}. An empty string
        // yields an empty array, and non-hex characters throw NumberFormatException.
        if (hex.length() < 2*length) {
            hex = "0" + hex;
        }
        byte[] result = new byte[length];
        for (int i = 0 ; i < length ; ++i) {
            result[i] = (byte)Integer.parseInt(hex.substring(i*2, (i*2)+2), 16);
        }
        return result;
    }

}
