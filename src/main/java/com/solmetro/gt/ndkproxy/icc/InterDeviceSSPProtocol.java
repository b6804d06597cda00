/*
 * Holds the state of one pairing exchange between two devices and computes its values with
 * HMAC-SHA256. These are 16-byte random nonces, commitments over both DH public keys, a six-digit
 * validation code, a commitment over the DH shared key and device ids, and a link key. dhContainer
 * supplies the public and shared keys. Each step stores its output in a field that later steps and
 * the Base64 getters read, so the container and nonces must be set before the commitment, code and
 * key steps. Role-ordered inputs let both devices reach equal values, and clearValues zeroes the
 * state between pairings.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.util.Base64;

import com.solmetro.gt.ndkproxy.util.GTLog;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class InterDeviceSSPProtocol {

    /**
     * Raw nonce bytes; the getters and setters exchange them as Base64 text.
     */
    private byte[] mLocalActivationRandomNonce = null;
    private byte[] mRemoteActivationRandomNonce = null;

    /**
     * Written by every nativeComputeCommitment call, including the one inside confirmCommitment.
     */
    private byte[] mCommitment = null;
    private byte[] mRemoteCommitment = null;

    private byte[] mValidationCode = null;

    /**
     * mDHCommitment is ours to send, mRemoteDHCommitment is what the peer sent, and
     * mRemoteCalculatedDHCommitment is our recomputation of the peer's value for comparison.
     */
    private byte[] mDHCommitment = null;
    private byte[] mRemoteDHCommitment = null;
    private byte[] mRemoteCalculatedDHCommitment = null;

    private byte[] mLinkKey = null;

    // Device identities used in the DH commitment and link key calculations.
    private String mLocalDeviceId = null;
    private String mRemoteDeviceId = null;

    /**
     * Created by createDHContainer, or on demand by setRemoteDHPublicKey, and set to null by
     * clearValues. Steps that read keys from it throw NullPointerException while it is null.
     */
    GTContainerCrypto dhContainer = null;

    private static final String tag = InterDeviceSSPProtocol.class.getSimpleName();

    public InterDeviceSSPProtocol() {
        nativeInit();
    }

    /**
     * Keeps an existing container, so getting a fresh one for a new pairing needs clearValues
     * first.
     */
    public final void createDHContainer() {
        GTLog.log(16, tag, "createDHContainer");
        if(dhContainer == null) {
            dhContainer = new GTContainerCrypto();
        } else  {
            GTLog.log(16, tag, "dHContainer already created");
        }
    }

    /**
     * Maps any nonzero result from generateLocalRandomNonce to -1 and returns 0 on success.
     */
    public final int initLocalRandomNonce() {

        int result;

        GTLog.log(16, tag, "generateLocalRandomNonce");

        result = generateLocalRandomNonce();

        if (0 != result) {
            GTLog.log(16, tag, "generateLocalRandomNonce Error = " + result);
            return -1;
        } else {
            return 0;
        }
    }

    public final String getLocalNonce() {

        GTLog.log(16, tag, "getLocalNonce");

        if (mLocalActivationRandomNonce == null) {
            return null;
        } else {
            return Base64.encodeToString(mLocalActivationRandomNonce, Base64.DEFAULT);
        }
    }

    public final void setRemoteRandomNonce(String nonce) {

        GTLog.log(16, tag, "setRemoteRandomNonce");

        mRemoteActivationRandomNonce = Base64.decode(nonce, Base64.DEFAULT);
    }

    /**
     * Keys the HMAC with the local nonce over our public key, then theirs. If initLocalRandomNonce
     * has not run, the null key makes hmac fail and this returns -1.
     */
    public final int computeLocalCommitment() {

        int result;

        GTLog.log(16, tag, "compute Local Commitment");

        result = nativeComputeCommitment(dhContainer.getLocalPublicKey(), dhContainer.getRemotePublicKey(),
                mLocalActivationRandomNonce);

        if (0 != result) {
            GTLog.log(16, tag, "generateLocalRandomNonce Error = " + result);
            return -1;
        } else {
            return 0;
        }
    }

    public final String getLocalCommitment() {

        GTLog.log(16, tag, "getLocalCommitment");

        if (mCommitment == null) {
            return null;
        } else {
            return Base64.encodeToString(mCommitment, Base64.DEFAULT);
        }
    }

    public final boolean hasRemoteDHCommitment() {
        return mRemoteDHCommitment != null;
    }

    public final void setRemoteCommitment(String commitment) {

        GTLog.log(16, tag, "setRemoteCommitment");

        mRemoteCommitment = Base64.decode(commitment, Base64.DEFAULT);
    }

    /**
     * Recomputes the peer's commitment from its nonce with the key order swapped, so it matches
     * what the peer computed as its own local commitment, then compares it with the received
     * value. Because nativeComputeCommitment writes mCommitment, this replaces our own commitment,
     * so read getLocalCommitment before calling. Returns false on failure or mismatch.
     */
    public final boolean confirmCommitment() {

        int result;
        boolean comparison = false;

        result = nativeComputeCommitment(dhContainer.getRemotePublicKey(), dhContainer.getLocalPublicKey(),
                mRemoteActivationRandomNonce);

        if (0 != result) {
            GTLog.log(16, tag, "confirmCommitment Error = " + result);
        } else {
            comparison = Arrays.equals(mCommitment, mRemoteCommitment);
            GTLog.log(16, tag, "confirmCommitment comparison = " + comparison);
        }

        return comparison;
    }

    /**
     * Both sides pass the initiator's key and nonce first, so both reach the same code. Unlike the
     * other steps, the native result, 0 or -1, is returned unchanged.
     */
    public final int calculateValidationCode(boolean isInitiator) {

        int result;

        GTLog.log(16, tag, "calculate Validation Code");

        if (isInitiator) {
            result = nativeCalculateValidationCode(dhContainer.getLocalPublicKey(), dhContainer.getRemotePublicKey(),
                    mLocalActivationRandomNonce, mRemoteActivationRandomNonce);
        } else {
            result = nativeCalculateValidationCode(dhContainer.getRemotePublicKey(), dhContainer.getLocalPublicKey(),
                    mRemoteActivationRandomNonce, mLocalActivationRandomNonce);
        }

        return result;
    }

    /**
     * The code is the ASCII decimal text of a value in 0..999999, so it has one to six digits and
     * zeroCount ranges from 0 to 5, each case handled. Example: the value 4821 gives "4821",
     * zeroCount 2, result "004821".
     */
    public final String getValidationCode() {

        String strValidationCode = null;

        GTLog.log(16, tag, "getValidationCode");

        try {
            strValidationCode = new String(mValidationCode, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // pad with leading zeros to six digits

        if (strValidationCode.length() < 6) {
            int zeroCount = 6 - strValidationCode.length();
            switch (zeroCount) {
                case 1:
                    strValidationCode = "0" + strValidationCode;
                    break;
                case 2:
                    strValidationCode = "00" + strValidationCode;
                    break;
                case 3:
                    strValidationCode = "000" + strValidationCode;
                    break;
                case 4:
                    strValidationCode = "0000" + strValidationCode;
                    break;
                case 5:
                    strValidationCode = "00000" + strValidationCode;
                    break;
            }
        }

        return strValidationCode;
    }

    /**
     * Builds our DH commitment with the local nonce and id first. The peer's confirmDHCommitment
     * puts our values first from its side, so the two results match.
     */
    public final int computeDHCommitment() {

        int result;

        GTLog.log(16, tag, "computeDHCommitment");

        result = nativeCalculateDHCommitment(dhContainer.getSharedKey(), mLocalActivationRandomNonce,
                mRemoteActivationRandomNonce, mLocalDeviceId, mRemoteDeviceId, true);

        if (0 != result) {
            GTLog.log(16, tag, "computeDHCommitment Error = " + result);
            return -1;
        } else {
            return 0;
        }
    }

    public final String getLocalDHCommitment() {

        GTLog.log(16, tag, "getLocalDHCommitment");

        if (mDHCommitment == null) {
            return null;
        } else {
            return Base64.encodeToString(mDHCommitment, Base64.DEFAULT);
        }
    }

    /**
     * Recomputes the peer's commitment with the peer's nonce and id first, stores it in
     * mRemoteCalculatedDHCommitment and compares it with the value from setRemoteDHCommitment. If
     * no commitment was received, the comparison is false.
     */
    public final boolean confirmDHCommitment() {

        int result;
        boolean comparison = false;

        GTLog.log(16, tag, "confirmDHCommitment");

        result = nativeCalculateDHCommitment(dhContainer.getSharedKey(), mRemoteActivationRandomNonce,
                mLocalActivationRandomNonce, mRemoteDeviceId, mLocalDeviceId, false);

        if (0 != result) {
            GTLog.log(16, tag, "confirmDHCommitment Error = " + result);
        } else {
            comparison = Arrays.equals(mRemoteDHCommitment, mRemoteCalculatedDHCommitment);
            GTLog.log(16, tag, "confirmCommitment comparison = " + comparison);
        }

        return comparison;
    }

    public final void setRemoteDHCommitment(String commitment) {

        GTLog.log(16, tag, "setRemoteCommitment");

        mRemoteDHCommitment = Base64.decode(commitment, Base64.DEFAULT);
    }

    /**
     * Ordered by role like the validation code: the initiator's nonce and id come first, so both
     * devices derive the same key from the shared key.
     */
    public final int calculateLinkKey(boolean isInitiator) {

        int result;

        GTLog.log(16, tag, "calculateLinkKey");

        if (isInitiator) {
            result = nativeCalculateLinkKey(dhContainer.getSharedKey(), mLocalActivationRandomNonce, mRemoteActivationRandomNonce, mLocalDeviceId, mRemoteDeviceId);
        } else {
            result = nativeCalculateLinkKey(dhContainer.getSharedKey(), mRemoteActivationRandomNonce, mLocalActivationRandomNonce, mRemoteDeviceId, mLocalDeviceId);
        }

        if (0 != result) {
            GTLog.log(16, tag, "calculateLinkKey Error = " + result);
            return -1;
        } else {
            return 0;
        }
    }

    public final String getLinkKey() {

        GTLog.log(16, tag, "getLinkKey");

        return Base64.encodeToString(mLinkKey, Base64.DEFAULT);
    }

    public final String getLocalDHPublicKey() {

        GTLog.log(16, tag, "getLocalDHPublicKey");

        return Base64.encodeToString(dhContainer.getLocalPublicKey(), Base64.DEFAULT);
    }

    /**
     * Creates the container on first use. A Base64 or key error is printed and swallowed, so the
     * caller gets no failure signal.
     */
    public final void setRemoteDHPublicKey(String publicKey) {

        GTLog.log(16, tag, "setRemoteDHPublicKey");

        if (dhContainer == null) {
            createDHContainer();
        }
        try {
            dhContainer.setRemotePublicKey(Base64.decode(publicKey, Base64.DEFAULT));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public final void setLocalDeviceId(String localDeviceID) {

        GTLog.log(16, tag, "setLocalDeviceID");
        mLocalDeviceId = localDeviceID;
    }

    public final void setRemoteDeviceId(String remoteDeviceID) {

        GTLog.log(16, tag, "setRemoteDeviceID");
        mRemoteDeviceId = remoteDeviceID;
    }

    /**
     * Overwrites each stored byte array with zeros in place; the fields keep those zeroed arrays.
     * The ids and the container are set to null, so key-reading steps need a new container before
     * the next pairing.
     */
    public final void clearValues() {

        GTLog.log(16, tag, "clearValues");

        if (mLocalActivationRandomNonce != null) {
            Arrays.fill(mLocalActivationRandomNonce, (byte) 0);
        }
        if (mRemoteActivationRandomNonce != null) {
            Arrays.fill(mRemoteActivationRandomNonce, (byte) 0);
        }
        if (mCommitment != null) {
            Arrays.fill(mCommitment, (byte) 0);
        }
        if (mRemoteCommitment != null) {
            Arrays.fill(mRemoteCommitment, (byte) 0);
        }
        if (mValidationCode != null) {
            Arrays.fill(mValidationCode, (byte) 0);
        }
        if (mDHCommitment != null) {
            Arrays.fill(mDHCommitment, (byte) 0);
        }
        if (mRemoteDHCommitment != null) {
            Arrays.fill(mRemoteDHCommitment, (byte) 0);
        }
        if (mRemoteCalculatedDHCommitment != null) {
            Arrays.fill(mRemoteCalculatedDHCommitment, (byte) 0);
        }
        if (mLinkKey != null) {
            Arrays.fill(mLinkKey, (byte) 0);
        }
        mLocalDeviceId = null;
        mRemoteDeviceId = null;
        dhContainer = null;
    }

    /**
     * Native methods
     */
    void nativeInit() {
    }

    // Generates local nonce
    int generateLocalRandomNonce() {
        // Each call replaces the nonce with 16 fresh bytes from a new SecureRandom. There is no
        // failure path, so 0 is always returned.
        mLocalActivationRandomNonce = new byte[16];
        new SecureRandom().nextBytes(mLocalActivationRandomNonce);
        return 0;
    }

    // Compute commitment value: HMAC-SHA256 over both public keys, keyed with the nonce
    int nativeComputeCommitment(byte[] ourPublicKey,
                                       byte[] theirPublicKey,
                                       byte[] ourRandomNonce) {
        mCommitment = hmac(ourRandomNonce, ourPublicKey, theirPublicKey);
        return mCommitment == null ? -1 : 0;
    }

    int nativeCalculateLinkKey(byte[] dhPublicKey, byte[] initiatorRandomNonce,
                                      byte[] responderRandomNonce, String initiatorIdentity,
                                      String responderIdentity) {
        // Callers pass the DH shared key as dhPublicKey. The "link" label keeps this HMAC apart
        // from the DH commitment, which has the same inputs.
        mLinkKey = hmac(dhPublicKey, "link".getBytes(), initiatorRandomNonce, responderRandomNonce, bytes(initiatorIdentity), bytes(responderIdentity));
        return mLinkKey == null ? -1 : 0;
    }

    // Six decimal digits from SHA-256 over both public keys and both nonces
    int nativeCalculateValidationCode(byte[] initiatorPublicKey, byte[] responderPublicKey,
                                             byte[] initiatorRandomNonce, byte[] responderRandomNonce) {
        byte[] digest = hmac("validation".getBytes(), initiatorPublicKey, responderPublicKey, initiatorRandomNonce, responderRandomNonce);
        if (digest == null) {
            return -1;
        }
        // Reads the first four digest bytes as an unsigned big-endian 32-bit number and reduces it
        // mod 1000000. Example: bytes 00 01 00 00 give 65536, stored as "65536" and returned by
        // getValidationCode as "065536".
        long value = ((digest[0] & 0xffL) << 24 | (digest[1] & 0xffL) << 16 | (digest[2] & 0xffL) << 8 | (digest[3] & 0xffL)) % 1000000;
        mValidationCode = Long.toString(value).getBytes();
        return 0;
    }

    int nativeCalculateDHCommitment(byte[] dhPublicKey, byte[] localRandomNonce, byte[] remoteRandomNonce, String localIdentity, String remoteIdentity, boolean isBuilder) {
        // The "commit" label keeps this apart from the link-key HMAC over the same inputs;
        // isBuilder picks whether the result is our commitment or the recomputed remote one.
        byte[] commitment = hmac(dhPublicKey, "commit".getBytes(), localRandomNonce, remoteRandomNonce, bytes(localIdentity), bytes(remoteIdentity));
        if (isBuilder) {
            mDHCommitment = commitment;
        } else {
            mRemoteCalculatedDHCommitment = commitment;
        }
        return commitment == null ? -1 : 0;
    }

    private static byte[] bytes(String value) {
        // A missing device id contributes no bytes instead of failing the HMAC.
        return value == null ? new byte[0] : value.getBytes();
    }

    /**
     * Keys HMAC-SHA256 with key and feeds the parts in order, returning 32 bytes. Any exception,
     * such as SecretKeySpec rejecting a null or empty key, returns null, which callers report as
     * -1.
     */
    private static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            for (byte[] part : parts) {
                mac.update(part);
            }
            return mac.doFinal();
        } catch (Exception e) {
            return null;
        }
    }
}
