package com.solmetro.gd.error;

/**
 * This error is thrown when a GD library function is used which is not supported by the library.
 *
 */
public class GDNotSupportedError extends GDError {

    /**
     * Unchecked like every GDError; the message is passed up unchanged.
     */
    public GDNotSupportedError (String detailMessage)
    {
        super(detailMessage);
    }
}
