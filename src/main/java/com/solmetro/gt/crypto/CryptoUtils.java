/*
 * Makes elliptic-curve key pairs on the secp256r1 curve, signs and checks data with
 * SHA256withECDSA, draws 32-byte random nonces, reads the public key out of a DER certificate and
 * builds a self-signed certificate byte by byte. Keys travel as encoded byte arrays: the public
 * key in X.509 form and the private key in PKCS#8 form, as generateKeyPair returns them and as
 * sign, verify and createCertificate take them. createCertificate nests elements through der and
 * signs the certificate body with sign. Failures are not thrown; they come back as empty arrays,
 * null or false.
 */
package com.solmetro.gt.crypto;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The MDM provider's keys (EC P-256), its self-signed X.509 certificate, signatures (SHA256withECDSA) and nonces.
 */
public final class CryptoUtils {
    /**
     * One shared generator serves both nonces and certificate serial numbers.
     */
    private static final SecureRandom random = new SecureRandom();
    /**
     * Pre-encoded bytes copied as they are into the certificate, once inside the signed body and
     * once after it; der adds no tag around them.
     */
    private static final byte[] ECDSA_SHA256 = {0x30, 0x0a, 0x06, 0x08, 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x04, 0x03, 0x02};
    /**
     * Pre-encoded bytes written just before the package name inside the name element.
     */
    private static final byte[] COMMON_NAME = {0x06, 0x03, 0x55, 0x04, 0x03};

    /** @return {public key (X.509), private key (PKCS#8)}, or empty arrays on failure */
    public static byte[][] generateKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair pair = generator.generateKeyPair();
            return new byte[][] {pair.getPublic().getEncoded(), pair.getPrivate().getEncoded()};
        } catch (Exception e) {
            // Failure is reported as two zero-length arrays rather than an exception, so callers
            // must check the lengths.
            return new byte[][] {new byte[0], new byte[0]};
        }
    }

    public static byte[] sign(byte[] data, byte[] privateKey) {
        try {
            // The key must be PKCS#8 DER as generateKeyPair returns it; any parse or signing error
            // gives null.
            PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(privateKey));
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(key);
            signature.update(data);
            return signature.sign();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns false both for a bad signature and for any error such as a malformed key, so the two
     * cases look the same to a caller.
     */
    public static boolean verify(byte[] data, byte[] signature, byte[] publicKey) {
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey)));
            verifier.update(data);
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    public static byte[] generateNonce() {
        byte[] nonce = new byte[32];
        random.nextBytes(nonce);
        return nonce;
    }

    /** @return the public key (X.509) of a DER certificate, or null */
    public static byte[] getPublicKey(byte[] certificate) {
        try {
            // Returns the certificate's key re-encoded in X.509 form, the same form that verify
            // takes.
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate)).getPublicKey().getEncoded();
        } catch (Exception e) {
            return null;
        }
    }

    /** @return a self-signed DER certificate of the key pair, its subject the application's package, valid ten years */
    public static byte[] createCertificate(byte[][] keys, Context context) {
        byte[] serial = new byte[9];
        random.nextBytes(serial);
        // Forcing the first byte to 0x01 keeps the nine-byte serial positive with no leading zero
        // byte, as DER integers require.
        serial[0] = 0x01;
        // The same name element serves as both issuer and subject in the body below.
        byte[] name = der(0x30, der(0x31, der(0x30, COMMON_NAME, der(0x0c, context.getPackageName().getBytes(StandardCharsets.UTF_8)))));
        // Two-digit year in UTC with a trailing Z; Locale.US keeps the digits ASCII whatever the
        // device locale is.
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        // Validity runs from now to now plus 3650 days; 3650L * 86400000L = 315,360,000,000 ms,
        // computed in long because it exceeds the int range.
        byte[] validity = der(0x30, der(0x17, utc.format(new Date(now)).getBytes(StandardCharsets.US_ASCII)),
                der(0x17, utc.format(new Date(now + 3650L * 86400000L)).getBytes(StandardCharsets.US_ASCII)));
        // Body order: serial, algorithm bytes, issuer name, validity, subject name, then keys[0],
        // which is already the encoded public key.
        byte[] tbs = der(0x30, der(0x02, serial), ECDSA_SHA256, name, validity, name, keys[0]);
        byte[] signature = sign(tbs, keys[1]);
        if (signature == null) {
            return null;
        }
        // The signature goes in as a bit string whose leading 0 byte counts its unused bits.
        return der(0x30, tbs, ECDSA_SHA256, der(0x03, new byte[] {0}, signature));
    }

    /**
     * Concatenates the parts and puts the tag and a DER length before them: one byte under 128,
     * 0x81 plus one byte under 256, otherwise 0x82 plus two bytes; for example, 200 content bytes
     * under tag 0x30 give the header 30 81 C8.
     */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            content.write(part, 0, part.length);
        }
        int length = content.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (length < 128) {
            out.write(length);
        } else if (length < 256) {
            out.write(0x81);
            out.write(length);
        } else {
            out.write(0x82);
            // write keeps only the low 8 bits, so this line and the next emit the high byte and
            // then the low byte.
            out.write(length >> 8);
            out.write(length);
        }
        byte[] body = content.toByteArray();
        out.write(body, 0, body.length);
        return out.toByteArray();
    }
}
