package com.solmetro.gd.error;

/**
 * This error is thrown when apps try to access the network in a mode where connectivity is not allowed.
 *
 */
public class GDConnectivityNotAllowedError extends GDError {

    /**
     * Uses a fixed default message when the caller gives no detail.
     */
    public GDConnectivityNotAllowedError() {
        super("Connectivity is not allowed in this Mode.");
    }

    /**
     * Replaces the default message with the caller's text.
     */
    public GDConnectivityNotAllowedError(String detailMessage)
    {
        super(detailMessage);
    }

}
