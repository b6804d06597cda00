package com.solmetro.gd.ndkproxy.clipboard;

/**
 * Utility class to perform cryptographic operations on clipboard data.
 *
 */
public class GDClipboardCryptoUtil {

    public static native String encryptString(String str);

    public static native String decryptString(String str);
}
