package com.solmetro.gt.icc;

import com.solmetro.gt.buffer.ByteArrayBuffer;

/**
 * The authentication delegate: makes the auth key for a requesting application, or refuses.
 */
public interface ServerAuthListener {
    boolean onAuthRequest(String application, ByteArrayBuffer authKey, UserNumberHolder userNumber);
}
