package com.solmetro.gd.error;

/**
 * This error is thrown when initialization fails.
 *
 */
public class GDInitializationError extends GDError {

    /**
     * Unchecked like every GDError; the message is passed up unchanged.
     */
    public GDInitializationError(String detailMessage)
    {
        super(detailMessage);

    }
}
