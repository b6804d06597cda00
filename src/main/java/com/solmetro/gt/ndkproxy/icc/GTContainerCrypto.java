/*
 * Each instance makes its own P-256 key pair. The peer's X.509-encoded public key, given to
 * setPeerPublicKey, yields a raw ECDH secret. SHA-256 turns that secret into keys, plain or with a
 * label appended. Those keys encrypt with AES-GCM into a 12-byte IV followed by ciphertext and a
 * 16-byte tag, and HMAC-SHA256 signs data under a string key. Both decrypt methods read the same
 * layout, so data sealed by either encrypt method opens with either.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key agreement between two containers (elliptic-curve Diffie-Hellman), the keys derived from it, authenticated
 * encryption with them and HMAC signatures.
 */
public final class GTContainerCrypto {
    private static final SecureRandom random = new SecureRandom();
    private final KeyPair keyPair;
    private byte[] remotePublicKey;
    /**
     * Raw ECDH output, null until setPeerPublicKey succeeds; every key derivation starts from it.
     */
    private byte[] secret;

    public GTContainerCrypto() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            keyPair = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public final byte[] getPublicKey() {
        // Gives the X.509 encoding, the form that setPeerPublicKey on the other side accepts.
        return keyPair.getPublic().getEncoded();
    }

    public final byte[] getLocalPublicKey() {
        return getPublicKey();
    }

    public final byte[] getRemotePublicKey() {
        return remotePublicKey;
    }

    public final void setPeerPublicKey(byte[] peerPublicKey) throws Exception {
        PublicKey peer = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(peerPublicKey));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(keyPair.getPrivate());
        agreement.doPhase(peer, true);
        // Both fields are assigned only after every step has succeeded, so a throw leaves them as
        // they were.
        secret = agreement.generateSecret();
        remotePublicKey = peerPublicKey;
    }

    public final void setRemotePublicKey(byte[] peerPublicKey) throws Exception {
        setPeerPublicKey(peerPublicKey);
    }

    public final byte[] getDerivedKey() {
        // Returns 32 bytes, usable directly as an AES-256 key, or null before the peer key is set.
        return secret == null ? null : sha256(secret);
    }

    public final byte[] getSharedKey() {
        return getDerivedKey();
    }

    public final String getSharedSecret() {
        // For P-256 the secret is 32 bytes, so this gives 44 Base64 characters.
        return secret == null ? null : Base64.encodeToString(secret, Base64.NO_WRAP);
    }

    public final byte[] deriveKey(String label) {
        byte[] labelBytes = label.getBytes(StandardCharsets.ISO_8859_1);
        // Requires a peer key first, since secret is read here. For example, a 32-byte secret plus
        // the label "enc" hashes 35 bytes into a 32-byte key.
        byte[] input = new byte[secret.length + labelBytes.length];
        System.arraycopy(secret, 0, input, 0, secret.length);
        System.arraycopy(labelBytes, 0, input, secret.length, labelBytes.length);
        return sha256(input);
    }

    public final byte[] encryptDataUsingDerivedKey(byte[] data, byte[] key) {
        byte[] iv = new byte[12];
        // Uses a fresh random IV on each call, so sealing the same data twice gives different
        // output.
        random.nextBytes(iv);
        return seal(data, key, iv);
    }

    public final byte[] decryptDataUsingDerivedKey(byte[] data, byte[] key) {
        return open(data, key);
    }

    /** Encrypts with the given nonce (carried before the ciphertext). */
    public final byte[] encryptDataUsingCCM(byte[] data, byte[] key, String nonce) {
        byte[] iv = new byte[12];
        byte[] nonceBytes = nonce.getBytes(StandardCharsets.US_ASCII);
        // Only the first 12 ASCII bytes count, and a shorter nonce is zero-padded. For example,
        // "abc" gives a, b, c and then nine zero bytes.
        System.arraycopy(nonceBytes, 0, iv, 0, Math.min(iv.length, nonceBytes.length));
        return seal(data, key, iv);
    }

    public final byte[] decryptDataUsingCCM(byte[] data, byte[] key) {
        return open(data, key);
    }

    /** @return the signature of this container's public key made with the key */
    public final String toContainerString(String key) {
        return computeSignature(key, getPublicKey());
    }

    public final String computeSignature(String key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The UTF-8 bytes of the key string are the HMAC key. The 32-byte MAC becomes 44
            // Base64 characters, or null if it can't be made.
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(data), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public final boolean verifySignature(String signature, byte[] data, String key) {
        String expected = (key == null || data == null) ? null : computeSignature(key, data);
        // Returns false when the signature, data or key is null; otherwise it compares the
        // recomputed Base64 text byte by byte.
        return expected != null && signature != null
                && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] seal(byte[] data, byte[] key, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(data);
            // Output is IV, ciphertext and tag, e.g. 5 data bytes give 12 + 5 + 16 = 33 bytes. Any
            // cipher error, such as a key that is not 16, 24 or 32 bytes long, returns null.
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] open(byte[] data, byte[] key) {
        if (data == null || key == null || data.length < 12) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Reads the IV from the first 12 bytes. A wrong key or altered data fails the tag
            // check and returns null instead of throwing.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, 12));
            return cipher.doFinal(data, 12, data.length - 12);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
