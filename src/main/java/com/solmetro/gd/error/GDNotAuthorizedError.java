package com.solmetro.gd.error;

/**
 * This error indicates that the application made a request that requires
 * authorization before it was authorized.
 *
 */
public class GDNotAuthorizedError extends GDError {

    /**
     * Unchecked like every GDError; the message is passed up unchanged.
     */
    public GDNotAuthorizedError(String detailMessage)
    {
        super(detailMessage);
    }
}
