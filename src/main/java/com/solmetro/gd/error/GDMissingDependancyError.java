package com.solmetro.gd.error;

/**
 * This error is thrown when a required dependency is missing.
 *
 */
public class GDMissingDependancyError extends GDError {

    /**
     * Unchecked like every GDError; the message is passed up unchanged.
     */
    public GDMissingDependancyError (String detailMessage)
    {
        super(detailMessage);
    }
}
