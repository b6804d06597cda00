package com.solmetro.gt.icc;

/**
 * The client of an authentication delegation: gets the delegate's auth key or the error.
 */
public interface ErrorCallback {
    void onAuthResult(byte[] authKey, String application, boolean success, int code, String message);

    void getEnterpriseUserNumber(UserNumberHolder userNumber);

    void onError(int code);
}
