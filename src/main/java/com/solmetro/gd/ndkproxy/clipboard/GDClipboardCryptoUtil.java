/*
 * Encrypts and decrypts clipboard text with AES-GCM under the runtime's container key, using
 * Base64 text as the carrier. encryptString seals with a fresh random IV and puts it in front of
 * the ciphertext; decryptString splits the IV off the front and opens the rest.
 */
package com.solmetro.gd.ndkproxy.clipboard;

import android.util.Base64;

import com.solmetro.gd.runtime.GDRuntime;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility class to perform cryptographic operations on clipboard data.
 *
 */
public class GDClipboardCryptoUtil {

    // AES-GCM with the container's key: Base64 of the 12-byte IV followed by the sealed text.
    public static String encryptString(String str) {
        try {
            byte[] iv = new byte[12];
            // A new random 12-byte IV for each call means the same text encrypts to a different
            // string each time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(GDRuntime.getInstance().getContainerKey(), "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(str.getBytes(StandardCharsets.UTF_8));
            // For "hello", 5 bytes plus the 16-byte tag gives 21 sealed bytes, so out is 33 bytes
            // and Base64 gives 44 characters.
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Failures are not expected at runtime, so they are rethrown unchecked instead of
            // returning null.
            throw new IllegalStateException(e);
        }
    }

    // null when the text was not sealed with this container's key
    public static String decryptString(String str) {
        try {
            byte[] in = Base64.decode(str, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 decoded bytes are the IV, matching the layout written by encryptString.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(GDRuntime.getInstance().getContainerKey(), "AES"), new GCMParameterSpec(128, in, 0, 12));
            return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
